/*
 * Both factories log through DebugStream before posting an immutable event on the default
 * EventBus. CREATE carries the SubscriberData, while DELETE carries only the id with a null
 * subscriber, so subscribers must check type before using subscriber.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.log.debug.DebugStream;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.opentok.SubscriberData;

/**
 * Event to create or delete subscriber views in the UI, keyed by subscriber id.
 */
public class EventSubscriber {
    public final SubscriberData subscriber;
    public final Type type;
    public final String id;

    /**
     * Private, so events come only from create and delete, each of which fixes a type that matches
     * whether a subscriber is present.
     */
    private EventSubscriber(SubscriberData subscriber, String id, Type type) {
        this.subscriber = subscriber;
        this.id = id;
        this.type = type;
    }

    public static void create(SubscriberData subscriber, String id) {
        DebugStream.toLog("EventSubscriber -> create event for update UI : id=" + id);
        EventSubscriber eventSubscriber = new EventSubscriber(subscriber, id, Type.CREATE);
        EventBus.getDefault().post(eventSubscriber);
    }

    public static void delete(String id) {
        DebugStream.toLog("EventSubscriber ->  delete event event for update UI : id=" + id);
        EventSubscriber eventSubscriber = new EventSubscriber(null, id, Type.DELETE);
        EventBus.getDefault().post(eventSubscriber);
    }

    public enum Type {
        CREATE, DELETE
    }
}
