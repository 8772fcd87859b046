/*
 * Keeps one shared frame and a busy flag in static fields: setFrame stores a copy of the pixel
 * array and marks the codec busy, and setCodecBusy(false) clears the flag.
 */
package com.zalrotia.old_streaming_library.streaming.video;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoFrame {

    private static AtomicBoolean codecBusy = new AtomicBoolean(false);
    private static int[] frameClone = null;

    public static boolean isCodecBusy() {
        return codecBusy.get();
    }

    public static void setCodecBusy(boolean isCodecBusy) {
        codecBusy.set(isCodecBusy);
    }

    public static void setFrame(int[] newFrame) {
        frameClone = newFrame.clone();
        codecBusy.set(true);
    }

    public static int[] getFrame() {
        return frameClone;
    }

}
