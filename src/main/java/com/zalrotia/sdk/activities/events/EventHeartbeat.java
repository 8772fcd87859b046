/*
 * Carries a Video from a heartbeat together with two durations as an immutable event on the
 * default EventBus. Since the constructor is private, postHeartbeat is the only way to create one.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.Video;

/**
 * Posts the heartbeat result of the stream together with stream and heartbeat durations.
 */
public class EventHeartbeat {
    public final Video video;
    public final long heartbeatDuration;
    public final long streamDuration;

    /**
     * Takes the stream duration before the heartbeat duration, which is the reverse of the field
     * order.
     */
    private EventHeartbeat(Video video, long streamDuration, long heartbeatDuration){
        this.video = video;
        this.heartbeatDuration = heartbeatDuration;
        this.streamDuration = streamDuration;
    }

    public static void postHeartbeat(Video video, long streamDuration, long heartbeatDuration){
        EventHeartbeat event = new EventHeartbeat(video, streamDuration, heartbeatDuration);
        EventBus.getDefault().post(event);
    }
}
