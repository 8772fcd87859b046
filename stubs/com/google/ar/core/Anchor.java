// Stand-in for ARCore's Anchor (com.google.ar.core): a fixed place in the world.
package com.google.ar.core;

/** The world holds still, so an anchor keeps its pose; it tracks until detached. */
public class Anchor {
    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void detach() {
        trackingState = TrackingState.STOPPED;
    }
}
