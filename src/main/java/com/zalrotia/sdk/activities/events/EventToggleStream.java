/*
 * Posts stream control events on the default EventBus. A plain toggle carries NO_EVENT, while
 * adjust start and stop each carry their own Event value.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Event to toggle or adjust the stream.
 */
public class EventToggleStream {
    public final Event event;

    /**
     * NO_EVENT marks a plain toggle request, which is what postToggleStream sends.
     */
    public EventToggleStream() {
        this.event = Event.NO_EVENT;
    }

    public EventToggleStream(Event event) {
        this.event = event;
    }

    public static void postToggleStream() {
        EventBus.getDefault().post(new EventToggleStream());
    }

    public static void postAdjustStart() {
        EventBus.getDefault().post(new EventToggleStream(Event.ADJUST_STREAM_START));
    }

    public static void postAdjustStop() {
        EventBus.getDefault().post(new EventToggleStream(Event.ADJUST_STREAM_STOP));
    }

    public enum Event {
        NO_EVENT,
        /**
         * The snapshot values can be sent only through the public constructor, since no static
         * poster uses them.
         */
        SNAPSHOT_PROCESS_START,
        SNAPSHOT_PROCESS_STOP,
        ADJUST_STREAM_START,
        ADJUST_STREAM_STOP,
    }

}
