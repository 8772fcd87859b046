/*
 * Runs a Camera2 capture screen. A Camera2View built in init draws the controls and calls back
 * here for stream, snapshot, flash and back taps, while the base activity records and reports
 * progress through EventUpdateUI, handled in handleEventUpdateUI. Recording, manual-stop,
 * demo-choice and battery state are shared through CommonSingleton. Starting or stopping a
 * recording hides the controls for three seconds, then restores them and rechecks the battery. An
 * optional AssistanceController for tips suppresses rotation warnings while help is open, and
 * EventBus subscribers on the main thread react to pitch gauge, assistance and stop-stream events.
 */
package com.zalrotia.sdk2.activities.camera2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import camera2.Camera2Activity;
import camera2.Camera2View;
import camera2.Camera2View.ButtonTakeSnapshotState;
import camera2.Camera2View.CameraViewCallback;

import com.zalrotia.ar.ArStarter;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.AssistanceEvent;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.events.PitchGaugeEvent;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.AssistanceController;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Sdk3CameraActivity extends Camera2Activity implements CameraViewCallback {

    private static final String TAG = Sdk3CameraActivity.class.getSimpleName();
    private Camera2View mCameraView;
    /**
     * Main-looper handler used for the delayed UI resets in onFlashButtonChecked and blockUi.
     */
    Handler handlerMainThread = new Handler(Looper.getMainLooper());
    /**
     * Timer second at which the snapshot button is re-enabled after streaming begins.
     */
    public static final int START_BLOCK_SNAPSHOT_DELAY_SECONDS = 2;
    /**
     * How long blockUi keeps the controls hidden: 3000 ms.
     */
    private static final long BLOCK_UI_MILLIS = 3000;

    private AssistanceController assistanceController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first because initViews and initListeners both use the mCameraView it
        // creates.
        init();
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraView != null) {
            mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
        }
        checkVOIPCallStatus();
    }

    @Override
    protected int obtainResLayout() {
        return R.layout.activity_sdk3_camera2;
    }

    @Override
    protected void init() {
        mCameraView = new Camera2View(this);
        // As a lifecycle observer, the camera view follows this activity's lifecycle without
        // explicit calls.
        getLifecycle().addObserver(mCameraView);
        initTipsFeature();
    }

    @Override
    protected void initViews() {
        mCameraView.setRoot(findViewById(android.R.id.content), this);
    }

    @Override
    protected void initListeners() {
        mCameraView.setOnMeasurementsClick((v) -> {
            long measurementsButtonDelay;
            // While recording, the stream is stopped first and AR measurements open after 1500 ms
            // behind a spinner; otherwise the offline demonstration is cleared and they open after
            // 600 ms.
            if (CommonSingleton.getInstance().isRecording()) {
                // Passing false runs updateUI(false) and stopRecording, which also starts its own
                // 3000 ms UI block.
                onStreamButtonClicked(false);
                CommonSingleton.getInstance().setRecording(false);
                measurementsButtonDelay = 1500;
                showSpinnerDialog();
            } else {
                CommonSingleton.getInstance().clearOfflineDemonstration();
                measurementsButtonDelay = 600;
            }

            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                        ArStarter.onMeasurementsClick(this, WorkStatus.OFFLINE_MODE, conf);
                        dismissSpinnerDialog();
                    }, measurementsButtonDelay
            );
        });
    }

    private void initTipsFeature() {
        // The controller is created only when tips are enabled and the screen is not taking a
        // photo as an attachment; otherwise it stays null, and both places that use it check for
        // that.
        if (CommonSingleton.getInstance().getLvgConf().isTipsFeatureEnabled()) {
            if (conf != null && conf.isTakePhotoAsAttachment()) {
                return;
            }
            assistanceController = new AssistanceController(findViewById(android.R.id.content));
            getLifecycle().addObserver(assistanceController);
        }
    }

    @Override
    public void onBackButtonClicked() {
        super.onBackPressed();
    }

    @Override
    public void onStreamButtonClicked(boolean isRecording) {
        if (isRecording) {
            mCameraView.updateUI(true);
            CommonSingleton.getInstance().setManualStoppedRecord(false);
            // If a demo-flow choice is pending, a dialog asks first: ok stops and clears the
            // offline demonstration before recording, while cancel records and keeps it.
            if (CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
                LvgDialogs.showResumeDemonstration(this, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().stopOfflineDemonstration();
                        CommonSingleton.getInstance().clearOfflineDemonstration();
                        startRecording();
                    }

                    @Override
                    public void cancel() {
                        startRecording();
                    }
                });
                // The flag is cleared as soon as the dialog is shown, not in its callbacks, so the
                // choice is offered only once.
                CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
                return;
            }
            startRecording();
        } else {
            mCameraView.updateUI(false);
            stopRecording();
        }
    }

    @Override
    public StreamActivityConf getStreamConfig() {
        return conf;
    }

    @Override
    public void onFlashButtonChecked(boolean checked) {
        // Without flash support, the button is shown as off and a notice stays visible for 500 ms.
        if (isFlashSupported()) {
            setFlashEnabled(checked);
        } else {
            mCameraView.showFlashButtonEnabled(false);
            mCameraView.showMessage(true, "Device is not supported flashlight.");
            handlerMainThread.postDelayed(() -> mCameraView.showMessage(false, null),
                    500);
        }
    }

    @Override
    protected void setRotationWarningForSdk3(int orientation) {
        // While the help overlay is visible, the rotation warning is hidden instead of shown.
        if (assistanceController != null && assistanceController.isHelpsShowing()) {
            mCameraView.setOrientationWarningVisibility(false);
            return;
        }
        mCameraView.showRotationWarning(orientation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPitchGaugeClicked(PitchGaugeEvent event) {
        if (assistanceController != null) assistanceController.onPitchGaugeEvent(event.isNewEnabledState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssistanceEvent(AssistanceEvent event) {
        // Only an opened HELPS event hides the warning; when help closes, the next rotation
        // callback decides again.
        if ("HELPS".equals(event.type)) {
            if (event.isOpened) {
                mCameraView.setOrientationWarningVisibility(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(EventStopStream event) {
        // Only the timeout reason is handled: an alert is shown and the stream stops through the
        // same path as a user tap.
        if (event.reason == EventStopStream.Reason.TIMEOUT_ACTION_REASON) {
            LvgDialogs.showErrorAlert(this, "DialogMaxLengthDemo", getString(R.string.warning),
                    getString(R.string.max_length_demo_reached), null);
            onStreamButtonClicked(false);
        }
    }

    @Override
    public void onSnapshotButtonClicked() {
        String pictureTag = null;
        // A missing or empty tag is passed on as null.
        if (conf != null && !TextUtils.isEmpty(conf.getPictureTag())) {
            pictureTag = conf.getPictureTag();
        }

        takeSnapshotIfGranted(pictureTag);
    }

    @Override
    protected void setRotationWarningForSdk2(int orientation) {
        //noop
    }

    @Override
    protected void processBatteryEvent() {
        mCameraView.processBatteryEvent();
        // Stops only when the battery is not charging and is critical, and calls super directly,
        // which skips this class's UI block and sound.
        if (!CommonSingleton.getInstance().isBatteryCharging() && BatteryChargerManager.isCritical()) {
            super.stopRecording();
        }
    }

    @Override
    protected void handleEventUpdateUI(EventUpdateUI eventUpdateUI) {
        // Computed before the switch. For example, TAKE_SNAPSHOT_RESULT with isSnapshotSuccess
        // false still counts as an error and triggers the alert below.
        boolean errorSnapshot = !eventUpdateUI.isSnapshotSuccess || eventUpdateUI.element == EventUpdateUI.UI.SAVE_SNAPSHOT_ERROR;
        // Runs on every UI update, including timer ticks, so a critical battery can end recording
        // at any tick.
        processBatteryEvent();
        switch (eventUpdateUI.element) {
            case INFO_STREAM:
                mCameraView.updateTimerAndDemoCode(eventUpdateUI.timer, eventUpdateUI.code);
                // enable snapshot button when 2 seconds has passed since start streaming
                if (eventUpdateUI.timerSec == START_BLOCK_SNAPSHOT_DELAY_SECONDS) {
                    mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                }
                break;
            case TAKE_SNAPSHOT_START:
                mCameraView.showMessage(true, getString(R.string.message_snapshot_taken));
                mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.TAKING_SNAPSHOT);
                break;
            case SAVE_SNAPSHOT_ERROR:
            // Both outcomes reset the message and button and play the sound; only an error also
            // raises the alert.
            case TAKE_SNAPSHOT_RESULT:
                mCameraView.showMessage(false, null);
                mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                NativeSoundHandler.playSound(0);
                if (errorSnapshot) {
                    LvgDialogs.showErrorAlert(this, "SnapshotError",
                            "", getString(R.string.snapshot_not_taken), null);
                }
                break;
        }
    }

    @Override
    public void startRecording() {

        // The controls are hidden before the base class starts recording, so they cannot be tapped
        // during startup.
        blockUi(BLOCK_UI_MILLIS, getString(R.string.recording_starting));

        NativeSoundHandler.playSound(2);
        super.startRecording();
    }

    @Override
    public void stopRecording() {

        blockUi(BLOCK_UI_MILLIS, getString(R.string.recording_stopping));

        NativeSoundHandler.playSound(3);
        super.stopRecording();
        // The snapshot button is enabled again at once, but the controls stay hidden until the
        // blockUi delay ends.
        mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
    }

    /**
     * A null message skips the notice, but the controls are still hidden. Each call posts its own
     * reset, so overlapping calls restore the UI when the earliest delay expires. The reset also
     * rechecks the battery.
     */
    private void blockUi(long delay, String message) {
        if (message != null) {
            mCameraView.showMessage(true, message);
        }
        mCameraView.hideOrShowStreamAndSnapshotButtons(true);
        mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
        handlerMainThread.postDelayed(() -> {
                    mCameraView.showMessage(false, null);
                    mCameraView.hideOrShowStreamAndSnapshotButtons(false);
                    mCameraView.setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                    processBatteryEvent();
                }
                , delay);
    }

    @Override
    protected void resumeRecordingAfterPause() {
        mCameraView.updateUI(true);
        // Going through startRecording means a resume also blocks the UI and plays the start
        // sound.
        startRecording();
    }

    @Override
    protected void cancelRecordingAfterPause() {
        super.cancelRecordingAfterPause();
        mCameraView.updateUI(false);
    }

    @Override
    protected void onPause() {
        // Leaving the screen resets the UI to not recording and clears the manual-stop flag before
        // the base class pauses.
        mCameraView.updateUI(false);
        CommonSingleton.getInstance().setManualStoppedRecord(false);
        super.onPause();
    }

    @Override
    public void onRecordStarted() {
        mCameraView.showTimerBox();
    }

    @Override
    public void onRecordStopped() {
        mCameraView.hideTimerBox();
    }

    private void checkVOIPCallStatus() {
    }

    protected void showHangUpButton() {
        // Only application type 5 shows the button; hideHangUpButton leaves it visible while the
        // call state is 2.
        if (5 == ApplicationType.getApplicationType()) {
            mCameraView.showHangUpButton();
        }
    }

    protected void hideHangUpButton() {
        if (2 != VoipController.getCallState()) {
            mCameraView.hideHangUpButton();
        }
    }

    @Override
    protected void onStop() {

        // Clears any pending notice so it is not still visible when the screen returns.
        mCameraView.showMessage(false, null);

        super.onStop();
    }
}
