/*
 * Posts a new empty event of this type on the default EventBus, without logging anything.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadOnlineSnapshotFile {

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventUploadOnlineSnapshotFile());
    }
}
