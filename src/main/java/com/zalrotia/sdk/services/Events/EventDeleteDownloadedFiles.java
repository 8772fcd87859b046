/*
 * Posts an empty marker event on the default EventBus after writing a debug log line; subscribers
 * react to the event's type alone because it carries no data.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventDeleteDownloadedFiles {

    private static final String TAG = "EventDeleteDownloaded";

    public static void postStartProcessFile() {
        Log.d(TAG, "EventDeleteDownloadedFiles.class -> postStartProcessFile()");
        EventBus.getDefault().post(new EventDeleteDownloadedFiles());
    }
}
