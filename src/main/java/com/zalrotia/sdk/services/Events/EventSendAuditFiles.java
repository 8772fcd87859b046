/*
 * Posts a new data-free event on the default EventBus each time post is called.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventSendAuditFiles {

    public static void post(){
        EventBus.getDefault().post(new EventSendAuditFiles());
    };
}
