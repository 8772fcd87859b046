// Stand-in for Sceneform's HitTestResult (com.google.ar.sceneform): where a ray met a node.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

/** A miss has no node, the distance Float.MAX_VALUE and the point (0, 0, 0). */
public class HitTestResult {
    private final Node node;
    private final float distance;
    private final Vector3 point;

    HitTestResult(Node node, float distance, Vector3 point) {
        this.node = node;
        this.distance = distance;
        this.point = point;
    }

    public Node getNode() {
        return node;
    }

    public float getDistance() {
        return distance;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }
}
