/*
 * Posts a new empty event of this type on the default EventBus each call.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadBackupFiles {

    public static void post(){
        EventBus.getDefault().post(new EventUploadBackupFiles());
    }

}
