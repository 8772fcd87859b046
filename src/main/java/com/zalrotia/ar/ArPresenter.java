/*
 * Mediates between an AR measuring screen, reached through ArPresenterCallback, and an
 * ArInteractor that it creates on demand and drops on stop. Measurement results from the
 * interactor come back through the callback methods and are turned into screen offsets, rotation
 * angles and metric or imperial labels; most are forwarded only while the screen's activity is
 * resumed. Recording goes through a UIDisplay chosen by setOnlineMode: a WebRTC stream when
 * online, a DisplayRecord when offline. Until setOnlineMode sets it, recording, snapshot saving
 * and stream events are skipped. Lifecycle annotations tie ARCore availability checks, interactor
 * resume and stop, and deletion of prepared uploads to the activity's lifecycle.
 */
package com.zalrotia.ar;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.helpers.ArFiles;
import com.zalrotia.ar.helpers.Triangle;
import com.zalrotia.old_streaming_library.helpers.online.stream.DisplayRecord;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.UIDisplay;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.helpers.online.stream.WebRTCDisplayStream;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk2.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArPresenter implements LifecycleObserver, ArInteractor.ArInteractorCallback, ArFiles.ArFilesCallback {
    private static final String TAG = ArPresenter.class.getSimpleName() + "Debug";
    /**
     * Request code for the screen-capture permission intent; permissionRequestResult ignores
     * results that carry any other code.
     */
    public static final int REQUEST_CODE_STREAM = 1025;

    /**
     * Chosen by setOnlineMode: true selects the WebRTC stream display, false selects the offline
     * DisplayRecord.
     */
    private boolean isOnlineModeEnabled;
    /**
     * Null until setOnlineMode runs; stream methods check it before use.
     */
    private UIDisplay uiDisplay;
    /**
     * Set when capture permission is granted; cleared by a second start/stop click, a critical
     * battery, or onStop.
     */
    private boolean isRecordingActive;
    /**
     * Read only by onBackButtonClicked, to decide whether to post a claim-detail refresh.
     */
    private boolean isVideoWasTaken; // set once a recording has been started

    /**
     * Set to null by clear(); most uses are null-checked, so later calls quietly do nothing.
     */
    private ArPresenterCallback mCallback;
    /**
     * Built by getInteractor and set to null in onStop, so the first access after a stop builds a
     * fresh interactor.
     */
    private ArInteractor mInteractor;

    /**
     * Read from CommonSingleton on first label formatting and cached for this presenter's
     * lifetime, so a later settings change is not seen.
     */
    private AtomicBoolean isMetricEnabled;

    public ArPresenter(ArPresenterCallback callback) {
        mCallback = callback;
    }

    public void onPhotoButtonClicked() {
        getInteractor().onPhotoButtonClicked();
    }


    /**
     * Hides the overlay while a finger is down and shows it again on lift; moves, cancels and
     * other actions leave it unchanged.
     */
    public void onScreenTouchAction(int action) {
        switch (action){
            case MotionEvent.ACTION_DOWN:
                canShowInterface(false);
                break;
            case MotionEvent.ACTION_UP:
                canShowInterface(true);
                break;
        }
    }

    /**
     * The interactor is told even when the screen callback has already been cleared.
     */
    private void canShowInterface(boolean canShow){
        if(mCallback != null) {
            mCallback.canShowInterface(canShow);
        }
        getInteractor().canShowInterface(canShow);
    }

    /**
     * Replaces the display object on every call, so any state held by the previous UIDisplay is
     * dropped.
     */
    public void setOnlineMode(boolean isOnlineModeEnabled, AppCompatActivity activity) {
        Log.d(TAG, "new mode for ArPresenter = " + (isOnlineModeEnabled ? "ONLINE" : "OFFLINE"));
        uiDisplay = isOnlineModeEnabled ? new WebRTCDisplayStream(activity) : new DisplayRecord(activity);
        this.isOnlineModeEnabled = isOnlineModeEnabled;
    }

    public boolean isOnlineModeEnabled() { return this.isOnlineModeEnabled; }

    /**
     * Works as a toggle. While recording, it stops the stream. Otherwise it clears the scene and
     * requests screen-capture permission, whose answer arrives in permissionRequestResult. On
     * Android O and later, a foreground ScreenCaptureService is started first on both paths.
     */
    public void onStartRecordButtonClicked(AppCompatActivity activity, boolean isRestoreOfflineStream) {
        if (activity != null && uiDisplay != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(new Intent(activity, ScreenCaptureService.class));
            }

            // isRestoreOfflineStream is true only when resumeScreenRecorder's dialog restarts a
            // saved offline recording; the flag is passed to the demonstration manager.
            uiDisplay.getDemonstrationManager().setIgnoreReset(isRestoreOfflineStream);

            if (isRecordingActive) {
                if (!isOnlineModeEnabled) // offline mode and manual stop stream button
                    CommonSingleton.getInstance().setManualStoppedRecord(true);

                // Clearing the flag first sends onToggleStreamEvent down its not-recording branch:
                // it plays sound 3 and sets isVideoWasTaken.
                isRecordingActive = false;
                onToggleStreamEvent(new EventToggleStream());
            } else {
                // clearAll also forwards only while the activity is resumed.
                if (mCallback != null)
                    clearAll();

                onCancelAllButtonClicked();

                // permissionRequestResult handles the answer when it is given REQUEST_CODE_STREAM.
                activity.startActivityForResult(uiDisplay.sendIntent(), REQUEST_CODE_STREAM);
            }
        }
    }

    /**
     * If granted, marks recording active, hands the capture data to the display and toggles the
     * stream, which plays sound 2 because the flag is already true. If refused, shows a toast, but
     * only while the callback is set.
     */
    public void permissionRequestResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_STREAM != requestCode) {
            return;
        }
        if (AppCompatActivity.RESULT_OK == resultCode) {
            isRecordingActive = true;
            uiDisplay.setIntentResult(resultCode, data);
            onToggleStreamEvent(new EventToggleStream());
        } else {
            if (mCallback != null)
                Toast.makeText(mCallback.getActivity(), LvgApplication.toString(R.string.no_permissions_available), Toast.LENGTH_SHORT).show();
        }
    }


    public void onHeartBeatEvent(EventHeartbeat event) {
        if(uiDisplay!=null)
            uiDisplay.processHeartBeat(event);
    }


    public void onProcessStopEvent(EventStopStream event) {
        if(uiDisplay!=null)
            uiDisplay.processStopStream(event);
    }

    /**
     * The sound and isVideoWasTaken depend on isRecordingActive as the caller left it. A grant
     * sets it true first, giving sound 2. A stop clears it first, giving sound 3 and recording
     * that a video exists.
     */
    public void onToggleStreamEvent(EventToggleStream event) {
        if (uiDisplay != null) {
            if (isRecordingActive) {
                NativeSoundHandler.playSound(2);
            } else {
                NativeSoundHandler.playSound(3);
                isVideoWasTaken = true;
            }
            uiDisplay.toggleStream(event);
        }
    }

    /**
     * The state value is never inspected. Any call-state change either ends an active WebRTC call
     * or, during offline recording, flags a manual stop.
     */
    public void onProcessPhoneCallStateEvent(int state){
        if(WebRTCBaseCall.getInstance().isCallActive()) // Stop the active call on a phone call state change
            WebRTCBaseCall.getInstance().stopCall();
        else if(isRecordingActive && !isOnlineModeEnabled)
            CommonSingleton.getInstance().setManualStoppedRecord(true);
    }


    /**
     * While recording, stops the display without the flag and plays sound 3. Otherwise, if a video
     * was taken with the WebRTC display, posts a claim-detail refresh. Camera settings are cleared
     * in every case. isRecordingActive is not reset here.
     */
    public void onBackButtonClicked() {
        if (isRecordingActive && uiDisplay != null) {
            uiDisplay.stop(false);
            if(uiDisplay != null && uiDisplay instanceof WebRTCDisplayStream) {
                ((WebRTCDisplayStream) uiDisplay).onBackButtonPressed();
            }

            NativeSoundHandler.playSound(3);
        } else if(isVideoWasTaken) { // Refresh the claim detail screen.
            if(uiDisplay != null && uiDisplay instanceof WebRTCDisplayStream) {
                EventRefreshClaimDetail.post();
            }
        }
        LvgApplication.clearCameraSettings();
    }


    /**
     * Only a critical battery changes state here: recording is marked inactive and a toggle event
     * is posted, so the stream stops through the event path.
     */
    public void onBatteryEvent(BatteryEvent event) {
        if (event != null && mCallback != null) {
            BatteryChargerManager.isLow();

            if (BatteryChargerManager.isCritical() && this.isRecordingActive) {
                isRecordingActive = false;
                EventToggleStream.postToggleStream();
            }
        }
    }

    public void checkIsRecordingActive() {
        if (uiDisplay != null) {
            if (uiDisplay instanceof WebRTCDisplayStream) {
            }
        }
    }

    public boolean isRecordingActive(){
        return isRecordingActive;
    }

    public boolean isPlaneDetected() {
        return mInteractor.isPlaneDetected();
    }

    /**
     * Returns the screen's activity only while it is RESUMED; the forwarding methods below drop
     * updates whenever this is null.
     */
    @Nullable
    private AppCompatActivity getActivity() {
        if (mCallback == null) {
            return null;
        }
        if (mCallback.getActivity().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return null;
        }
        return mCallback.getActivity();
    }


    /**
     * Detaches the screen; later callback-driven updates do nothing.
     */
    public void clear() {
        mCallback = null;
    }

    /**
     * Creates the interactor up front instead of at its first use.
     */
    protected void onCreate() {
        getInteractor();
    }


    /**
     * Creates the interactor with this presenter as its callback and 3D turned off.
     */
    private ArInteractor getInteractor() {
        if (mInteractor == null) {
            mInteractor = new ArInteractor(this);
            mInteractor.is3dEnabled = false;
        }
        return mInteractor;
    }

    /**
     * Deletes every UploadFiles record still in the preparing list when the activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        if (UploadFiles.getPreparingUploadFiles().size() > 0) {
            for (UploadFiles uploadFiles : UploadFiles.getPreparingUploadFiles()) {
                uploadFiles.delete();
            }
        }
    }

    /**
     * Polls ARCore availability every 200 ms while the answer is transient. It then either resumes
     * the interactor and screen recorder, or asks the screen to close. Closing is chosen when
     * ARCore is unsupported, the device is below Android N, or no screen size is available, for
     * example when the activity is not resumed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        boolean isSdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        ArCoreApk.Availability availability = ArCoreApk.getInstance()
                .checkAvailability(LvgApplication.getContext());
        if (availability.isTransient()) {
            // Continue to query availability at 5Hz while compatibility is checked in the background.
            new Handler().postDelayed(() -> onResume(), 200);
            return;
        }
        // unsupported or unknown
        boolean needInstall = !(availability.isSupported() && isSdkSupported);
        if (!needInstall) {
            if (mCallback != null && getScreenSize() != null) {
                getInteractor().clearAll();
                getInteractor().onResume();
                resumeScreenRecorder();
            } else if (mCallback != null) {
                mCallback.needToDestroyActivity();
            }
        } else if (mCallback != null) {
            mCallback.needToDestroyActivity();
        }
    }

    /**
     * Acts only for an offline DisplayRecord that asks for a state check, and resets that request
     * so the check runs once. If the selected claim still has a valid offline demonstration, the
     * user is asked whether to resume. OK restarts recording in restore mode; Cancel resets the
     * stream button, discards the saved demonstration and clears the recording flag.
     */
    private void resumeScreenRecorder() {
        if (uiDisplay instanceof DisplayRecord && ((DisplayRecord) uiDisplay).isNeedCheckState() &&
                mCallback != null && mCallback.getActivity() != null) {
            ((DisplayRecord) uiDisplay).setNeedCheckState(false);
            if (CommonSingleton.getInstance().isOfflineDemonstrationValid(Claims.getSelectedCurrentTicket()))
                LvgDialogs.showResumeRecordingDialog(mCallback.getActivity(), "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        onStartRecordButtonClicked(mCallback.getActivity(), true);
                    }

                    @Override
                    public void cancel() {
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        CommonSingleton.getInstance().clearOfflineDemonstration();
                        CommonSingleton.getInstance().setRecording(false);
                    }
                });
        }
    }

    /**
     * Online streams are not stopped here. The interactor is discarded so the next resume starts
     * with a new one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        if(isRecordingActive && !isOnlineModeEnabled) // Stop demo during closing an activity
            uiDisplay.stop(false);
        isRecordingActive = false;
        getInteractor().onStop();
        mInteractor = null;
    }

    //=======================================================================================================
    //                                      M E A S U R E M E N T S
    //=======================================================================================================

    private boolean isMetricSystemEnabled() {
        if (isMetricEnabled == null)
            isMetricEnabled = new AtomicBoolean(CommonSingleton.getInstance().isMetricEnabled());

        return isMetricEnabled.get();
    }

    /**
     * Removes the drawn lines and points and restores the aim; also called before each new
     * recording request.
     */
    void onCancelAllButtonClicked() {
        getInteractor().disableLinesAndPoints();
        getInteractor().enableAim();
    }

    void onFocusLongClick() {
        getInteractor().onFocusLongClick();
    }

    void onFocusButtonClicked() {
        getInteractor().onFocusButtonClicked();
    }

    void onSceneUpdated(FrameTime frameTime) {
        getInteractor().onSceneUpdated(frameTime);
    }

    /**
     * These getters return null whenever the activity is not resumed, so the interactor then
     * receives null scene objects.
     */
    @Override
    public Session getSession() {
        return getActivity() == null ? null : mCallback.getSession();
    }

    @Override
    public ArSceneView getArSceneView() {
        return getActivity() == null ? null : mCallback.getArSceneView();
    }

    @Override
    public Scene getScene() {
        return getActivity() == null ? null : mCallback.getScene();
    }

    @Override
    public Camera getCamera() {
        return getActivity() == null ? null : mCallback.getCamera();
    }

    @Override
    public TransformationSystem getTransformationSystem() {
        return getActivity() == null ? null : mCallback.getTransformationSystem();
    }

    @Override
    public Size getScreenSize() {
        return getActivity() == null ? null : mCallback.getScreenSize();
    }

    @Override
    public void setFocusButtonState(boolean enable) {
        if (getActivity() != null) {
            mCallback.setFocusButtonState(enable);
        }
    }

    @Override
    public void clearAll() {
        if (getActivity() != null) {
            mCallback.clearAll();
        }
    }

    /**
     * Maps the triangle's direction to a line rotation in degrees using alpha or betta. A null
     * triangle keeps the default of 90. Examples with alpha 30: TOP_RIGHT gives 120 and
     * BOTTOM_LEFT gives -60.
     */
    private float getRotationAngle(Triangle triangle) {
        float rotation = 90.0f;
        if (triangle != null)
            switch (triangle.getDirection()) {
                case BOTTOM_LEFT:
                    rotation = triangle.getAlpha() - 90f;
                    break;
                case BOTTOM_RIGHT:
                    rotation = triangle.getBetta() - 180f;
                    break;
                case TOP_RIGHT:
                    rotation = 90f + triangle.getAlpha();
                    break;
                case TOP_LEFT:
                    rotation = triangle.getBetta();
                    break;
            }

        return rotation;
    }

    /**
     * Right-facing directions turn the label 180 degrees. Left-facing directions, a null triangle
     * and any other direction give 0.
     */
    private float getRotationAngleForText(Triangle triangle) {
        float rotation = 0f;
        if (triangle != null)
            switch (triangle.getDirection()) {
                case BOTTOM_LEFT:
                case TOP_LEFT:
                    rotation = 0f;
                    break;
                case BOTTOM_RIGHT:
                case TOP_RIGHT:
                    rotation = 180;
                    break;
            }

        return rotation;
    }

    /**
     * Rounds to three decimals before formatting; for example, 1.23456 becomes 1.235.
     */
    private String getTextLabelDistance(float distance) {
        distance = (float) (Math.round(distance * 1000.0) / 1000.0);
        return (isMetricSystemEnabled()) ? distanceInMetricSystem(distance) : distanceInImperialSystem(distance);
    }

    /**
     * Treats distance as meters and converts to inches with 39.37. Example: 1.0 m gives 39.37 in,
     * so 3 feet and 3 inches, and the result is "~3ft 3in"; the half mark is used only when feet
     * is 0. Example: 0.1 m gives 3.937 in, so 0 feet and 3 inches; 3.937 - 3 > 0.5, so the result
     * is "~3½in".
     */
    private String distanceInImperialSystem(float distance) {
        distance = distance * 39.37f;
        int feet = (int) distance / 12;
        int inches = (int) distance % 12;

        boolean isHalf = (distance - inches) > 0.5f;
        String dividedInches = String.format(Locale.ENGLISH, "%s%sin", ((inches > 0) ? "" + inches : ""), (isHalf) ? "½" : "");
        Log.d(TAG, "inches = " + distance + ", feet = " + feet + ", leftover = " + inches);
        return feet > 0 ? String.format(Locale.ENGLISH, "~%dft%s", feet, (inches == 0) ? "" : " " + inches + "in") : String.format(Locale.ENGLISH, "~%s", dividedInches);
    }

    private String distanceInMetricSystem(float distance) {
        // Rounds to two decimals; Locale.ENGLISH keeps the decimal point that the split below
        // relies on.
        distance = Math.round(distance * 100) / 100f;
        int meters = (int) distance;
        String cMeters = (meters > 0) ? String.format(Locale.ENGLISH, "~%dm", meters) : "~";
        String cСentimeters = "0 cm";
        try {
            // Takes the digits after the point, dropping one leading zero. 1.234 gives "~1m 23",
            // and 0.05 gives "~ 5". The "0 cm" default remains only if formatting or splitting
            // throws.
            cСentimeters = String.format(Locale.ENGLISH, "%.2fcm", distance).split("\\.")[1];
            if (cСentimeters.startsWith("0")) {
                cСentimeters = cСentimeters.replaceFirst("0", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cMeters + " " + cСentimeters;
    }

    /**
     * A null triangle means there is no aim target: the aim line is removed and the focus button
     * is disabled. Otherwise the focus button is enabled and the line is drawn from the triangle's
     * A vertex.
     */
    @Override
    public void updateAimLine(Triangle location, float distance) {
        if (getActivity() == null) {
            return;
        }
        if (location == null) {
            mCallback.clearAimLine();
            mCallback.setFocusButtonState(false);
            return;
        }
        String label = getTextLabelDistance(distance);
        // The A vertex is shifted by the screen's point offset, and the same offset goes out as dx
        // and dy. For example, A at (200, 300) with offset 12 gives x 188, y 288 and dx = dy = 12.
        float x = location.getAx() - mCallback.getPointOffset();
        float y = location.getAy() - mCallback.getPointOffset();
        // Side C is cast to int, dropping any fraction.
        int length = (int) location.getLengthSideC();
        float dx = 0 + mCallback.getPointOffset();
        float dy = 0 + mCallback.getPointOffset();
        float rotaionLine = getRotationAngle(location);
        float rotaionText = getRotationAngleForText(location);

        mCallback.setFocusButtonState(true);
        mCallback.updateAimLine("aimLineName", label, x, y, length, dx, dy, rotaionLine, rotaionText);
    }

    /**
     * location is read as x at index 0 and y at index 1, so it needs at least two values; both are
     * shifted by the point offset.
     */
    @Override
    public void updatePoint(String namePoint, float[] location, int offsetMinus) {
        if (getActivity() == null) {
            return;
        }
        float x = location[0] - mCallback.getPointOffset();
        float y = location[1] - mCallback.getPointOffset();
        mCallback.updatePoint(namePoint, x, y, offsetMinus);
    }

    /**
     * Uses the same geometry and label as updateAimLine for a named segment; the line name is the
     * point name plus "line", for example "p1" gives "p1line".
     */
    @Override
    public void updateLine(String namePoint, Triangle location, float distance) {
        if (getActivity() == null) {
            return;
        }
        float x, y, dx, dy;
        int length;
        String nameLine = namePoint + "line";
        x = location.getAx() - mCallback.getPointOffset();
        y = location.getAy() - mCallback.getPointOffset();
        length = (int) location.getLengthSideC();
        dx = 0 + mCallback.getPointOffset();
        dy = 0 + mCallback.getPointOffset();
        float rotaionLine = getRotationAngle(location);
        float rotaionText = getRotationAngleForText(location);
        String label = getTextLabelDistance(distance);

        mCallback.updateLine(nameLine, x, y, length, dx, dy, rotaionLine, rotaionText, label);
    }

    /**
     * Notifies the screen if it is attached, then the interactor, then plays sound 0.
     */
    @Override
    public void onSnapshotTaken() {
        if (mCallback != null) {
            mCallback.onSnapshotTaken();
        }
        getInteractor().onSnapshotTaken();
        NativeSoundHandler.playSound(0);
    }

    @Override
    public void showOrHidePlaneDiscovery(boolean show) {
        if (mCallback != null) {
            mCallback.showOrHidePlaneDiscovery(show);
        }
    }

    @Override
    public void setFlagIsPlaneTextureUpdated(boolean isUpdated) {
        getInteractor().setFlagIsPlaneTextureUpdated(isUpdated);
    }

    /**
     * Stamps the interactor's plane with the screen size and works out how many seconds into the
     * call recording the snapshot falls. It then hands everything to ArFiles.snapshotTaken. The
     * time stays 0 unless a WebRTC call is active with the WebRTC display.
     */
    public void processSnapshot(final LvgArFragment arFragment, Size screenSize) {
        CustomPlaneWrapper cPlane = getInteractor().getCustomPlane();
        cPlane.imageWidthInPx = screenSize.getWidth();
        cPlane.imageHeightInPx = screenSize.getHeight();

        Log.d(TAG, " customPlane: " + cPlane.toString());

        long currentTimestamp = System.currentTimeMillis();
        long videotimeInSec = 0;

        if (WebRTCBaseCall.getInstance().isCallActive() && uiDisplay != null && uiDisplay instanceof WebRTCDisplayStream) {
            long vioSessionArchiveStartedEvent = WebRTCBaseCall.getInstance().getSessionArchiveStarted();
            // A call-archive start of 0 becomes the current time, so the offset is measured from
            // now rather than from 0.
            if (vioSessionArchiveStartedEvent == 0L && WebRTCBaseCall.getInstance().isCallActive()) {
                vioSessionArchiveStartedEvent = currentTimestamp;
            }
            long archiveStartedEvent = ((WebRTCDisplayStream) uiDisplay).getSessionStartArchiveTimestamp();
            if (archiveStartedEvent == 0L) {
                archiveStartedEvent = currentTimestamp;
            }
            // When not streaming, the video timer is reset and the offset runs to now. While
            // streaming, the offset runs to the display's archive start instead. Example: call
            // archive at 10 000 ms and display archive at 25 000 ms while streaming gives 15 s.
            if (archiveStartedEvent > 0 && !CommonSingleton.getInstance().isStreaming()) {
                CommonSingleton.getInstance().setVideoTimerValue(0);
            } else {
                currentTimestamp = archiveStartedEvent;
            }

            videotimeInSec = (currentTimestamp - vioSessionArchiveStartedEvent) / 1000L;
        }

        if(uiDisplay != null) {
            ArFiles.snapshotTaken(this, arFragment, screenSize, uiDisplay.getVideoIdFromDB(), isOnlineModeEnabled, cPlane, videotimeInSec);
        }
    }

    public void stopStream() {
        uiDisplay.stop(false);
    }

    /**
     * The status value itself is not read. Any VOIP event rechecks whether the WebRTC display was
     * opened from the call screen and no subscribers remain, and the activity is finished only
     * while it is resumed.
     */
    public void onVOIPEventHandler(CommonSingleton.VOIPStatus vs) {
        // Close the measurements screen when the call is finished.
        if(uiDisplay != null && uiDisplay instanceof WebRTCDisplayStream && ((WebRTCDisplayStream) uiDisplay).isOpenByCallScreen() && WebRTCBaseCall.isSubscribersEmpty()) {
            DebugStream.toLog(TAG + "WebRTC Measurements Screen -> onVOIPEventHandler");
            if(mCallback != null && mCallback.getActivity() != null && Lifecycle.State.RESUMED == mCallback.getActivity().getLifecycle().getCurrentState()) {
                mCallback.getActivity().finish();
            }
        }
    }

    /**
     * Implemented by the AR screen: supplies ARCore and Sceneform objects, and draws the overlay
     * items the presenter computes.
     */
    public interface ArPresenterCallback {


        Session getSession();

        ArSceneView getArSceneView();

        Scene getScene();

        Camera getCamera();

        TransformationSystem getTransformationSystem();

        Size getScreenSize();

        void setFocusButtonState(boolean value);

        void clearAll();

        void canShowInterface(boolean canShow);

        void updateAimLine(String name, String labelValue, float x, float y, int length, float dx, float dy, float rotationLine, float rotationText);

        void clearAimLine();

        void updatePoint(String namePoint, float x, float y, int offsetMinus);

        void updateLine(String nameLine, float x, float y, int length, float dx, float dy, float rotationLine, float rotationText, String label);

        /**
         * Subtracted from every drawn anchor position and passed back as dx and dy.
         */
        int getPointOffset();

        void onSnapshotTaken();

        /**
         * Requested on resume when ARCore is unusable or no screen size can be read.
         */
        void needToDestroyActivity();

        void showOrHidePlaneDiscovery(boolean show);

        AppCompatActivity getActivity();
    }

}
