package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Screen side of a refreshable list: reload from the start, or load the next page.
 */
public interface OnRefreshListener {

    /**
     * Reload the list from its first page.
     */
    void onRefresh();

    /**
     * Append the next page.
     */
    void onLoadMore();
}
