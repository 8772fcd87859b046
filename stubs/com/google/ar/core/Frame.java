// Stand-in for ARCore's Frame (com.google.ar.core): what one update of the session saw.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Camera camera;
    private final List<Plane> planes;

    Frame(Camera camera, List<Plane> planes) {
        this.camera = camera;
        this.planes = planes;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The planes that the ray through the view's pixel (x, y) meets in front of the camera within
     * their extents, nearest first.
     */
    public List<HitResult> hitTest(float x, float y) {
        Pose eye = camera.getDisplayOrientedPose();
        float[] origin = {eye.tx(), eye.ty(), eye.tz()};
        float[] direction = camera.rayDirection(x, y);
        List<HitResult> hits = new ArrayList<>();
        // Only planes are tested here, while ARCore's hit test can also meet feature points and
        // other trackables.
        for (Plane plane : planes) {
            Pose center = plane.getCenterPose();
            float[] normal = Pose.rotate(center.getRotationQuaternion(), new float[]{0f, 1f, 0f});
            float facing = dot(normal, direction);
            if (facing == 0f) {
                continue;
            }
            float[] toCenter = {center.tx() - origin[0], center.ty() - origin[1], center.tz() - origin[2]};
            float t = dot(normal, toCenter) / facing;
            if (t <= 0f) {
                continue;
            }
            // The hit takes the plane's own rotation, while ARCore turns a plane hit's X across
            // the ray and its Z towards the device.
            Pose hitPose = new Pose(new float[]{origin[0] + t * direction[0], origin[1] + t * direction[1],
                    origin[2] + t * direction[2]}, center.getRotationQuaternion());
            if (plane.isPoseInExtents(hitPose)) {
                hits.add(new HitResult(plane, hitPose, t * (float) Math.sqrt(dot(direction, direction))));
            }
        }
        hits.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
