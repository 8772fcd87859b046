/*
 * Holds one process-wide flag saying whether the app is in the foreground, set and read through
 * static methods.
 */
package com.zalrotia.sdk2.utils;

public class ForegroundAcitivtyUtils {

    private static boolean isInForeground;

    public static boolean isInForeground() {
        return isInForeground;
    }

    public static void setInForeground(boolean isInForeground) {
        ForegroundAcitivtyUtils.isInForeground = isInForeground;
    }
}
