// Stand-in for OpenTok's com.opentok.android.BaseVideoCapturer (the OpenTok Android SDK is not served).
package com.opentok.android;

import java.nio.ByteBuffer;

/**
 * A video source of a publisher. The publisher starts and stops it; the capturer hands each frame
 * to provideByteArrayFrame or provideBufferFrame, which pass it on to the publisher.
 */
public abstract class BaseVideoCapturer {

    /** Frame formats. */
    public static final int NV21 = 1;

    /**
     * What the capturer delivers: frame size, frame rate, pixel format and the delay between frames
     * in ms.
     */
    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    /** Receives the frames of the capturer; set by the publisher that uses it. */
    interface FrameListener {
        void onFrame(int width, int height, int bytes);
    }

    private FrameListener frameListener;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Hands one frame in the given format to the publisher. The rotation and mirroring apply to
     * how it is shown.
     */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        if (frameListener != null && data != null) {
            // Only the size goes on here; OpenTok encodes and sends the frame.
            frameListener.onFrame(width, height, data.length);
        }
    }

    public void provideBufferFrame(ByteBuffer frame, int format, int width, int height, int rotation, boolean mirrorX) {
        if (frameListener != null && frame != null) {
            frameListener.onFrame(width, height, frame.remaining());
        }
    }
}
