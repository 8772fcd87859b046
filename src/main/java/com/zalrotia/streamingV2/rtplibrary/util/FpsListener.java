package com.zalrotia.streamingV2.rtplibrary.util;

/**
 * Counts frames and reports the count of each second.
 */
public class FpsListener {

    public interface Callback {
        void onFps(int fps);
    }

    private Callback callback;
    private long secondStartMs = 0;
    private int frames = 0;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Counts one frame; once a second has passed since the count began, reports it and starts
     * again.
     */
    public synchronized void calculateFps() {
        long now = System.currentTimeMillis();
        if (secondStartMs == 0) {
            secondStartMs = now;
        }
        frames++;
        if (now - secondStartMs >= 1000) {
            if (callback != null) {
                callback.onFps(frames);
            }
            frames = 0;
            secondStartMs = now;
        }
    }
}
