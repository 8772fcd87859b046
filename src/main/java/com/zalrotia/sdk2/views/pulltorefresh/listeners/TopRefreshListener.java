package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Header view callbacks for each refresh status of ExtendedPullToRefreshLayout; currentHeight is
 * the layout's scroll position and refreshHeight the header height.
 */
public interface TopRefreshListener {

    /**
     * Pull distance that triggers a refresh; 0 leaves it to the header's measured height.
     */
    int getRefreshHeight();

    /**
     * The header is ready to refresh once released.
     */
    void onRefreshReady(int currentHeight, int refreshHeight);

    void onRefreshBefore(int currentHeight, int refreshHeight);

    void onRefreshAfter(int currentHeight, int refreshHeight);

    void onRefreshing(int currentHeight, int refreshHeight);

    /**
     * isRefreshMoreEnabled tells the header whether refreshing stays enabled after this one
     * completes.
     */
    void onRefreshComplete(int currentHeight, int refreshHeight, boolean isRefreshMoreEnabled);

    void onRefreshCancel(int currentHeight, int refreshHeight);
}
