/*
 * Posts a data-free event on the default EventBus; the private constructor leaves the static
 * method as the only way to create one.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadComplete {

    private EventUploadComplete() {
    }

    public static void postEventUploadComplete() {
        EventBus.getDefault().post(new EventUploadComplete());
    }

}
