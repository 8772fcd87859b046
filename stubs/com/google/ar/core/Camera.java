// Stand-in for ARCore's Camera (com.google.ar.core): the phone camera's place and lens in a frame.
package com.google.ar.core;

/**
 * The camera looks along its local -Z with +Y up the screen (OpenGL's convention); its lens sees
 * VERTICAL_FOV_DEGREES from the view's top to its bottom.
 */
public class Camera {
    static final float VERTICAL_FOV_DEGREES = 60f;

    private final Pose pose;
    private final int viewWidth;
    private final int viewHeight;

    Camera(Pose pose, int viewWidth, int viewHeight) {
        this.pose = pose;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** The camera's pose as the screen is turned (the phone is held upright: its pose). */
    public Pose getDisplayOrientedPose() {
        return pose;
    }

    /** The perspective projection of the lens for the view's size, column-major into dest. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        // Fixed lens here; ARCore derives this from the camera's intrinsics.
        float f = 1f / (float) Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES) / 2);
        float aspect = (float) viewWidth / viewHeight;
        java.util.Arrays.fill(dest, offset, offset + 16, 0f);
        dest[offset] = f / aspect;
        dest[offset + 5] = f;
        dest[offset + 10] = (far + near) / (near - far);
        dest[offset + 11] = -1f;
        dest[offset + 14] = 2f * far * near / (near - far);
    }

    /** The direction, in world coordinates, of the ray through the view's pixel (x, y). */
    float[] rayDirection(float x, float y) {
        float tan = (float) Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES) / 2);
        float aspect = (float) viewWidth / viewHeight;
        float[] local = {(2f * x / viewWidth - 1f) * tan * aspect, (1f - 2f * y / viewHeight) * tan, -1f};
        return Pose.rotate(pose.getRotationQuaternion(), local);
    }
}
