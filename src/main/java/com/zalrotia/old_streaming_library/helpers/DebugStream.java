package com.zalrotia.old_streaming_library.helpers;

import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.utils.Log;

/**
 * Debug logging helper for the streaming library.
 */
public class DebugStream {

    public static final String TAG = "DebugStream";
    public static final boolean DEBUG = true;

    /**
     * Writes the message to the log and posts it as a debug log event.
     */
    public static void toLog(String message) {
        Log.d(TAG, message);
        EventDebugLog.postLogMessage(message);
    }

    /**
     * Posts only the debug event and does not write to the log, unlike toLog.
     */
    public static void toLogQualityStatus(String message) {
        EventDebugLog.postLogQualityStatus(message);
    }
}
