// Stand-in for Sceneform's Camera (com.google.ar.sceneform): the scene's eye, moved by ARCore.
package com.google.ar.sceneform;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/**
 * Takes its pose and projection from the ARCore camera of each frame; until the first frame it
 * looks down -Z from the origin with a 60 degree vertical field of view.
 */
public class Camera extends Node {
    private static final float NEAR = 0.01f;
    private static final float FAR = 30f;
    private static final float DEFAULT_FOV_DEGREES = 60f;

    private final float[] projection = new float[16];
    private int viewWidth = 1;
    private int viewHeight = 1;
    private boolean tracked;

    Camera() {
        android.opengl.Matrix.perspectiveM(projection, 0, DEFAULT_FOV_DEGREES, 1f, NEAR, FAR);
    }

    void setViewSize(int width, int height) {
        viewWidth = Math.max(width, 1);
        viewHeight = Math.max(height, 1);
        if (!tracked) {
            android.opengl.Matrix.perspectiveM(projection, 0, DEFAULT_FOV_DEGREES,
                    (float) viewWidth / viewHeight, NEAR, FAR);
        }
    }

    void updateTrackedPose(com.google.ar.core.Camera arCamera) {
        Pose pose = arCamera.getDisplayOrientedPose();
        setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
        arCamera.getProjectionMatrix(projection, 0, NEAR, FAR);
        tracked = true;
    }

    /**
     * The pixel a world point shows at: x from the left, y from the top of the view; z is the
     * point's distance in front of the camera (negative behind it).
     */
    public Vector3 worldToScreenPoint(Vector3 point) {
        Vector3 view = Quaternion.rotateVector(getWorldRotation().inverted(),
                Vector3.subtract(point, getWorldPosition()));
        float[] p = projection;
        float clipX = p[0] * view.x + p[4] * view.y + p[8] * view.z + p[12];
        float clipY = p[1] * view.x + p[5] * view.y + p[9] * view.z + p[13];
        float clipW = p[3] * view.x + p[7] * view.y + p[11] * view.z + p[15];
        float ndcX = clipX / clipW;
        float ndcY = clipY / clipW;
        return new Vector3((ndcX + 1f) / 2f * viewWidth, (1f - ndcY) / 2f * viewHeight, clipW);
    }
}
