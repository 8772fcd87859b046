/*
 * Scroll listener that asks a subclass for the next page when the list nears its end. Each scroll
 * compares the item count, the visible children and the first visible position. A loading flag
 * blocks repeat requests until the item count grows, and setEnd stops all checks.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /** The minimum amount of items to have below your current scroll position before loading more. */
    private static final int VISIBLE_THRESHOLD = 5;
    private final LinearLayoutManager layoutManager;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Starts true, so the first scroll only clears it once the item count exceeds previousTotal.
     */
    private boolean loading = true;
    private int previousTotal = 0;
    private boolean end;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        reset();
    }

    public void reset() {
        previousTotal = 0;
        end = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (end) {
            return;
        }

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A larger count than the one last seen means the previous page arrived.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
        }

        // Skips when no item is visible (negative position) or there are fewer than ten items;
        // previousTotal is not updated on this path.
        if (firstVisibleItem < 0 || totalItemCount < 10) {
            return;
        }

        // Example: 20 items, 8 visible and the first at 7 give 12 <= 12, so more is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            onLoadMore();
            loading = true;
        }

        previousTotal = totalItemCount;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public abstract void onLoadMore();
}
