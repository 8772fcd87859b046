/*
 * Records the screen to a local video file and registers it as an upload. The class follows the
 * host activity's lifecycle as an observer. A toggle starts recording: it opens an offline
 * demonstration, saves an upload row, configures a 1280x720 recording and drives the stream button
 * from the recorder's status callbacks. Stopping ends the recorder, resets the session timer and
 * keeps the file only if it passes validation and is longer than 4 seconds. ON_PAUSE and a GSM
 * call stop recording. ON_STOP, or a GSM call, marks the state so the next resume can offer to
 * resume recording. Most streaming-only members of UIDisplay are empty here.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.UIStream;
import com.zalrotia.sdk.helpers.offline.DisplayRecorder;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ValidateFile;

import java.io.File;

/**
 * Implements the UIDisplay contract for local screen recording. Streaming, flashlight and snapshot
 * queries always return false, and the photo, stop-stream and heartbeat handlers do nothing.
 */
@SuppressWarnings("unused")
public class DisplayRecord extends UIStream implements LifecycleObserver, UIDisplay {

    private File videoFile;
    /**
     * Stays null until the first startRecording. While it is null, saveFile does nothing and
     * getVideoIdFromDB returns null.
     */
    private UploadFiles uploadFile;

    private boolean isRecording = false;

    /**
     * Set by ON_STOP and by a GSM call, and consumed once by the next resume handling to decide
     * whether to show the resume dialog.
     */
    private boolean isNeedCheckState = false;
    private boolean isStartForResult;
    private OfflineVideoCfg recordingCfg;

    protected BaseDemonstrationManager demonstrationManager;
    private DisplayRecorder RTMPDisplay;
    private AppCompatActivity activity;

    /**
     * Static, so a newly constructed DisplayRecord replaces the timer, and the callback, used by
     * every instance.
     */
    protected static TimerManager timerManager;

    public DisplayRecord(AppCompatActivity activity) {
        this.activity = activity;
        activity.getLifecycle().addObserver(this);

        demonstrationManager = new DisplayStreamDemonstrationManager();
        // When a stream must start for AR, the demonstration manager is told to skip its
        // resume-stream dialog and its reset.
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            demonstrationManager.setIgnoreShowResumeStreamDialog(true);
            demonstrationManager.setIgnoreReset(true);
        }

        RTMPDisplay = new DisplayRecorder(activity);

        timerManager = new TimerManager();
        // Runs on each timer tick. Whole seconds come from sessionDuration in milliseconds, so
        // 90500 ms gives 90. Once minutes reaches 60, the stream is stopped with a timeout reason.
        timerManager.setOnTimer(message -> {
            CommonSingleton.getStreamInfo().setDuration(message.minutes);
            CommonSingleton.getInstance().setVideoTimerValue((int) (message.sessionDuration / 1000));
            EventUpdateUI.postUpdateStreamInfo(message.durationStr, message.seconds, null);
            if (message.minutes >= 60) { // one hour
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
    }

    @Override
    @Nullable
    public Long getVideoIdFromDB() {
        return uploadFile != null ? uploadFile.getId() : null;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * The STOPPING and NOT_STREAM button updates are posted only when the flag is true. The timer
     * is stopped and re-prepared before stopRecording, and saveFile runs even when the recorder
     * was not active.
     */
    @Override
    public void stop(boolean isNeedStopService) {
        if (isNeedStopService) {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STOPPING_STREAM);
        }
        timerManager.stop();
        timerManager.prepare();

        stopRecording();

        if (isNeedStopService) {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
        }
    }

    @Override
    public void onStopStream() {
    }

    @Override
    public void toggleStream(EventToggleStream event) {
        // The recorder's own state decides the direction, not isRecording. STARTING_STREAM is
        // posted before starting, and the status callback posts STREAMING later.
        if (RTMPDisplay.isRecording()) {
            stop(true);
        } else {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STARTING_STREAM);
            startRecording();
        }
    }

    @Override
    public void takePhotoAction(Bundle data) {
    }

    @Override
    public void takePhotoAction(String photoPath) {
    }

    @Override
    public void processStopStream(EventStopStream event) {
    }

    @Override
    public void processHeartBeat(EventHeartbeat event) {
    }

    /**
     * Once recording is confirmed active, it stops and resets the timer. It then sets the check
     * flag and calls the resume handler directly, so the resume dialog can appear without waiting
     * for a lifecycle resume.
     */
    @Override
    public void processGSMCall() {
        if (RTMPDisplay.isRecording()) {
            isNeedCheckState = true;
            if (RTMPDisplay.isRecording()) {
                stopRecording();
                timerManager.stop();
                timerManager.prepare();
            }
            onLiveCycleResume();
        }
    }

    @Override
    public void enableAudio() {
        RTMPDisplay.enableAudio();
    }

    @Override
    public void disableAudio() {
        RTMPDisplay.disableAudio();
    }

    @Override
    public BaseDemonstrationManager getDemonstrationManager() {
        return demonstrationManager;
    }

    @Override
    public boolean isFlashlight() {
        return false;
    }

    @Override
    public void turnFlashlight(boolean turnOn) {

    }

    @Override
    public boolean isProcessingSnapshot() {
        return false;
    }

    public Intent sendIntent() {
        return null;
    }

    public void setIntentResult(int resultCode, Intent data) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * The upload row is saved with status -4 before recording begins, so getVideoIdFromDB has an
     * id while recording runs. Video is fixed at 1280x720 and 3,000,000 bits per second. Frame
     * rate and audio settings come from the profile chosen by StreamQualityHelper.
     */
    protected void startRecording() {
        try {
            Claims claims = Claims.getSelectedCurrentTicket();
            Demonstrations io = CommonSingleton.getInstance().startOfflineDemonstration(claims);

            videoFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
            uploadFile = new UploadFiles();
            uploadFile.setStatus(-4);
            uploadFile.setDemonstration(io);
            uploadFile.setClaims(claims);
            uploadFile.save();

            CommonSingleton.getInstance().getStreamActivityResult().incVideoCount();
            isRecording = true;
            CommonSingleton.getInstance().setRecording(isRecording);

            CommonSingleton.getInstance().isGSMCallActive();
            CamcorderProfile profile = StreamQualityHelper.getOptimalProfile();
            recordingCfg = new OfflineVideoCfg.Builder()
                    .width(1280)
                    .height(720)
                    .fps(profile.videoFrameRate)
                    .videoBitRate(3_000_000)
                    .audioSampleRate(profile.audioSampleRate)
                    .audioBitrate(profile.audioBitRate)
                    .build();

            updateRecordVideoConfig(activity, recordingCfg);

            // Maps recorder status to the stream button. The session timer starts only on
            // RECORDING, not on STARTED, so time spent starting is not counted; other statuses are
            // ignored.
            RTMPDisplay.startRecord(videoFile.getAbsolutePath(), status -> {
                switch (status) {
                    case STARTED:
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.STARTING_STREAM);
                        break;

                    case RECORDING:
                        timerManager.start();
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.STREAMING);
                        break;

                    case STOPPED:
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        break;

                    default:
                        break;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The global recording flag is cleared before the recorder is stopped; saving is attempted
     * whether or not recording was active.
     */
    private void stopRecording() {
        if (RTMPDisplay.isRecording()) {
            CommonSingleton.getInstance().setRecording(false);
            RTMPDisplay.stopRecord();
        }
        saveFile();
    }

    /**
     * The last-record time is stamped before the checks, so it is updated even when the file is
     * discarded. Three checks delete the upload row and return: basic file validity, validity as
     * media, and a duration of 4 whole seconds or less. For example, 4999 ms rounds down to 4 and
     * is dropped, while 5000 ms gives 5 and is kept. Only a file that passes all three closes the
     * demonstration and is saved as an upload together with its recording config.
     */
    private void saveFile() {
        if (uploadFile != null) {
            CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());

            if (ValidateFile.validationFile(videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();
                return;
            }

            if (ValidateFile.validateAsMediaFile(LvgApplication.getContext(), videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();
                return;
            }

            if (getDuration(videoFile) <= 4) {
                uploadFile.delete();
                return;
            }

            CommonSingleton.getInstance().stopOfflineDemonstration();
            UploadFiles.saveVideoAsUploadFile(videoFile, uploadFile.getId(), recordingCfg);

            if (CommonSingleton.getInstance().isManualManualStoppedRecord()) {
                CommonSingleton.getInstance().clearOfflineDemonstration();
            }
        }
    }

    /**
     * Reads the container's duration metadata in milliseconds and returns whole seconds. It
     * returns 0 when the metadata is empty or any step throws, and such files are then dropped by
     * saveFile.
     */
    private int getDuration(File file) {
        try {
            MediaMetadataRetriever retrieve = new MediaMetadataRetriever();
            retrieve.setDataSource(LvgApplication.getContext(), Uri.fromFile(file));
            String millSecond = retrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(millSecond)) {
                return 0;
            }
            int duration = (int) Long.parseLong(millSecond) / 1000;
            retrieve.release();
            return duration;
        } catch (Exception e) {
            return 0;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onLiveCycleStart() {
    }

    /**
     * The flag is cleared before the dialog is shown, so one stop or call leads to at most one
     * prompt. The prompt appears only if the selected claim still has a valid offline
     * demonstration.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLiveCycleResume() {
        if (isNeedCheckState) {
            isNeedCheckState = false;
            if (CommonSingleton.getInstance().isOfflineDemonstrationValid(Claims.getSelectedCurrentTicket())) {
                LvgDialogs.showResumeRecordingDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {

                    @Override
                    public void ok() {
                        // On API 26 and above, OK starts ScreenCaptureService as a foreground
                        // service; on older versions OK does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final Intent serviceIntent = new Intent(activity, ScreenCaptureService.class);
                            activity.startForegroundService(serviceIntent);
                        }
                    }

                    @Override
                    public void cancel() {
                        // Cancel resets the button to NOT_STREAM, clears the offline demonstration
                        // and clears the global recording flag.
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        CommonSingleton.getInstance().clearOfflineDemonstration();
                        CommonSingleton.getInstance().setRecording(false);
                    }
                });
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLiveCyclePause() {
        // Audio is enabled first, then disabled again only while a GSM call is active. The net
        // effect is audio on unless a call is in progress.
        RTMPDisplay.enableAudio();
        if (CommonSingleton.getInstance().isGSMCallActive()) {
            RTMPDisplay.disableAudio();
        }
        // Leaving the foreground stops an active recording and resets the timer, unless
        // isStartForResult is set.
        if (!isStartForResult && RTMPDisplay.isRecording()) {
            timerManager.stop();
            timerManager.prepare();
            stopRecording();
        }
    }

    /**
     * Marks that the next resume should check whether to offer resuming the recording.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onLiveCycleStop() {
        isNeedCheckState = true;
    }
}
