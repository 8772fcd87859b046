/*
 * Logs a debug line, then posts an empty marker event on the default EventBus, with no payload
 * beyond the event's type.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventPrepareOfflineFiles {

    private static final String TAG = "EventPrepareOffline";

    public static void postStartProcessFile() {
        Log.d(TAG, "EventPrepareOfflineFiles.class -> postStartProcessFile()");
        EventBus.getDefault().post(new EventPrepareOfflineFiles());
    }
}
