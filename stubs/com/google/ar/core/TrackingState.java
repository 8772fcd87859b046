// Stand-in for ARCore's TrackingState (com.google.ar.core).
package com.google.ar.core;

public enum TrackingState {
    /**
     * ARCore's enum also has PAUSED, never given here.
     */
    TRACKING,
    STOPPED
}
