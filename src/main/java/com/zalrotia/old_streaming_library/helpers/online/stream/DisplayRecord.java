/*
 * Records the device screen to a local video file and registers it as a pending upload, driven by
 * toggle events, phone calls and the host activity's lifecycle. The constructor registers the
 * object as a lifecycle observer and sets up a timer whose ticks publish the duration and stop the
 * session at 60 minutes. toggleStream starts or stops depending on the recorder's live state.
 * startRecording saves a database row and prepares audio and video before recording, and each stop
 * path ends in stopRecording, whose saveFile keeps or deletes that row after checking the file. A
 * pause stops any running recording, and a stop sets a flag that resumeRecording reads once to
 * offer resuming.
 */
package com.zalrotia.old_streaming_library.helpers.online.stream;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.old_streaming_library.helpers.UIStream;
import com.zalrotia.old_streaming_library.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.old_streaming_library.streaming.audio.AudioConfiguration;
import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;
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
import com.zalrotia.sdk.helpers.offline.DisplayRecorder;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.UIDisplay;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ValidateFile;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;
import com.zalrotia.streamingV2.rtplibrary.util.RecordController;

import java.io.File;

public class DisplayRecord extends UIStream implements
        ConnectCheckerRtmp, LifecycleObserver, UIDisplay {
    /**
     * Static, so every instance shares one timer. Each constructor replaces it, which means the
     * stop paths act on the timer of the most recently created instance.
     */
    protected static TimerManager timerManager;
    private boolean isRecording = false;
    private File videoFile;
    /**
     * Set on ON_STOP and after a call interruption. resumeRecording reads it and clears it, so the
     * resume dialog is offered at most once per interruption.
     */
    private boolean isNeedCheckState = false;
    /**
     * Holds the configuration that was actually prepared. saveFile converts it into the saved
     * video settings, so it has to be set by startRecording before a file can be accepted.
     */
    private VideoConfiguration.RecorderConfiguration recordingCfg;
    /**
     * Stays null until the first start, and saveFile does nothing while it is null. It is saved to
     * the database before recording begins, so getVideoIdFromDB can return an id during the
     * session.
     */
    private UploadFiles uploadFile;
    private AppCompatActivity activity;
    private DisplayRecorder RTMPDisplay;
    protected BaseDemonstrationManager demonstrationManager;


    public DisplayRecord(AppCompatActivity activity) {
        super();
        this.activity = activity;
        activity.getLifecycle().addObserver(this);
        demonstrationManager = new DisplayStreamDemonstrationManager();
        // When the singleton asks for a stream to be started for AR, the demonstration manager
        // skips both its resume dialog and its reset.
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            demonstrationManager.setIgnoreShowResumeStreamDialog(true);
            demonstrationManager.setIgnoreReset(true);
        }
        RTMPDisplay = new DisplayRecorder(activity);
        timerManager = new TimerManager();
        timerManager.setOnTimer(new TimerManager.IOnTimer() {
            @Override
            public void timer(TimerManager.TimerMessage msg) {
                // The timer message carries sessionDuration in milliseconds, stored as whole
                // seconds. For example, 125400 ms becomes 125.
                CommonSingleton.getStreamInfo().setDuration(msg.minutes);
                CommonSingleton.getInstance().setVideoTimerValue((int) (msg.sessionDuration / 1000));
                EventUpdateUI.postUpdateStreamInfo(msg.durationStr, msg.seconds, null);
                // recordings are limited to one hour
                if (msg.minutes >= 60) {
                    EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
                }
            }
        });
    }

    @Override
    public Long getVideoIdFromDB() {
        // Returns the id of the row created at the last start, or null if recording has never
        // started.
        return uploadFile != null ? uploadFile.getId() : null;
    }

    @Override
    public boolean isFlashlight() {
        return false;
    }

    @Override
    public void turnFlashlight(boolean on) {

    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isProcessingSnapshot() {
        return false;
    }

    @Override
    public void takePhotoAction(String dirPath) {

    }

    @Override
    public void takePhotoAction(Bundle sensorData) {

    }

    @Override
    public void processStopStream(EventStopStream event) {

    }

    @Override
    public void onStopStream() {

    }

    @Override
    public void stop(boolean backgroundService) {
        // Only a background-service stop drives the button through STOPPING_STREAM and then
        // NOT_STREAM. Other callers manage the UI themselves.
        if (backgroundService) {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STOPPING_STREAM);
        }
        // The timer is halted before the file is finalised, so no more duration updates or timeout
        // stops arrive while saveFile runs.
        timerManager.stop();
        timerManager.prepare();
        stopRecording();
        if (backgroundService) {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void processHeartBeat(EventHeartbeat event) {
    }

    @Override
    public Intent sendIntent() {
        // Delegates to the recorder for the screen-capture permission intent. Its result has to be
        // passed back through setIntentResult.
        return RTMPDisplay.sendIntent();
    }

    @Override
    public void setIntentResult(int requestCode, Intent data) {
        RTMPDisplay.setIntentResult(requestCode, data);
    }

    @Override
    public void start() {

    }

    @Override
    public void toggleStream(EventToggleStream event) {
        // The choice rests on the recorder's own state, not the isRecording field, because that
        // field is never cleared here.
        if (RTMPDisplay.isRecording()) {
            stop(true);
        } else {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STARTING_STREAM);
            startRecording();
        }
    }

    @Override
    public void processGSMCall() {
        // Acts only while recording. It sets the check flag so that resumeRecording later offers
        // to continue, then stops and saves the way a pause does.
        if (RTMPDisplay.isRecording()) {
            setNeedCheckState(true);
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

    protected void startRecording() {
        try {
            // The ticket and the demonstration are fetched first, because the new upload row is
            // linked to both before it is saved.
            Claims currentTicket = Claims.getSelectedCurrentTicket();
            Demonstrations demonstration = CommonSingleton.getInstance().startOfflineDemonstration(currentTicket);
            videoFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
            uploadFile = new UploadFiles();
            uploadFile.setStatus(-4);
            uploadFile.setDemonstration(demonstration);
            uploadFile.setClaims(currentTicket);
            uploadFile.save();
            CommonSingleton.getInstance().getStreamActivityResult().incVideoCount();
            isRecording = true;
            CommonSingleton.getInstance().setRecording(isRecording);
            CommonSingleton.getInstance().isCall();

            // The camcorder profile supplies only the audio sample rate, the audio bitrate and the
            // frame rate. The video size is fixed at 1280x720, and the video bitrate at 3,000,000
            // bits per second.
            CamcorderProfile profile = StreamQualityHelper.getOptimalProfile();
            AudioConfiguration audioConfiguration = new AudioConfiguration(profile.audioSampleRate, profile.audioBitRate);
            recordingCfg = new VideoConfiguration.RecorderConfiguration(1280, 720, profile.videoFrameRate, 3 * 1000 * 1000, audioConfiguration);

            // The bitrate is passed first and the sampling rate second, which is the reverse of
            // the AudioConfiguration constructor's order.
            RTMPDisplay.prepareAudio(
                    recordingCfg.audioConfiguration.bitRate,
                    recordingCfg.audioConfiguration.samplingRate,
                    true, false, false
            );

            // fall back to the default size if the adjusted one cannot be prepared
            VideoConfiguration.RecorderConfiguration updatedCfg = updateRecordVideoConfig(activity, recordingCfg);
            if (!RTMPDisplay.prepareVideo(updatedCfg.width, updatedCfg.height, recordingCfg.fps, recordingCfg.bitrate, 0, 360)) {
                RTMPDisplay.prepareVideo(recordingCfg.width, recordingCfg.height, recordingCfg.fps, recordingCfg.bitrate, 0, 360);
            } else {
                // recordingCfg is replaced only when the adjusted size prepares successfully, so
                // the saved settings describe the size that was actually prepared.
                recordingCfg = updatedCfg;
            }

            // The timer starts only on RECORDING, not on STARTED, so the counted duration and the
            // 60-minute limit begin when frames are actually being written.
            RTMPDisplay.startRecord(videoFile.getAbsolutePath(), new RecordController.Listener() {
                @Override
                public void onStatusChange(RecordController.Status status) {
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
                    }
                }
            });

        } catch (Exception e) {
            // Failures are printed and not rethrown, so the caller gets no signal. A row saved
            // before the failure stays until a later saveFile validates the file and deletes the
            // row.
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        // The recording flag is cleared and the recorder stopped only if it is active. saveFile
        // runs either way, so a second stop re-runs validation on the same row.
        if (RTMPDisplay.isRecording()) {
            CommonSingleton.getInstance().setRecording(false);
            RTMPDisplay.stopRecord();
        }
        saveFile();
    }

    private void saveFile() {
        if (uploadFile != null) {
            // The last-record time is stamped before validation, so even a rejected recording
            // updates it.
            CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());
            // Each of the three checks deletes the upload row and returns. A file must be valid on
            // disk, readable as media, and longer than 4 whole seconds.
            if (ValidateFile.validationFile(videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();
                return;
            }
            if (ValidateFile.validateAsMediaFile(LvgApplication.getContext(), videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();
                return;
            }
            // Duration is truncated to seconds, so a 4.9-second clip reads as 4 and is deleted,
            // while a 5.2-second clip reads as 5 and is kept.
            if (getDuration(videoFile) <= 4) {
                uploadFile.delete();
                return;
            }

            // Only an accepted file ends the offline demonstration and is saved as an upload under
            // the row id created at start.
            CommonSingleton.getInstance().stopOfflineDemonstration();
            OfflineVideoCfg videoCfg = OfflineVideoCfg.convertOldToNew(recordingCfg);
            UploadFiles.saveVideoAsUploadFile(videoFile, uploadFile.getId(), videoCfg);
            // The demonstration is cleared only after a manual stop. After other stops it stays,
            // so resumeRecording can still find it valid.
            if (CommonSingleton.getInstance().isManualManualStoppedRecord()) {
                CommonSingleton.getInstance().clearOfflineDemonstration();
            }
        }
    }

    /**
     * Returns whole seconds. Empty metadata or any exception yields 0, which saveFile treats as
     * too short and so deletes the row.
     */
    private int getDuration(File file) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(LvgApplication.getContext(), Uri.fromFile(file));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (TextUtils.isEmpty(time)) {
                return 0;
            }

            // The metadata is in milliseconds. For example, "7350" parses to 7350, and 7350 / 1000
            // gives 7.
            int timeInMillis = (int) Long.parseLong(time);
            int duration = timeInMillis / 1000;// to second
            retriever.release();
            return duration;
        } catch (Exception ignore) {
            return 0;
        }
    }

    @Override
    public void onConnectionSuccessRtmp() {

    }

    @Override
    public void onConnectionFailedRtmp(String reason) {

    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {
    }

    @Override
    public void onDisconnectRtmp() {

    }

    @Override
    public void onAuthErrorRtmp() {

    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    public void resumeRecording() {
        // Reading the flag clears it. The dialog appears only if the offline demonstration is
        // still valid for the current ticket.
        if (isNeedCheckState()) {
            setNeedCheckState(false);
            if (CommonSingleton.getInstance().isOfflineDemonstrationValid(Claims.getSelectedCurrentTicket())) {
                LvgDialogs.showResumeRecordingDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        // On Android O and later, the screen-capture foreground service starts
                        // before the permission request. The result returns to the activity's
                        // onActivityResult under request code 1025.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent serviceIntent = new Intent(activity, ScreenCaptureService.class);
                            activity.startForegroundService(serviceIntent);
                        }
                        activity.startActivityForResult(sendIntent(), 1025, null);
                    }

                    @Override
                    public void cancel() {
                        // Declining resets the button, discards the demonstration and clears the
                        // shared recording flag, so no later resume is offered for it.
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        CommonSingleton.getInstance().clearOfflineDemonstration();
                        CommonSingleton.getInstance().setRecording(false);
                    }
                });
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onLiveCycleStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLiveCycleResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLiveCyclePause() {
        // Audio is enabled first and then disabled only during a call, so the net effect is that
        // the microphone is muted exactly when a call is active.
        RTMPDisplay.enableAudio();
        if (CommonSingleton.getInstance().isCall()) {
            RTMPDisplay.disableAudio();
        }
        // Leaving the activity ends and saves any running recording. It is not paused, so resuming
        // creates a new file and a new row.
        if (RTMPDisplay.isRecording()) {
            timerManager.stop();
            timerManager.prepare();
            stopRecording();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onLiveCycleStop() {
        // Marks that the activity went to the background, so the next resumeRecording call can
        // offer to continue.
        setNeedCheckState(true);
    }

    public boolean isNeedCheckState() {
        return isNeedCheckState;
    }

    public void setNeedCheckState(boolean needCheckState) {
        isNeedCheckState = needCheckState;
    }


}
