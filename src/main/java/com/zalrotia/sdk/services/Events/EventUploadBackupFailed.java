/*
 * Posts an event carrying a single message string on the default EventBus; the string is stored
 * exactly as passed.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadBackupFailed {
    public final String message;

    public EventUploadBackupFailed(String message) {
        this.message = message;
    }

    public static void post(String message){
        EventBus.getDefault().post(new EventUploadBackupFailed(message));
    }

}
