/*
 * Writes a debug log line and then posts an empty marker event on the default EventBus for its
 * subscribers.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventUploadOfflineFiles {

    private static final String TAG = "EventUploadOffline";

    public static void postStartProcessFile() {
        Log.d(TAG, "EventUploadOfflineFiles.class -> postStartProcessFile()");
        EventBus.getDefault().post(new EventUploadOfflineFiles());
    }
}
