// Stand-in for ARCore's HitResult (com.google.ar.core): where a screen point's ray meets a trackable.
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final Pose hitPose;
    private final float distance;

    HitResult(Trackable trackable, Pose hitPose, float distance) {
        this.trackable = trackable;
        this.hitPose = hitPose;
        this.distance = distance;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    /** The point met, turned as the trackable is. */
    public Pose getHitPose() {
        return hitPose;
    }

    /** From the camera to the point met, in meters. */
    public float getDistance() {
        return distance;
    }
}
