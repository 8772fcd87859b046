/*
 * Shows a numbered list of guide steps, each with a text label and a check icon, and passes taps
 * on a row to a Callback. getView inflates a row only when no recycled view is given and keeps
 * that row's views in a ViewHolder stored as the row's tag. It then rebinds the text, icon, tint
 * and click listeners from the Guide at that position. The adapter holds the caller's list by
 * reference, and update swaps in a new list and redraws.
 */
package com.zalrotia.sdk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.AssistanceModel;

public class AssistanceGuideAdapter extends BaseAdapter {

    private Callback callback;
    private List<AssistanceModel.Guide> items = new ArrayList<>();

    /**
     * The list is kept as given rather than copied, and it must not be null because getCount calls
     * size on it.
     */
    public AssistanceGuideAdapter(List<AssistanceModel.Guide> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AssistanceModel.Guide getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_guide_adapter, parent, false);

            holder = new ViewHolder(parent.getContext(), callback);
            holder.stepMessage = convertView.findViewById(R.id.stepMessage);
            holder.stepChecker = convertView.findViewById(R.id.icStepChecker);
            holder.llCheckerRoot = convertView.findViewById(R.id.llCheckerRoot);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AssistanceModel.Guide guide = getItem(position);

        // Numbering starts at one, so the Guide at position 0 with label "Open settings" shows as
        // "1. Open settings".
        holder.stepMessage.setText(String.valueOf(position + 1) + ". " + guide.getLabel());
        holder.stepChecker.setBackground(holder.context.getDrawable(guide.isChecked() ? R.drawable.guide_check : R.drawable.guide_uncheck));

        // Listeners are set on every bind, not only at inflation, so a recycled row reports the
        // position it currently shows rather than the one it was created for.
        holder.stepMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAdapterItemClicked(position);
                }
            }
        });
        holder.llCheckerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAdapterCheckboxClicked(position);
                }
            }
        });

        // The icon drawable inside the ImageView is tinted with the checked or unchecked color, on
        // top of the background chosen above.
        Drawable mask = holder.stepChecker.getDrawable();
        DrawableCompat.setTint(mask, ContextCompat.getColor(holder.context, guide.isChecked() ? R.color.helps_checked_color : R.color.helps_unchecked_color));

        CommonUtils.setTextNormalSize(holder.stepMessage, R.dimen.guide_adapter_text_size);

        return convertView;
    }

    /**
     * Replaces the list reference rather than copying into the old list, then tells the list view
     * to rebind the visible rows.
     */
    public void update(List<AssistanceModel.Guide> guideList) {
        this.items = guideList;
        notifyDataSetChanged();
    }

    /**
     * Caches the views found once at inflation, and keeps the context used to load drawables and
     * colors while binding.
     */
    private static class ViewHolder {
        protected Context context;
        Callback callback;

        TextView stepMessage;
        ImageView stepChecker;
        LinearLayout llCheckerRoot;

        public ViewHolder(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }
    }

    /**
     * Each method receives the zero-based position of the tapped row: from the label for the
     * first, and from the checker area for the second.
     */
    public interface Callback {
        void onAdapterItemClicked(int position);
        void onAdapterCheckboxClicked(int position);
    }
}
