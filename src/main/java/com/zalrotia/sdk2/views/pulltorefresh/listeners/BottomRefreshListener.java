package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Footer view callbacks for each load-more status of ExtendedPullToRefreshLayout; currentHeight is
 * the layout's scroll position.
 */
public interface BottomRefreshListener {

    void onLoadReady(int currentHeight);

    void onLoadBefore(int currentHeight);

    void onLoadAfter(int currentHeight);

    void onLoading(int currentHeight);

    /**
     * isLoadMoreEnabled tells the footer whether further pages can still load.
     */
    void onLoadComplete(int currentHeight, boolean isLoadMoreEnabled);

    void onLoadCancel(int currentHeight);
}
