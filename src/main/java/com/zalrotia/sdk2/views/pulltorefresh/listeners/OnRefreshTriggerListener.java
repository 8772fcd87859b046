package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Called by ExtendedPullToRefreshLayout when a pull is released past the header or footer.
 */
public interface OnRefreshTriggerListener {

    /**
     * Pull released past the header.
     */
    void onTopRefreshTriggered();

    /**
     * Pull released past the footer.
     */
    void onBottomRefreshTriggered();
}
