// Stand-in for Sceneform's FrameTime (com.google.ar.sceneform): the time of one scene update.
package com.google.ar.sceneform;

public class FrameTime {
    private static final float NANOS_PER_SECOND = 1_000_000_000f;
    private final long startNanos;
    private final long deltaNanos;

    FrameTime(long startNanos, long deltaNanos) {
        this.startNanos = startNanos;
        this.deltaNanos = deltaNanos;
    }

    /** When this frame began, in seconds of the frame clock. */
    public float getStartSeconds() {
        return startNanos / NANOS_PER_SECOND;
    }

    /** Time since the previous frame. */
    public float getDeltaSeconds() {
        return deltaNanos / NANOS_PER_SECOND;
    }
}
