/*
 * Drives a three-page tutorial pager: each bound page shows its item's preview image and title, a
 * nested list of help messages and a row of page dots. Back, Next and Got it are shown by page
 * position and pass clicks to the Navigation callback with the holder's adapter position. Got it
 * first reports an item click to the base adapter's listener, then closes. Exit closes from any
 * page.
 */
package com.zalrotia.ar.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;

public class ArTutorialAdapter extends LvgBaseAdapter<ArTutorialItem, ArTutorialAdapter.ViewHolder> {

    private Navigation navigationCallback;

    /**
     * Items are added in step order, so position 0 is step 1; isStreamEnabled only changes the
     * last message of step 2.
     */
    public ArTutorialAdapter(Navigation callback, boolean isStreamEnabled) {
        add(ArTutorialItem.getItem(1, isStreamEnabled));
        add(ArTutorialItem.getItem(2, isStreamEnabled));
        add(ArTutorialItem.getItem(3, isStreamEnabled));

        this.navigationCallback = callback;
    }


    @Override
    public ArTutorialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the page position (see getItemViewType), so it can be used directly to look
        // up that page's layout.
        int layoutRes = getItem(viewType).getLayoutRes();
        return new ArTutorialAdapter.ViewHolder(inflate(parent, layoutRes), adapterClickListener, navigationCallback);
    }

    @Override
    public void onBindViewHolder(ArTutorialAdapter.ViewHolder holder, int position) {
        final ArTutorialItem item = getItem(position);
        holder.ivPreview.setImageResource(item.getImagePreview());
        holder.tvTitle.setText(item.getTitle());

        // With three pages, page 0 hides Back, pages 0 and 1 show Next, and only page 2, the last,
        // shows Got it instead of Next.
        holder.btnBack.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.btnNext.setVisibility(position < (getItemCount() - 1) ? View.VISIBLE : View.GONE);
        holder.btnGotIt.setVisibility(position < (getItemCount() - 1) ? View.GONE : View.VISIBLE);

        holder.recyclerViewHelpMessages.setAdapter(new ArTutorialHelpMessageAdapter(item.getMessages()));
        holder.recyclerViewHelpMessages.setVisibility(View.VISIBLE);

        // Clearing first matters because a holder can be rebound, and without it the dots from
        // earlier binds would pile up. One dot is inflated per item and only the current one is
        // activated, so position 1 of 3 gives off, on, off.
        holder.pageNumberRoot.removeAllViews();
        for (int i = 0; i < getItemCount(); i++) {
            if (position == i) {
                ImageView image = (ImageView) inflate(holder.pageNumberRoot, R.layout.item_ar_help_message_page_number);
                image.setActivated(true);
                holder.pageNumberRoot.addView(image);
            } else {
                ImageView image = (ImageView) inflate(holder.pageNumberRoot, R.layout.item_ar_help_message_page_number);
                image.setActivated(false);
                holder.pageNumberRoot.addView(image);

            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;

        private final View rootView;
        private final ImageView ivPreview;
        private final TextView tvTitle;
        private final View btnNext;
        private final View btnBack;
        private final View btnExit;
        private final View btnGotIt;
        private final LinearLayout pageNumberRoot;
        private RecyclerView recyclerViewHelpMessages;

        ViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener listener, Navigation navigation) {
            super(itemView);

            context = itemView.getContext();

            btnExit = itemView.findViewById(R.id.btnExit);
            btnExit.setOnClickListener(v -> navigation.onCloseButtonClicked());

            rootView = itemView.findViewById(R.id.item_ar_help_root);
            ivPreview = itemView.findViewById(R.id.ivPreview);

            recyclerViewHelpMessages = itemView.findViewById(R.id.recyclerViewArTutorialHelpMessage);
            recyclerViewHelpMessages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

            tvTitle = itemView.findViewById(R.id.tvTitle);
            btnBack = itemView.findViewById(R.id.btnBack);
            btnNext = itemView.findViewById(R.id.btnNext);
            btnGotIt = itemView.findViewById(R.id.btnGotIt);
            pageNumberRoot = itemView.findViewById(R.id.pageNumberRoot);

            // The position is read at click time, not bind time; it can be
            // RecyclerView.NO_POSITION (-1) while the adapter's data is changing.
            btnBack.setOnClickListener(v -> navigation.onBackButtonClicked(getAdapterPosition()));
            btnNext.setOnClickListener(v -> navigation.onNextButtonClicked(getAdapterPosition()));
            btnGotIt.setOnClickListener(v -> {
                listener.onItemClick(getAdapterPosition());
                navigation.onCloseButtonClicked();
            });
        }

        public Context getContext() {
            return context;
        }
    }

    public interface Navigation {
        void onBackButtonClicked(int position);

        void onNextButtonClicked(int position);

        void onCloseButtonClicked();

    }
}
