/*
 * Posts a new data-free event of this type on the default EventBus whenever post runs.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadBackupComplete {
    public static void post(){
        EventBus.getDefault().post(new EventUploadBackupComplete());
    }
}
