// Stand-in for ARCore's Trackable (com.google.ar.core): something ARCore follows in the world.
package com.google.ar.core;

public interface Trackable {
    /** An anchor at pose, attached to this trackable. */
    Anchor createAnchor(Pose pose);
}
