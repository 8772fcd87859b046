/*
 * Splits rows into two view types: data rows at positions 0 to items.size() - 1 and, while
 * progressEnabled is true, one load-more row at position items.size(). onCreateViewHolder and
 * onBindViewHolder are final and dispatch by type to four abstract hooks, so subclasses implement
 * those hooks instead.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

/**
 * {@link RecyclerView.Adapter} that can display a
 * list of data followed by an optional load-more progress item.
 */
public abstract class LvgBasePaginationAdapter<M, I extends RecyclerView.ViewHolder,
        P extends RecyclerView.ViewHolder> extends LvgBaseAdapter<M, RecyclerView.ViewHolder> {

    private static final int LOAD_MORE_VIEW_TYPE = 2;

    private static final int ITEM_VIEW_TYPE = 1;

    private boolean progressEnabled;

    public boolean isProgressEnabled() {
        return progressEnabled;
    }

    public void setProgressEnabled(boolean progressEnabled) {
        // Refreshes only when the flag really changes, so repeated calls with the same value do
        // not rebind the list.
        boolean needUpdate = this.progressEnabled != progressEnabled;
        this.progressEnabled = progressEnabled;
        if (needUpdate) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Example: with 5 items and progress on, the count is 6, and position 5 is the load-more
        // row.
        if (progressEnabled) {
            return super.getItemCount() + 1;
        }
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (progressEnabled && position == items.size()) {
            return LOAD_MORE_VIEW_TYPE;
        }
        return ITEM_VIEW_TYPE;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case LOAD_MORE_VIEW_TYPE:
                return onCreateLoadMoreViewHolder(parent);
            case ITEM_VIEW_TYPE:
                return onCreateItemViewHolder(parent);
            default:
                // Only the two types from getItemViewType can arrive; any other value throws.
                throw new IllegalArgumentException();
        }
    }

    protected abstract I onCreateItemViewHolder(ViewGroup parent);

    protected abstract P onCreateLoadMoreViewHolder(ViewGroup parent);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE:
                onBindItemViewHolder((I) holder, position);
                break;
            case LOAD_MORE_VIEW_TYPE:
                onBindLoadMoreViewHolder((P) holder, position);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    protected abstract void onBindItemViewHolder(I holder, int position);

    protected abstract void onBindLoadMoreViewHolder(P holder, int position);

    /**
     * A ready load-more holder that keeps the iv_load_more image for subclasses to use in their
     * load-more hooks.
     */
    static class DefaultLoadMoreViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivLoadMoreProgress;

        DefaultLoadMoreViewHolder(View itemView) {
            super(itemView);
            ivLoadMoreProgress = itemView.findViewById(R.id.iv_load_more);
        }
    }
}
