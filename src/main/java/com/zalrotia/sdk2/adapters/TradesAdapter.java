/*
 * Shows trades as rows with a cover image, a check mark and a name, and reports taps by position
 * to an ItemClickListener. The adapter keeps no selection state of its own: the checked and
 * disabled flags live on each Trade. The caller changes those flags and calls invalidateItem to
 * redraw that row. getSelectedItems and isAccepted read the flags back across all items.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.Trade;
import com.zalrotia.sdk2.views.LetterSpacingTextView;

import java.util.ArrayList;
import java.util.List;

public class TradesAdapter extends RecyclerView.Adapter<TradesAdapter.ViewHolder> {

    private final List<Trade> items = new ArrayList<>();
    private final ItemClickListener clickListener;

    public boolean isSelected() {
        return true;
    }

    public TradesAdapter(final ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Appends to the current items rather than replacing them, then redraws the whole list.
     */
    public void insertAll(List<Trade> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void invalidateItem(final int position) {
        notifyItemChanged(position);
    }

    public List<Trade> getItems() {
        return items;
    }



    /**
     * Builds a new list of the checked trades in adapter order; an empty result means nothing is
     * checked.
     */
    public List<Trade> getSelectedItems() {
        final List<Trade> selectedItems = new ArrayList<>();
        for (Trade item : items) {
            if (item.isChecked()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * True when every trade is either disabled or checked, and also for an empty list. The first
     * enabled, unchecked trade makes it false.
     */
    public boolean isAccepted() {
        for (Trade trade : items) {
            if (trade.isDisable() || trade.isChecked()) {
                continue;
            }
            return false;
        }
        return true;
    }

    public Trade getItem(int position) {
        return items.get(position);
    }

    /**
     * Gives the index of the first trade whose type equals the argument, with null matching null.
     * A type that no trade has throws IllegalArgumentException rather than returning -1.
     */
    public int findItemPositionByType(final String type) {
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(items.get(i)
                                      .getType(), type)) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(createView(viewGroup, R.layout.item_trade), clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Trade item = items.get(i);

        // Disabled trades get the lighter mask, all others the darker one.
        viewHolder.viewMask.setBackgroundColor(
                item.isDisable() ? getColor(viewHolder.viewMask, R.color.lighten_mask) : getColor(
                        viewHolder.viewMask, R.color.darken_mask));

        viewHolder.ivTradeCoverImage.setImageResource(item.getResourceId());
        // INVISIBLE rather than GONE keeps the check mark's space, so the layout does not shift
        // when it toggles.
        viewHolder.ivTradeCheck.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);

        //default behavior
        if (!TextUtils.equals(item.getType(), "other") || TextUtils.equals(
                item.getFormattedName(), "other")) {
            viewHolder.tvTradeName.setText(item.getFormattedName());
            viewHolder.tvOtherDescription.setText(null);
        }

        if (TextUtils.equals(item.getType(), "other") && !TextUtils.equals(
                item.getFormattedName(), "other")) {
            viewHolder.tvTradeName.setText(item.getType());
            viewHolder.tvOtherDescription.setText(item.getFormattedName());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static View createView(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext())
                             .inflate(layoutId, parent, false);
    }

    private static int getColor(View view, int color) {
        return getColor(view.getContext(), color);
    }

    private static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final LetterSpacingTextView tvTradeName;
        private final LetterSpacingTextView tvOtherDescription;
        private final ImageView ivTradeCoverImage;
        private final ImageView ivTradeCheck;
        private final View viewMask;

        ViewHolder(final View itemView, final ItemClickListener listener) {
            super(itemView);
            tvTradeName = (LetterSpacingTextView) itemView.findViewById(R.id.tvTradeName);
            tvOtherDescription = (LetterSpacingTextView) itemView.findViewById(
                    R.id.tvOtherDescription);
            ivTradeCoverImage = (ImageView) itemView.findViewById(R.id.ivTradeCoverImage);
            ivTradeCheck = (ImageView) itemView.findViewById(R.id.ivTradeCheck);
            viewMask = itemView.findViewById(R.id.viewMask);

            itemView.setOnClickListener(v -> {
                // The listener gets the holder's current position, which is
                // RecyclerView.NO_POSITION (-1) when the row has no current adapter position.
                listener.onItemClick(getAdapterPosition());
            });

            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvTradeName, tvOtherDescription);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
