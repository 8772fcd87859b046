// Stand-in for Sceneform's AnchorNode (com.google.ar.sceneform): a node that follows an ARCore anchor.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/** Sits where its anchor's pose is while ARCore tracks it, and keeps its last place otherwise. */
public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode() {
    }

    public AnchorNode(Anchor anchor) {
        setAnchor(anchor);
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
        followAnchor();
    }

    @Override
    public Vector3 getLocalPosition() {
        followAnchor();
        return super.getLocalPosition();
    }

    @Override
    public Quaternion getLocalRotation() {
        followAnchor();
        return super.getLocalRotation();
    }

    private void followAnchor() {
        // Pulled on each read here; Sceneform moves the node once a frame.
        if (anchor != null && anchor.getTrackingState() == TrackingState.TRACKING) {
            Pose pose = anchor.getPose();
            super.setLocalPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
            super.setLocalRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
        }
    }
}
