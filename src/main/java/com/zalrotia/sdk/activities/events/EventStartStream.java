package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Event asking to start the stream.
 */
public class EventStartStream {
    public static void post(){
        EventBus.getDefault().post(new EventStartStream());
    }
}
