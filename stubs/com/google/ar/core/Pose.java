// Stand-in for ARCore's Pose (com.google.ar.core): a rigid transform, with real math.
package com.google.ar.core;

import java.util.Locale;

/**
 * A translation and a unit rotation quaternion (x, y, z, w) taking local coordinates into world
 * coordinates: first rotate, then translate.
 */
public class Pose {
    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = new float[]{translation[0], translation[1], translation[2]};
        q = new float[]{rotation[0], rotation[1], rotation[2], rotation[3]};
    }

    public float tx() {
        return t[0];
    }

    public float ty() {
        return t[1];
    }

    public float tz() {
        return t[2];
    }

    public float qx() {
        return q[0];
    }

    public float qy() {
        return q[1];
    }

    public float qz() {
        return q[2];
    }

    public float qw() {
        return q[3];
    }

    public float[] getRotationQuaternion() {
        return q.clone();
    }

    /** The transform that undoes this one. */
    public Pose inverse() {
        float[] conjugate = {-q[0], -q[1], -q[2], q[3]};
        float[] back = rotate(conjugate, t);
        return new Pose(new float[]{-back[0], -back[1], -back[2]}, conjugate);
    }

    /** The point (x, y, z) given in this pose's coordinates, in world coordinates. */
    public float[] transformPoint(float[] point) {
        float[] r = rotate(q, point);
        return new float[]{r[0] + t[0], r[1] + t[1], r[2] + t[2]};
    }

    /** v rotated by the unit quaternion r: v + 2w(u x v) + 2u x (u x v), u the vector part. */
    static float[] rotate(float[] r, float[] v) {
        float cx = r[1] * v[2] - r[2] * v[1];
        float cy = r[2] * v[0] - r[0] * v[2];
        float cz = r[0] * v[1] - r[1] * v[0];
        float ccx = r[1] * cz - r[2] * cy;
        float ccy = r[2] * cx - r[0] * cz;
        float ccz = r[0] * cy - r[1] * cx;
        return new float[]{
                v[0] + 2 * (r[3] * cx + ccx),
                v[1] + 2 * (r[3] * cy + ccy),
                v[2] + 2 * (r[3] * cz + ccz)};
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                t[0], t[1], t[2], q[0], q[1], q[2], q[3]);
    }
}
