/*
 * Lists one tutorial page's help messages: the constructor adds each string resource id from the
 * given array to the base adapter, and each bind resolves that id to text through the holder's
 * context. Every row uses the same item_ar_help_message layout, so one view type serves all rows.
 */
package com.zalrotia.ar.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;

public class ArTutorialHelpMessageAdapter extends LvgBaseAdapter<Integer, ArTutorialHelpMessageAdapter.ViewHolder> {


    /**
     * The array is only read here, so later writes to it do not change the list; a null array
     * throws NullPointerException in the loop.
     */
    ArTutorialHelpMessageAdapter(int[] messages) {
        for (int msg : messages) {
            add(msg);
        }

    }

    @Override
    public ArTutorialHelpMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArTutorialHelpMessageAdapter.ViewHolder(inflate(parent, R.layout.item_ar_help_message));
    }

    @Override
    public void onBindViewHolder(ArTutorialHelpMessageAdapter.ViewHolder holder, int position) {
        Context context = holder.getContext();
        holder.tvHelpMessage.setText(context.getString(getItem(position)));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvHelpMessage;
        private final Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            tvHelpMessage = itemView.findViewById(R.id.tvHelpMessage);
            context = itemView.getContext();
        }

        public Context getContext() {
            return context;
        }
    }
}
