/*
 * Posts a new empty event on the default EventBus for subscribers that listen for this type.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventSyncWarningStatusReport {

    public static void postStartProcessReport() {
        EventBus.getDefault().post(new EventSyncWarningStatusReport());
    }

}
