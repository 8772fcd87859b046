/*
 * Posts a new empty event of this type on the default EventBus each call.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadBackupCancel {

    public static void post() {
        EventBus.getDefault().post(new EventUploadBackupCancel());
    }

}
