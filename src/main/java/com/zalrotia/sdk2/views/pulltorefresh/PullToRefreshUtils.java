/*
 * Static helpers that wire an ExtendedPullToRefreshLayout to an OnRefreshListener using the
 * default indicator. One puts a TopSwipeRefreshLayout on the top edge. The other enables auto
 * load-more and puts a BottomSwipeRefreshLayout on the bottom edge. Each forwards only its own
 * edge's trigger to onRefresh.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshTriggerListener;

public class PullToRefreshUtils {

    /**
     * refreshListener must be non-null, because the trigger calls it unchecked; a true refreshNow
     * also calls onRefresh once before any pull.
     */
    public static void defaultPullToRefresh(final ExtendedPullToRefreshLayout layout, boolean refreshNow,
                                            final OnRefreshListener refreshListener) {
        layout.addTopRefreshView(new TopSwipeRefreshLayout(layout.getContext()));
        layout.setOnRefreshListener(new OnRefreshTriggerListener() {
            @Override
            public void onTopRefreshTriggered() {
                refreshListener.onRefresh();
            }

            @Override
            public void onBottomRefreshTriggered() {
                // nothing for now
            }
        });

        if (refreshNow) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Same contract as defaultPullToRefresh, mirrored to the bottom edge.
     */
    public static void defaultReversePullToRefresh(final ExtendedPullToRefreshLayout layout, boolean refreshNow,
                                                   final OnRefreshListener refreshListener) {

        layout.setAutoLoadMore(true);
        layout.addBottomRefreshView(new BottomSwipeRefreshLayout(layout.getContext()));
        layout.setOnRefreshListener(new OnRefreshTriggerListener() {
            @Override
            public void onBottomRefreshTriggered() {
                refreshListener.onRefresh();
            }

            @Override
            public void onTopRefreshTriggered() {
                // nothing for now
            }
        });

        if (refreshNow) {
            refreshListener.onRefresh();
        }
    }
}
