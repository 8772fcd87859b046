// Stand-in for ARCore's Plane (com.google.ar.core): a flat surface found in the camera's view.
package com.google.ar.core;

import java.nio.FloatBuffer;

/**
 * A rectangle of the floor: its center pose has the plane's normal as local +Y, and its polygon
 * and extents are given in that pose's X and Z.
 */
public class Plane implements Trackable {

    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        VERTICAL
    }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    /** The corners (x, z pairs about the center pose), counter-clockwise seen from above. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2;
        float z = extentZ / 2;
        return FloatBuffer.wrap(new float[]{-x, -z, -x, z, x, z, x, -z});
    }

    /** Whether the pose's position, seen from above the plane, lies within its rectangle. */
    public boolean isPoseInExtents(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(new float[]{pose.tx(), pose.ty(), pose.tz()});
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
