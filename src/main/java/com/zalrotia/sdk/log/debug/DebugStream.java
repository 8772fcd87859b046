/*
 * Debug-only logging helpers that do nothing unless debug mode was on when the class loaded.
 * Messages get the TAG prefix and go to Log at debug or error level. The bare message is then
 * posted through EventDebugLog.
 */
package com.zalrotia.sdk.log.debug;

import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

public class DebugStream {

    public static final String TAG = "WebRTCLog DebugStream!";
    /**
     * Evaluated once when the class is initialized, so later changes to debug mode go unseen.
     */
    public static final boolean DEBUG = CommonUtils.isDebugMode();

    public static void toLog(String s) {
        toLog(s, false);
    }

    public static void toErrorLog(String s) {
        toLog(s, true);
    }

    public static void toLog(String s, boolean isError) {
        if (!DEBUG) {
            return;
        }
        String logMessage = TAG + " " + s;
        if (isError) {
            Log.e(logMessage);
        } else {
            Log.d(logMessage);
        }
        // Posts the message without the TAG prefix.
        EventDebugLog.postLogMessage(s);
    }

    public static void toLogQualityStatus(String s) {
        if (!DEBUG) {
            return;
        }
        // Quality status is only posted as an event and never written to Log.
        EventDebugLog.postLogQualityStatus(s);
    }
}
