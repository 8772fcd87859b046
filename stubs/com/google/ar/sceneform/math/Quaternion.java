// Stand-in for Sceneform's Quaternion (com.google.ar.sceneform.math): a rotation with real math.
package com.google.ar.sceneform.math;

import androidx.annotation.NonNull;

/** A rotation as a unit quaternion (x, y, z, w); the default one is the identity. */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    /** The rotation by angleDegrees about axis; a zero axis gives the identity. */
    public static Quaternion axisAngle(Vector3 axis, float angleDegrees) {
        Vector3 unit = axis.normalized();
        double half = Math.toRadians(angleDegrees) / 2.0;
        float sin = (float) Math.sin(half);
        return new Quaternion(unit.x * sin, unit.y * sin, unit.z * sin, (float) Math.cos(half)).normalized();
    }

    /** The Hamilton product a * b: the rotation b followed by a. */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        return new Quaternion(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    /**
     * The rotation that turns the +Z axis onto forward and keeps +Y as close to up as it can.
     */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        Vector3 f = forward.normalized();
        Vector3 r = Vector3.cross(up, f).normalized();
        if (r.length() == 0f) {
            // forward is parallel to up: any axis at a right angle to it will do
            r = Vector3.cross(new Vector3(1f, 0f, 0f), f).normalized();
            if (r.length() == 0f) r = Vector3.cross(new Vector3(0f, 0f, 1f), f).normalized();
        }
        Vector3 u = Vector3.cross(f, r);
        // rotation matrix with columns r, u, f
        float m00 = r.x, m01 = u.x, m02 = f.x;
        float m10 = r.y, m11 = u.y, m12 = f.y;
        float m20 = r.z, m21 = u.z, m22 = f.z;
        float trace = m00 + m11 + m22;
        Quaternion q = new Quaternion();
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q.w = 0.25f * s;
            q.x = (m21 - m12) / s;
            q.y = (m02 - m20) / s;
            q.z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q.w = (m21 - m12) / s;
            q.x = 0.25f * s;
            q.y = (m01 + m10) / s;
            q.z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q.w = (m02 - m20) / s;
            q.x = (m01 + m10) / s;
            q.y = 0.25f * s;
            q.z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q.w = (m10 - m01) / s;
            q.x = (m02 + m20) / s;
            q.y = (m12 + m21) / s;
            q.z = 0.25f * s;
        }
        return q.normalized();
    }

    /** Turns v by this rotation. */
    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        Quaternion p = multiply(multiply(q, new Quaternion(v.x, v.y, v.z, 0f)), q.inverted());
        return new Vector3(p.x, p.y, p.z);
    }

    public Quaternion normalized() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length == 0f) {
            return new Quaternion();
        }
        return new Quaternion(x / length, y / length, z / length, w / length);
    }

    /** The opposite rotation (the conjugate of a unit quaternion). */
    public Quaternion inverted() {
        return new Quaternion(-x, -y, -z, w);
    }

    @NonNull
    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
