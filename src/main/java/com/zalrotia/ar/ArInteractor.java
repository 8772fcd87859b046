/*
 * Drives an AR measuring tool with ARCore and Sceneform. On each frame it hit-tests the screen
 * center against detected planes to place an aim node, and a focus click anchors a point at that
 * spot. Points in ArPointsStore are consumed in pairs (index 0 with 1, 2 with 3), so each pair
 * forms one measured line. onSceneUpdated toggles the plane renderer and refreshes the aim. It
 * then projects points, finished lines and the open aim line to screen coordinates for
 * ArInteractorCallback, which draws the overlay and supplies the session, scene and camera. Until
 * onResume runs, the screen center used by every hit test stays at (0, 0).
 */
package com.zalrotia.ar;

import android.os.Handler;
import android.util.Pair;
import android.util.Size;

import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.DpToMetersViewSizer;
import com.google.ar.sceneform.rendering.PlaneRenderer;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.helpers.Ar3dWorkHelper;
import com.zalrotia.ar.helpers.ArMathCalculations;
import com.zalrotia.ar.helpers.ArModelCreator;
import com.zalrotia.ar.helpers.ArPointsStore;
import com.zalrotia.ar.helpers.Triangle;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Organize interaction with AR model. Main class.
 */
public class ArInteractor {
    private static final String TAG = ArInteractor.class.getSimpleName() + "Debug";
    /**
     * Name given to the temporary node that findInterceptionWithInfinityModel puts into the scene
     * as a hit-test target.
     */
    private static final String NODE_NAME_INFINITY = "infinity";
    /**
     * Color resources passed to updatePoint; the active one marks the last point of a line that
     * still waits for its second point.
     */
    private static final int activeColor = R.color.orange;
    private static final int passiveColor = R.color.white;


    /**
     * Records the last canShowInterface call. It stays UNCHECKED until onResume or
     * canShowInterface sets it, and onSnapshotTaken restores the aim and plane grid only when it
     * is not DISABLED.
     */
    private enum LastInterfaceCommand {UNCHECKED, DISABLED, ENABLED}

    private Ar3dWorkHelper m3dWorkHelper;
    private Plane mCurrentPlane;
    /**
     * Plane anchor created by addPoint. onSceneUpdated returns before drawing lines while it is
     * null, and the infinity fallback needs it, so both only start after the first point.
     */
    private Anchor mCurrentPlaneAnchor;
    /**
     * Scene node holding the aim view; it is created once and then reused, with only its anchor
     * swapped each frame.
     */
    private AnchorNode mAimAnchorNode;
    private Node mInfinityAnchorNode;
    private ArModelCreator mModelCreator;
    private ArPointsStore mPointsStore;
    /**
     * Counts retries of setPlaneFindingModeEnabled while no session exists yet; it is shared
     * across calls and not reset in this class.
     */
    private AtomicInteger attemptFindingMode = new AtomicInteger(0);
    /**
     * Scale applied to the aim node, derived from the camera-to-hit distance as 0.4 + 0.6 *
     * distance.
     */
    private float mCurrentAimScaleFactor = 1f;
    private boolean isAimEnabled = true;
    private float mDistanceMetersFromCameraToAim = 0f;
    /**
     * Pixel coordinates of the screen middle, where the crosshair sits and where every plane hit
     * test is made.
     */
    private Pair<Integer, Integer> screenCenter = new Pair<>(0, 0);
    /**
     * When true, onSceneUpdated turns the plane renderer off on the next frame; when false it
     * turns it back on.
     */
    private boolean isPlaneVisualizerDisabled = false;
    public boolean isPlaneTextureUpdated = false;
    private boolean isScanningModeEnabled = false;
    /**
     * Set by showAimNodeCurrentFrame when this frame has no usable hit; while true the aim line is
     * hidden.
     */
    private boolean isAimHiddenNow = false;
    /**
     * Interpolated world positions along each line, keyed by the name of the line's second point;
     * used to find an on-screen substitute when an endpoint leaves the view.
     */
    private HashMap<String, ArrayList<Vector3>> mLineVectors = new HashMap<>();
    private LastInterfaceCommand lastInterfaceCommand = LastInterfaceCommand.UNCHECKED;
    private ArInteractorCallback mCallback;

    public interface ArInteractorCallback {
        void updateAimLine(Triangle trianglePointsScreen, float distanceMeters);

        void updatePoint(String idPoint, float[] trianglePointsScreen, int pointColor);

        void updateLine(String idPoint, Triangle trianglePointsScreen, float distanceMeters);

        void clearAll();

        void setFlagIsPlaneTextureUpdated(boolean isUpdated);

        void setFocusButtonState(boolean isEnabled);

        void showOrHidePlaneDiscovery(boolean isVisible);

        Session getSession();

        ArSceneView getArSceneView();

        Scene getScene();

        Camera getCamera();

        TransformationSystem getTransformationSystem();

        Size getScreenSize();
    }

    public void onStop() {
        clearAll();
    }

    /**
     * The constructor only builds the helpers; the session is configured later, from onResume.
     */
    public ArInteractor(ArInteractorCallback callback) {
        this.mCallback = callback;
        mModelCreator = new ArModelCreator(true);
        mPointsStore = new ArPointsStore();
        m3dWorkHelper = new Ar3dWorkHelper();
    }

    public boolean isPlaneDetected() {
        return mCurrentPlane != null;
    }

    void onResume() {
        // In scanning mode no aim node is placed and the infinity fallback is skipped. Screen
        // center example: a 1080x2340 screen gives (540, 1170).
        isScanningModeEnabled = CommonSingleton.getInstance().getServerSetting().isMeasurementsModeAsScanning();
        isAimEnabled = true;
        Size screenSize = mCallback.getScreenSize();
        screenCenter = new Pair<>(screenSize.getWidth() / 2, screenSize.getHeight() / 2);
        setPlaneFindingModeEnabled(true);
        isPlaneVisualizerDisabled = false;
        lastInterfaceCommand = LastInterfaceCommand.ENABLED;
    }

    public void setFlagIsPlaneTextureUpdated(boolean isPlaneTextureUpdated) {
        this.isPlaneTextureUpdated = isPlaneTextureUpdated;
    }

    /**
     * @brief Touch from the interface.
     */
    public void onPhotoButtonClicked() {
        // With an even, non-zero point count every line is complete, so the aim is removed before
        // the photo; the plane grid is hidden either way.
        removeAimIfNowSingleLineMode();
        isPlaneVisualizerDisabled = true;
    }

    private void removeAimIfNowSingleLineMode() {
        // Example: 2 or 4 points remove the aim; 0, 1 or 3 keep it, because an odd count means a
        // line still needs its end point.
        if (mPointsStore.size() > 0 && mPointsStore.size() % 2 == 0) removeAim();
    }

    public void onSnapshotTaken() {
        // Re-enables the aim and plane grid only if the interface was not hidden by
        // canShowInterface(false).
        if (lastInterfaceCommand == LastInterfaceCommand.UNCHECKED || lastInterfaceCommand == LastInterfaceCommand.ENABLED) {
            isPlaneVisualizerDisabled = false;
            isAimEnabled = true;
        }
    }

    public void canShowInterface(boolean canShowInterface) {
        lastInterfaceCommand = canShowInterface ? LastInterfaceCommand.ENABLED : LastInterfaceCommand.DISABLED;
        // The session is configured with plane finding on in both cases; the flag only reaches the
        // default plane texture setting.
        setPlaneFindingModeEnabled(canShowInterface);
        isPlaneVisualizerDisabled = !canShowInterface;
        isAimEnabled = canShowInterface;
        removeAimIfNowSingleLineMode();
    }

    public ArInteractorCallback getInteractorCallback() {
        return mCallback;
    }

    public ArPointsStore getPointsStore() {
        return mPointsStore;
    }

    void onFocusLongClick() {
        // Drops the aim and hides the plane grid, so the next focus click restores the aim instead
        // of adding a point.
        removeAim();
        isPlaneVisualizerDisabled = true;
    }

    /**
     * @brief Touch from the interface.
     */
    void onFocusButtonClicked() {
        // The first click after the aim was removed only restores it; later clicks add a point at
        // the aim.
        if (isAimEnabled) addPoint();
        else enableAim();
        isPlaneVisualizerDisabled = false;
    }

    void enableAim() {
        if (!isAimEnabled) {
            isAimEnabled = true;
        }
    }

    /**
     * Selects the rendering path: false draws points and lines as a 2D overlay through the
     * callback, true hands them to Ar3dWorkHelper. This class never changes it.
     */
    boolean is3dEnabled = false;
    int iteration = 0;
    /**
     * @brief To process every frame.
     */
    void onSceneUpdated(FrameTime frameTime) {
        // frameTime is never read, which is why removeAim can call this method with null.
        if ((mCallback == null) || (mCallback.getCamera() == null))
            return;

        PlaneRenderer planeRenderer = mCallback.getArSceneView().getPlaneRenderer();
        // The renderer is toggled only when its state differs from the flag, so each frame makes
        // at most one setEnabled call.
        if (planeRenderer.isEnabled() && isPlaneVisualizerDisabled) {
            planeRenderer.setEnabled(false);
        } else if (!planeRenderer.isEnabled() && !isPlaneVisualizerDisabled) {
            planeRenderer.setEnabled(true);
        }

        // Plane discovery is hidden at the start of each frame; showAimNodeCurrentFrame shows it
        // again when no usable plane hit exists.
        mCallback.showOrHidePlaneDiscovery(false);
        // The texture update repeats on every frame until isPlaneTextureUpdated becomes true
        // through the public field or setFlagIsPlaneTextureUpdated.
        if (!isPlaneTextureUpdated) {
            mModelCreator.updatePlaneTexture(mCallback);
        }
        // The aim is refreshed before the anchor check so it follows the camera even before the
        // first point is placed.
        showAimNodeCurrentFrame();
        if (mCurrentPlaneAnchor == null)
            return;

        Camera camera = mCallback.getCamera();
        // More than 20 points resets the overlay, anchors, aim and plane grid; the 21st point
        // triggers this on the next frame.
        if (mPointsStore.size() > 20) {
            mCallback.clearAll();
            clearAll();
            onFocusLongClick();
        } else if (mPointsStore.size() > 0) {
            if (is3dEnabled) {
                m3dWorkHelper.update3dObjects(camera,this);
            } else {
                // Points are drawn first, then finished lines, then the open aim line.
                updateEach_Point_OnTheScreen(camera);
                updateEach_Line_OnTheScreen(camera);
                updateAimLinePosition(camera);
            }
        }
    }

    private void updateAimLinePosition(Camera camera) {
        AnchorNode point = mPointsStore.getLastPoint();
        AnchorNode aimAnchorNode = mAimAnchorNode;
        if (mCallback == null)
            return;

        float distanceInMeters = 0f;
        // A null triangle hides the aim line when there is no open line (even count), no aim, or
        // no hit this frame. For example, with 3 points it runs from point 3 to the aim.
        if (point == null || aimAnchorNode == null || !isAimEnabled || isAimHiddenNow || (mPointsStore.size()) % 2 == 0) {
            mCallback.updateAimLine(null, distanceInMeters);
            return;
        }

        if (mAimAnchorNode != null) {
            distanceInMeters = Vector3.subtract(point.getWorldPosition(), aimAnchorNode.getWorldPosition()).length();
        }
        // The triangle that ArPointsStore recorded for the last point is what goes to the
        // callback, with a substitute position when that point is off screen.
        Triangle trianglePointsScreen = mPointsStore.getAnchorTriangle(point.getName());
        Vector3 vector3PointA = camera.worldToScreenPoint(point.getWorldPosition());

        boolean pointEnteredInCamera = ArMathCalculations.isPointEnteredInCamera(vector3PointA, mCallback);
        // For an off-screen point, the substitute comes from positions interpolated between the
        // point and the aim. They are rebuilt on every frame, roughly a thousand per call.
        if (!pointEnteredInCamera && trianglePointsScreen != null) {
            Vector3 vector3Position = getPositionInScreen(vector3PointA, makeScreenVectorsForLine(point.getWorldPosition(), aimAnchorNode.getWorldPosition()), "aim_line", false);
            trianglePointsScreen.updateScreenPosition(screenCenter, vector3Position);
        }
        mCallback.updateAimLine(trianglePointsScreen, distanceInMeters);
    }

    private void updateEach_Point_OnTheScreen(Camera camera) {
        for (AnchorNode point : mPointsStore.getPoints()) {
            Triangle trianglePoint = mPointsStore.getAnchorTriangle(point.getName());
            Vector3 vector3PointA = camera.worldToScreenPoint(point.getWorldPosition());
            if (trianglePoint != null) {
                trianglePoint.updateScreenPosition(screenCenter, vector3PointA);
                int pointColor = passiveColor;
                // The last point gets the active color only while it opens an unfinished line and
                // the aim is on. For example, with 3 points and the aim enabled, point 3 is
                // highlighted.
                if (mPointsStore.getLastPoint().getName().equals(point.getName()) && isAimEnabled && mPointsStore.size() % 2 != 0) {
                    pointColor = activeColor;
                }
                mCallback.updatePoint(point.getName(), trianglePoint.getPointB(), pointColor);
            }
        }
    }

    private void updateEach_Line_OnTheScreen(Camera camera) {
        if (mPointsStore.size() < 2)
            return;

        // Only complete pairs are drawn; a trailing odd point has no line yet.
        ArrayList<Pair<AnchorNode, AnchorNode>> pairsOfPoints = makePairsOfPoints(mPointsStore.getPoints());
        for (Pair<AnchorNode, AnchorNode> pair : pairsOfPoints) {
            AnchorNode pointPrevious = pair.first;
            AnchorNode pointCurrent = pair.second;
            Vector3 vector3LineLast = camera.worldToScreenPoint(pointPrevious.getWorldPosition());
            Vector3 vector3LineStart = camera.worldToScreenPoint(pointCurrent.getWorldPosition());
            float distanceMeters = ArMathCalculations.getDistanceBetweenVectors(pointCurrent.getWorldPosition(), pointPrevious.getWorldPosition());
            ArrayList<Vector3> screenVectors = mLineVectors.get(pointCurrent.getName());
            // Off-screen endpoints are replaced from this line's stored interpolation. The
            // previous point uses findFirstEntry with its projected position, and the current
            // point uses findLastEntry (isEndOfLine true).
            if (!ArMathCalculations.isPointEnteredInCamera(vector3LineLast, mCallback)) {
                vector3LineLast = getPositionInScreen(vector3LineLast, screenVectors, "pointPrevious " + pointPrevious.getName(), false);
            }
            if (!ArMathCalculations.isPointEnteredInCamera(vector3LineStart, mCallback)) {
                vector3LineStart = getPositionInScreen(vector3LineStart, screenVectors, "pointCurrent " + pointCurrent.getName(), true);
            }
            if (mCallback == null)
                continue;
            // The triangle runs from the current point to the previous one. The line is keyed by
            // the current point's name, the same key as in mLineVectors.
            Triangle triangle = new Triangle(vector3LineStart.x, vector3LineStart.y, vector3LineLast.x, vector3LineLast.y);
            mCallback.updateLine(pointCurrent.getName(), triangle, distanceMeters);

        }
    }

    private ArrayList<Pair<AnchorNode, AnchorNode>> makePairsOfPoints(ArrayList<AnchorNode> mPoints) {
        ArrayList<Pair<AnchorNode, AnchorNode>> pairs = new ArrayList<>();
        if (mPoints.size() < 2)
            return pairs;
        // Steps by two so pairs never overlap: 5 points give (0,1) and (2,3), leaving index 4
        // unpaired.
        for (int i = 0; i < mPoints.size(); i = i + 2) {
            if (i + 1 < mPoints.size()) {
                Pair<AnchorNode, AnchorNode> pair = new Pair<>(mPoints.get(i), mPoints.get(i + 1));
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /**
     * @brief Getting the screen point closest to an object.
     */
    private Vector3 getPositionInScreen(Vector3 targetPoint, ArrayList<Vector3> allVectors, String logMessage, boolean isEndOfLine) {
        // Without stored vectors, for example right after a reset, the raw projected point is
        // returned unchanged.
        if (allVectors == null || allVectors.size() == 0) {
            return targetPoint;
        }
        if (mCallback == null || mCallback.getCamera() == null) return targetPoint;
        // The helpers get a copy rather than the list held in mLineVectors.
        ArrayList<Vector3> allVectorsCopy = new ArrayList<>(allVectors);
        if (isEndOfLine) {
            // findLastEntry receives the middle index, 0 and the size; for a list of 1001 entries
            // that is 500, 0 and 1001.
            return ArMathCalculations.findLastEntry(allVectorsCopy, (allVectorsCopy.size() / 2), 0, allVectorsCopy.size(), logMessage, mCallback);
        } else {
            return ArMathCalculations.findFirstEntry(targetPoint, allVectorsCopy, logMessage, mCallback);
        }
    }

    private void setPlaneFindingModeEnabled(boolean isEnabled) {
        if (mCallback == null) return;

        // Without a session, the method re-posts itself on the current thread's Looper every 200
        // ms. Once the counter reaches 10, further attempts stop silently.
        if (mCallback.getSession() == null) {
            attemptFindingMode.set(attemptFindingMode.intValue()+1);
            if (attemptFindingMode.get() >= 10) return;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setPlaneFindingModeEnabled(isEnabled);
                }
            }, 200);
            return;
        }
        // The session is always configured with plane finding on; isEnabled only affects the
        // default plane texture.
        changeSessionMode(true);
        setDefaultPlaneTexture(isEnabled);
    }

    private void setDefaultPlaneTexture(boolean isEnabled) {
        mModelCreator.setDefaultPlaneTexture(isEnabled);
    }

    private void changeSessionMode(boolean enable) {
        if (mCallback == null) return;

        Session session = mCallback.getSession();
        if (session != null) {
            // The config is read from the session, changed and written back with configure. Light
            // estimation is off and focus is auto, and LATEST_CAMERA_IMAGE keeps update from
            // blocking while it waits for a new camera frame.
            Config config = session.getConfig();
            config.setPlaneFindingMode(enable ? Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL : Config.PlaneFindingMode.DISABLED);
            config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
            config.setFocusMode(Config.FocusMode.AUTO);
            config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
            session.configure(config);
        }
    }

    private Pose findInterceptionWithSomething() {
        Pose pose = findInterceptionWithPlaneInFrontOfAim();
        // A plane under the crosshair wins; the infinity hit test is only a fallback outside
        // scanning mode.
        if (pose == null && !isScanningModeEnabled) {
            pose = findInterceptionWithInfinityModel();
        }
        return pose;
    }

    /**
     * @brief Finding the aim point along the camera direction -- in case of "planes absence".
     * @return Pose
     */
    private Pose findInterceptionWithInfinityModel() {
        // Needs mCurrentPlaneAnchor, so this fallback yields null until the first point exists.
        if ((mCallback == null) || (mCallback.getCamera() == null) || (mCallback.getScene() == null) || (mCurrentPlaneAnchor == null)) return null;

        // The infinity node exists only for this hit test and is removed right after, so it does
        // not stay in the scene between frames.
        removeAimNode();
        addInfinityNode();
        Camera camera = mCallback.getCamera();
        // A ray along the camera's forward direction hits the scene; the hit point gives the
        // position and the hit distance sets the aim scale.
        Ray ray = new Ray(camera.getWorldPosition(), camera.getForward());
        Vector3 point;
        HitTestResult h = mCallback.getScene().hitTest(ray);
        point = h.getPoint();
        setCurrentAimScaleFactor(h.getDistance());
        removeInfinityNode();
        float[] vector = {point.x, point.y, point.z};
        // The rotation is taken from the plane anchor so the aim keeps the plane's orientation.
        float[] quaternion = mCurrentPlaneAnchor.getPose().getRotationQuaternion();
        return new Pose(vector, quaternion);
    }

    /**
     * @brief Finding the point on a plane under the aim (screen center).
     * See crosshair.
     * Coordinates of the point of touching the plane.
     */
    private Pose findInterceptionWithPlaneInFrontOfAim() {
        if (mCallback == null) return null;

        List<HitResult> hitTest = mCallback.getArSceneView().getArFrame().hitTest(screenCenter.first, screenCenter.second);
        Pose interceptionWithPlane = null;
        if (hitTest != null && hitTest.size() > 0) {
            // Every plane hit updates the scale and the candidate pose. The loop stops at the
            // first hit inside the current plane's extents; otherwise that plane becomes current
            // and the search goes on, so with no match the last plane hit is returned.
            for (HitResult hit : hitTest) {
                Trackable trackable = hit.getTrackable();
                if (trackable instanceof Plane) {

                    setCurrentAimScaleFactor(hit.getDistance());
                    interceptionWithPlane = hit.getHitPose();
                    if (mCurrentPlane != null && mCurrentPlane.isPoseInExtents(interceptionWithPlane)) {
                        break;
                    } else {
                        mCurrentPlane = (Plane) trackable;
                    }
                }
            }
        }
        return interceptionWithPlane;
    }

    /**
     * @brief Removal
     * This is process:: Clear all.
     */
    void clearAll() {
        // Clears points, line vectors and the 3D helper collections, then the aim, plane and focus
        // button. The scale reset uses distance 1, giving 0.4 + 0.6 = 1.0.
        disableLinesAndPoints();
        removeAimNode();
        if (mCurrentPlaneAnchor != null) {
            mCurrentPlaneAnchor.detach();
            mCurrentPlaneAnchor = null;
        }
        removeInfinityNode();
        mCurrentPlane = null;
        if (mCallback != null) mCallback.setFocusButtonState(false);
        setCurrentAimScaleFactor(1f);
    }

    void disableLinesAndPoints() {
        mCurrentPlaneAnchor = null;
        removeInfinityNode();
        removeAllPoints();
        mLineVectors.clear();
        // New empty collections replace the helper's lines and labels.
        m3dWorkHelper.linesBetweenPoints = new HashMap<>();
        m3dWorkHelper.mTextLabels = new ArrayList<>();
    }

    private void setCurrentAimScaleFactor(float distance) {
        // The raw distance is kept separately from the scale computed from it.
        mDistanceMetersFromCameraToAim = distance;
        mCurrentAimScaleFactor = distance;
        float maxFactor = 0.6F;
        float minFactor = 0.4F;
        // Linear in distance: 0 m gives 0.4, 0.5 m gives 0.7 and 2 m gives 1.6, with no upper
        // bound.
        mCurrentAimScaleFactor = minFactor + maxFactor*distance;
    }

    private float getCurrentAimScaleFactor() {
        return mCurrentAimScaleFactor;
    }

    private void removeAllPoints() {
        mPointsStore.removeAllPoints();
    }

    /**
     * @brief Removal
     * This is process:: Clear the aiming point
     */
    private void removeAim() {
        // Besides detaching the aim, this drops the current plane so the next hit test picks one
        // again. It also runs one scene update at once so the overlay shows the change.
        removeAimNode();
        isAimEnabled = false;
        mCurrentPlane = null;
        if (mCallback != null) mCallback.setFocusButtonState(false);
        onSceneUpdated(null);
    }

    private void removeAimNode() {
        try {
            // Only the anchor is detached; the node stays in the scene and gets a new anchor from
            // enableAimPosition. Errors from detaching are printed and ignored.
            if (mAimAnchorNode != null && mAimAnchorNode.getAnchor() != null) {
                mAimAnchorNode.getAnchor().detach();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeInfinityNode() {
        if (mInfinityAnchorNode != null) {
            // Clearing the parent removes the node from the scene.
            mInfinityAnchorNode.setParent(null);
            mInfinityAnchorNode = null;
        }
    }

    private void addInfinityNode() {
        if ((mCallback == null) || (mCallback.getScene() == null)) return;

        // Returns early only when both the node and the plane anchor exist. The pose read below
        // needs a plane anchor, which findInterceptionWithInfinityModel checks before calling.
        if ((mInfinityAnchorNode != null) && (mCurrentPlaneAnchor != null))
            return;

        Pose pose = mCurrentPlaneAnchor.getPose();
        Vector3 position = new Vector3(pose.tx(), pose.ty(), pose.tz());
        Quaternion quaternion = ArMathCalculations.quaternionFromArray(pose.getRotationQuaternion());
        if ((mModelCreator == null) || (mModelCreator.getInfinityModel() == null)) return;
        Node infinity = new Node();
        infinity.setParent(mCallback.getScene());
        infinity.setRenderable(mModelCreator.getInfinityModel());
        infinity.setLight(null);
        infinity.setName(NODE_NAME_INFINITY);
        infinity.setWorldPosition(position.scaled(1f));
        infinity.setWorldRotation(quaternion);
        mInfinityAnchorNode = infinity;
    }

    /**
     * @brief Display and update every frame.
     */
    private void showAimNodeCurrentFrame() {
        // The previous aim anchor is detached first, so any early return below leaves no aim
        // anchored this frame.
        removeAimNode();
        if (!isAimEnabled)
            return;
        Pose pose = findInterceptionWithSomething();
        // A pose exactly at the origin is treated the same as no hit.
        if (pose == null || (pose.tx() == 0 && pose.ty() == 0 && pose.tz() == 0)) {
            isAimHiddenNow = true;
            removeAimNode();
            mCallback.showOrHidePlaneDiscovery(true);
            // Scanning mode drops the plane on a miss so a new one is chosen on the next hit.
            if (isScanningModeEnabled) mCurrentPlane = null;
            return;
        }
        isAimHiddenNow = false;
        Anchor anchor = makeAimAnchorByPosition(pose);

        boolean pointEnteredInCamera = ArMathCalculations.isPointEnteredInCamera(pose, mCallback);
        // An anchor that is off screen is detached at once rather than kept.
        if (anchor == null || !pointEnteredInCamera) {
            if (anchor != null) anchor.detach();
            mCallback.showOrHidePlaneDiscovery(true);
            return;
        }
        // In scanning mode the hit is only checked; the anchor is released and no aim is shown.
        if (isScanningModeEnabled) {
            anchor.detach();
            return;
        }
        enableAimPosition(anchor);
    }

    /**
     * @brief AR system customization
     * Prepare the element and parse the calculated location. No visual elements.
     * See abstract Node and Anchor and Pose
     */
    public CustomPlaneWrapper getCustomPlane() {
        // Reflects mCurrentPlane, which removeAim and clearAll reset and the hit tests replace.
        return ArMathCalculations.getCustomPlaneFromArPlane(mCurrentPlane, mCallback);
    }

    /**
     * @brief AR system customization
     * Return Anchor -- dependent on Pose, or null.
     * No visual elements.
     */
    private Anchor makeAimAnchorByPosition(Pose pose) {
        Anchor anchor = null;
        if ((mCallback != null) && (mCallback.getSession() != null)) {
            try {
                // createAnchor throws NotTrackingException when ARCore is not tracking; the error
                // is printed and null is returned.
                anchor = mCallback.getSession().createAnchor(pose);
            } catch (NotTrackingException e) {
                e.printStackTrace();
            }
        }
        return anchor;
    }

    /**
     * @brief AR system customization
     * Place the aim at the given Anchor.
     * Bind the visual elements.
     */
    private void enableAimPosition(Anchor anchor) {
        if (mCallback == null) return;
        if (anchor == null) return;
        if ((mModelCreator == null) || (mModelCreator.getAimView() == null)) return;
        // The first call builds the aim node and its child view with no scale or rotation; later
        // calls keep the node and only swap the anchor.
        if (mAimAnchorNode == null) {
            AnchorNode anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(mCallback.getScene());
            Node aim = new Node();
            aim.setParent(anchorNode);
            aim.setRenderable(mModelCreator.getAimView());
            mAimAnchorNode = anchorNode;
        } else {

            // The previous anchor is detached before the new one is attached, so only one aim
            // anchor is live.
            Anchor anchorOld = mAimAnchorNode.getAnchor();
            if (anchorOld != null) {
                anchorOld.detach();
            }

            Vector3 baseScale = new Vector3(1f, 1f, 1f);
            // Scale example: with the aim 1 m away the factor is 1.0, so the node keeps unit
            // scale.
            Vector3 scaledByDistance = baseScale.scaled(getCurrentAimScaleFactor());
            mAimAnchorNode.setWorldScale(scaledByDistance);

            List<Node> children = mAimAnchorNode.getChildren();
            if (children != null) {
                for (Node child : children) {
                    // Each child gets a fixed 90-degree rotation about the X axis on every frame;
                    // it is set, not added, so it does not accumulate.
                    Vector3 axis = new Vector3(1f, 0f, 0f);
                    float angle = 90f;
                    Quaternion quaternion = Quaternion.axisAngle(axis, angle);
                    child.setLocalRotation(quaternion);
                }
            }
            mAimAnchorNode.setAnchor(anchor);
        }
    }

    private void addPoint() {
        if ((mModelCreator == null) || (mModelCreator.getPointModel() == null)) return;
        if ((mCallback == null) || (mCallback.getSession() == null) || (mCallback.getScene() == null) || (mCallback.getTransformationSystem() == null)) return;
        // The aim anchor is released first; the new point takes its place.
        removeAimNode();
        // Same search as for the aim: a plane under the crosshair, else the infinity fallback
        // outside scanning mode.
        Pose pose = findInterceptionWithSomething();
        if (pose == null)
            return;
        try {
            // The plane anchor is what lets onSceneUpdated draw lines and the infinity node find
            // its pose. If mCurrentPlane is null or the pose cannot be anchored, the exception is
            // logged and no point is added.
            mCurrentPlaneAnchor = mCurrentPlane.createAnchor(pose);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage()==null?"mCurrentPlane createAnchor error":e.getMessage());
            e.printStackTrace();
            return;
        }
        Session session = mCallback.getSession();
        Anchor anchor = null;
        try {
            // A second, session-level anchor holds the point's node; if tracking is lost here, no
            // point is added, though the plane anchor was already replaced.
            anchor = session.createAnchor(pose);
        } catch (NotTrackingException e) {
            e.printStackTrace();
        }
        if (anchor == null) return;
        AnchorNode anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(mCallback.getScene());
        Node aim = new Node();
        aim.setParent(anchorNode);
        if (is3dEnabled) {
            aim.setRenderable(mModelCreator.getPointModel());
            mPointsStore.add(anchorNode, mCallback.getCamera(), screenCenter);
            m3dWorkHelper.addLineBetweenPoints(this, mModelCreator);
        } else {
            // The 2D marker view is built asynchronously; the point enters the store only when the
            // build completes, so size-based logic may see it after this method returns.
            ViewRenderable.builder()
                    .setView(LvgApplication.getContext(), R.layout.view_ar_transparent_point)
                    .build()
                    .thenAccept(renderable -> {
                        renderable.setShadowCaster(false);
                        renderable.setShadowReceiver(false);
                        // DpToMetersViewSizer(2000) maps 2000 dp of the view to one meter, so the
                        // marker stays small in the scene.
                        renderable.setSizer(new DpToMetersViewSizer(2000));
                        renderable.setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER);
                        renderable.setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER);
                        aim.setRenderable(renderable);
                        // Once the point is stored, the new line's vectors are computed, and a
                        // completed pair removes the aim.
                        mPointsStore.add(anchorNode, mCallback.getCamera(), screenCenter);
                        fillScreenVectorsForLastPoint();
                        removeAimIfNowSingleLineMode();
                    });
        }
    }

    private void fillScreenVectorsForLastPoint() {
        // With fewer than two points there is no segment to sample.
        if (mPointsStore.size() < 2) return;
        int positionCoordinatesNew = mPointsStore.size() - 1;
        Vector3 coordinatesNew = mPointsStore.getPoints().get(positionCoordinatesNew).getWorldPosition();
        Vector3 coordinatesLast = mPointsStore.getPoints().get(positionCoordinatesNew - 1).getWorldPosition();
        ArrayList<Vector3> coordinatesScreen = makeScreenVectorsForLine(coordinatesLast, coordinatesNew);
        // Stored under the newest point's name; for the line of points 0 and 1 the key is point
        // 1's name, which is what updateEach_Line_OnTheScreen looks up.
        mLineVectors.put(mPointsStore.getPoints().get(positionCoordinatesNew).getName(), coordinatesScreen);
    }

    /**
     * The list holds world positions, not screen ones: the start, roughly a thousand points lerped
     * in steps of 0.001, then the end. A 1 m line gives samples about 1 mm apart.
     */
    private ArrayList<Vector3> makeScreenVectorsForLine(Vector3 pointLast, Vector3 pointCurrent) {
        ArrayList<Vector3> coordinatesScreen = new ArrayList<>();
        coordinatesScreen.add(pointLast);
        for (float elementTrace = 0.001f; elementTrace < 1; elementTrace = elementTrace + 0.001f) {
            Vector3 element = Vector3.lerp(pointLast, pointCurrent, elementTrace);
            coordinatesScreen.add(element);
        }
        coordinatesScreen.add(pointCurrent);
        return coordinatesScreen;
    }
}
