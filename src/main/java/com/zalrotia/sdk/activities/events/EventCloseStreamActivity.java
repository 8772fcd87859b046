package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Event asking the stream activity to close.
 */
public class EventCloseStreamActivity {
    public static void postEventCloseStreamActivity() {
        EventBus.getDefault().post(new EventCloseStreamActivity());
    }
}
