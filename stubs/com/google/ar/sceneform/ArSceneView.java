// Stand-in for Sceneform's ArSceneView (com.google.ar.sceneform): the view of an ARCore session.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

/**
 * Updates the session once a display frame while resumed, moves the scene camera to the ARCore
 * camera and tells the scene's listeners. It draws nothing itself.
 */
public class ArSceneView extends SurfaceView implements Choreographer.FrameCallback {
    private static final String TAG = "ArSceneView";
    private static final long FRAME_MILLIS = 16;
    private final Scene scene = new Scene(this);
    /**
     * A bare renderer object that draws nothing, unlike Sceneform's, which shows the planes ARCore
     * finds.
     */
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame arFrame;
    private boolean resumed;
    private long lastFrameNanos;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The session's config is not checked here; Sceneform's setupSession rejects a session whose
     * update mode is not LATEST_CAMERA_IMAGE.
     */
    public void setupSession(Session session) {
        this.session = session;
        if (getWidth() > 0 && getHeight() > 0) {
            updateDisplayGeometry(getWidth(), getHeight());
        }
    }

    public Session getSession() {
        return session;
    }

    public Scene getScene() {
        return scene;
    }

    /** The latest ARCore frame, null before the first update. */
    public Frame getArFrame() {
        return arFrame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    public void resume() throws CameraNotAvailableException {
        if (session != null) {
            session.resume();
        }
        if (!resumed) {
            resumed = true;
            lastFrameNanos = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void pause() {
        resumed = false;
        Choreographer.getInstance().removeFrameCallback(this);
        if (session != null) {
            session.pause();
        }
    }

    public void destroy() {
        pause();
        arFrame = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDisplayGeometry(w, h);
    }

    private void updateDisplayGeometry(int width, int height) {
        scene.getCamera().setViewSize(width, height);
        if (session != null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            session.setDisplayGeometry(windowManager.getDefaultDisplay().getRotation(), width, height);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!resumed) {
            return;
        }
        // the next display frame, 16 ms on (posted undelayed, Robolectric's vsync would run it at once, without end)
        Choreographer.getInstance().postFrameCallbackDelayed(this, FRAME_MILLIS);
        if (session == null) {
            return;
        }
        try {
            arFrame = session.update();
        } catch (CameraNotAvailableException | RuntimeException e) {
            Log.w(TAG, "session update failed: " + e);
            return;
        }
        scene.getCamera().updateTrackedPose(arFrame.getCamera());
        long delta = lastFrameNanos == 0 ? 0 : frameTimeNanos - lastFrameNanos;
        lastFrameNanos = frameTimeNanos;
        scene.dispatchUpdate(new FrameTime(frameTimeNanos, delta));
    }
}
