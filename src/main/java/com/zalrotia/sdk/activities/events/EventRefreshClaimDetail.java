package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Sticky event asking to reload the claim details.
 */
public class EventRefreshClaimDetail {
    /**
     * Sticky, so a claim screen that registers after the post still refreshes. It stays pending
     * until removed.
     */
    public static void post(){
        EventBus.getDefault().postSticky(new EventRefreshClaimDetail());
    }
}
