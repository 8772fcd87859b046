// Stand-in for ARCore's Session (com.google.ar.core): the phone's AR service, tracking its camera.
package com.google.ar.core;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.Collections;
import java.util.List;

/**
 * Tracks the Device: the world's origin is where the camera was when the session was made, +Y up.
 * The camera tracks from the first update; the floor under it is found as a plane (3 m by 3 m,
 * centered below that origin) after FRAMES_TO_FIND_PLANE updates while plane finding is on.
 */
public class Session {
    private static final int FRAMES_TO_FIND_PLANE = 5;
    private static final float FLOOR_SIZE = 3f;
    /** A quarter turn about X: the camera's -Z (its view) points down, its +Y (the screen's top) to -Z. */
    private static final float[] LOOKING_DOWN = {(float) -Math.sqrt(0.5), 0f, 0f, (float) Math.sqrt(0.5)};

    private final float[] origin = Device.position();
    private Config config = new Config(this);
    private int viewWidth;
    private int viewHeight;
    private int frames;
    private Plane floor;
    private boolean resumed;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        // Never throws the declared Unavailable exceptions, unlike ARCore's constructor.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        viewWidth = metrics.widthPixels;
        viewHeight = metrics.heightPixels;
    }

    public Config getConfig() {
        return new Config(config);
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
    }

    /** The size of the view the camera image fills (the display's turn is the phone's upright one). */
    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        viewWidth = widthPx;
        viewHeight = heightPx;
    }

    /** The camera as the phone now stands, and the floor once found. */
    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            // ARCore throws SessionPausedException here, itself an IllegalStateException.
            throw new IllegalStateException("session paused");
        }
        frames++;
        if (floor == null && frames >= FRAMES_TO_FIND_PLANE && config.planeFindingMode != Config.PlaneFindingMode.DISABLED) {
            floor = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING,
                    new Pose(new float[]{0f, -Device.HEIGHT, 0f}, new float[]{0f, 0f, 0f, 1f}), FLOOR_SIZE, FLOOR_SIZE);
        }
        float[] at = Device.position();
        Pose pose = new Pose(new float[]{at[0] - origin[0], 0f, at[1] - origin[1]}, LOOKING_DOWN);
        List<Plane> planes = floor == null ? Collections.emptyList() : Collections.singletonList(floor);
        return new Frame(new Camera(pose, viewWidth, viewHeight), planes);
    }

    public Anchor createAnchor(Pose pose) {
        if (frames == 0) {
            throw new NotTrackingException();
        }
        return new Anchor(pose);
    }
}
