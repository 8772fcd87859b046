/*
 * Runs an offline video recording session from the stream screen: a toggle starts or stops a
 * recording, and a timer drives the on-screen duration. Between start and stop, a placeholder
 * upload record is held in emptyVideoFile, and its being non-null is what toggleStream treats as a
 * running recording. On stop, saveFileInfoToDatabase fills that placeholder with the file path,
 * claim, user, location and size and saves it, or deletes it and unlinks attached photos when the
 * file is empty or missing. For other file types the same method creates a new record, and when a
 * video is in progress links it to the placeholder at the current timer position. Most stream
 * callbacks from the base class are empty here, and isStreaming and isFlashlight always return
 * true.
 */
package com.zalrotia.sdk.helpers.offline;

import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.UIStream;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ValidateFile;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VideoRecorder extends UIStream {

    /**
     * Public mutable static that nothing in this class reads.
     */
    public static long MINIMAL_FILE_SIZE = 2048;

    /**
     * Static, so one timer is shared by all instances and created only by the first constructor;
     * each constructor registers its own callback on it.
     */
    private static TimerManager timerManager;
    /**
     * The last tick received; it is stored here but not read elsewhere in this class.
     */
    private TimerManager.TimerMessage timerMessage;

    private String mOutputFilePath;
    private String previewPath;
    private AppCompatActivity activity;
    /**
     * Non-null from startRecording until stopRecording, or until it is deleted in
     * saveFileInfoToDatabase.
     */
    private UploadFiles emptyVideoFile = null;

    public VideoRecorder(AppCompatActivity activity) {
        super();
        this.activity = activity;

        if (timerManager == null) timerManager = new TimerManager();
        timerManager.setOnTimer((timerMessage) -> {
            VideoRecorder.this.timerMessage = timerMessage;
            // Each tick pushes the elapsed seconds to the shared stream info, the singleton's
            // video timer and the UI. The singleton's value is later used as the link position for
            // photos.
            CommonSingleton.getStreamInfo().setDuration(timerMessage.seconds);
            CommonSingleton.getInstance().setVideoTimerValue(timerMessage.seconds);
            EventUpdateUI.postUpdateStreamInfo(timerMessage.durationStr, timerMessage.seconds, null);

            // Reaching 60 minutes posts a stop with the timeout reason, so a recording is capped
            // at one hour of timer time.
            if (timerMessage.minutes == 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
    }

    @Override
    public void stop() {

    }

    @Override
    public void turnFlashlight(boolean needOff) {

    }

    @Override
    public boolean isFlashlight() {
        return true;
    }

    @Override
    public void disableAudio() {

    }

    @Override
    public void enableAudio() {

    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void onStartStream() {
        super.onStartStream();
    }

    @Override
    public void onStopStream() {

    }

    @Override
    public void toggleStream(EventToggleStream event) {
        // A toggle stops the running recording, or starts one when none is running.
        if (emptyVideoFile != null) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    @Override
    public boolean isProcessingSnapshot() {
        return false;
    }

    public Camera getCamera() {
        return null;
    }

    @Override
    public void processHeartBeat(EventHeartbeat event) {

    }

    @Override
    public void processStopStream(EventStopStream event) {

    }

    @Override
    public void processGSMCall() {

    }

    private void stopRecording() {
        CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());

        timerManager.stop();
        // The cast applies before the division, so a value of 125400 becomes 125 seconds.
        int duration = (int) timerManager.stopAndGetValue() / 1000;

        // Saved as type 0, a video, so the placeholder is reused as the record; the placeholder
        // reference is cleared only after this save.
        saveFileInfoToDatabase(mOutputFilePath, 0, duration, previewPath, null);
        emptyVideoFile = null;
        EventBus.getDefault().post(new EventUpdateUI(EventUpdateUI.UI.BTN_STREAM).setStreamSate(StreamState.NOT_STREAM));
    }

    private void startRecording(){
        Claims.setIsChange(false);
        CommonSingleton.getInstance().getStreamActivityResult().incVideoCount();

        // The semaphore starts with no permits and nothing releases it, so this blocks the calling
        // thread for up to two seconds; an interrupt is only reported, and recording setup still
        // continues.
        Semaphore s;
        s = new Semaphore(0);
        try {
            s.tryAcquire(2, TimeUnit.SECONDS);
        } catch (InterruptedException i) {
            ErrorHandler.getInstance().setError(i, "Thumbnail video Preview failure - interrupt");
        }

        File outputFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
        // A null output file leaves emptyVideoFile null, so the next toggle tries to start again.
        if (outputFile != null) {
            mOutputFilePath = outputFile.getAbsolutePath();
            CommonSingleton.getInstance().startOfflineDemonstration(Claims.getSelectedCurrentTicket());
            timerManager.prepare();
            timerManager.start();
            CommonSingleton.getInstance().setRecording(true);
            EventBus.getDefault().post(new EventUpdateUI(EventUpdateUI.UI.BTN_STREAM).setStreamSate(StreamState.STREAMING));

            // Set last, after the timer and UI are started, so the toggle sees a running recording
            // only once setup succeeded.
            emptyVideoFile = prepareVideoFileInfoForDatabase(mOutputFilePath, previewPath);
        } else {
            EventUpdateUI.postStartVideoRecorderError();
            ErrorHandler.getInstance().setError(new Exception(), "Start video recorder failure - output media file path is null");
        }
    }

    @Override
    public void takePhotoAction(String photoTag) {
        takePhotoAction(PhotoHelper.makeArgumentsByTag("PHOTO_TAG", photoTag, null));
    }

    @Override
    public void takePhotoAction(Bundle bundle) {
        String photoTag = PhotoHelper.getArgumentFromBundle(bundle, "PHOTO_TAG", String.class, null);
        boolean shouldTakePhotoReturnAttachment = PhotoHelper.getArgumentFromBundle(bundle, "TAKE_PHOTO_AS_ATTACHMENT", Boolean.class, false);

    }

    /**
     * Both arguments are ignored; the record comes from the model's factory for an empty offline
     * video.
     */
    private UploadFiles prepareVideoFileInfoForDatabase(String path, String preview) {
        return UploadFiles.createEmptyOfflineVideoUploadFile();
    }

    private void updateVideoFileInfoForDatabase(UploadFiles videoFile){
        // Only type 0 records are updated, with the timer value converted to whole seconds.
        if (null!=videoFile && 0 == videoFile.getType()) {
            videoFile.setDuration((int) timerManager.getValue().longValue() / 1000);
            videoFile.save();
        }
    }

    private void saveFileInfoToDatabase(String path, int type, int duration, String preview, String tag) {

        // ValidateFile is consulted only when isStreaming reports false.
        if (isStreaming() || (!isStreaming() && ValidateFile.validationFile(path) == ValidateFile.FilesStatus.VALID_FILE)) {
            if (Users.getUserBySession(SessionPrefs.getSession()) == null) {
                // Ensures a user row exists for the session before it is attached to the record.
                Users.updateUserBySession(SessionPrefs.getSession(), null);
            }

            File file = new File(path);

            if (file.exists() && file.length() != 0) {

                // A preview that is given but missing or empty aborts the save with a snapshot
                // error, and the record is left untouched.
                if (preview != null) {

                    File filePreview = new File(preview);
                    if (!filePreview.exists() || filePreview.length() == 0) {
                        EventUpdateUI.postSaveSnapshotError();
                        return;
                    }
                }

                //assign the preview as thumbnail of the selected claim
                Claims claim = Claims.getSelectedCurrentTicket();
                if (claim != null) {
                    claim.setThumbnailPath(preview);
                    claim.setRefreshedAtSync(System.currentTimeMillis());
                    claim.save();
                }

                //update existing file or create a new one
                UploadFiles uploadFile;
                // Type 0 reuses the placeholder created at start. Any other type gets a new
                // record, which is linked to the running video with the current timer seconds as
                // its position.
                if (type == 0) {
                    if (emptyVideoFile != null) {
                        uploadFile = emptyVideoFile;
                    } else {
                        uploadFile = new UploadFiles();
                    }
                } else {
                    uploadFile = new UploadFiles();
                    if (null != emptyVideoFile) {
                        uploadFile.setVideoLinkId(emptyVideoFile.getId());
                        uploadFile.setPosition(String.valueOf(CommonSingleton.getInstance().getVideoTimerValue()));
                    }
                }

                // Type 2 is marked as an image attachment.
                if (2 == type) {
                    uploadFile.setAttachmentType("image");
                }

                uploadFile.setStatus(-3);
                uploadFile.setClaims(claim);
                if (claim != null)
                    uploadFile.setClaimId(claim.getTicketId());
                // Ends the offline demonstration started in startRecording and stores its result
                // on the record.
                uploadFile.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration(claim));
                uploadFile.setUser(Users.getUserBySession(SessionPrefs.getSession()));
                uploadFile.setType(type);
                uploadFile.setFilePath(path);
                uploadFile.setThumbnailPath(preview);
                uploadFile.setCreateDateTime(new Date());
                uploadFile.setContentCreatedAt(new Date().getTime());
                uploadFile.setFileSize(file.length());
                uploadFile.setSyncTimestamp(System.currentTimeMillis());
                uploadFile.setCallStatus(CommonSingleton.getInstance().isGSMCallActive());
                uploadFile.addFileTag(tag);
                Location location = LvgLocationManager.getCurrentLocation();
                if (location != null) {
                    uploadFile.setLongitude(location.getLongitude());
                    uploadFile.setLatitude(location.getLatitude());
                }
                uploadFile.save();
                // After saving, the singleton's current upload file is cleared, the claim's file
                // count goes up by one, and offline file processing is started.
                CommonSingleton.getInstance().setCurrentUploadFile(null);

                if (claim != null) {
                    claim.setTotalFiles(claim.getTotalFiles() + 1);
                    claim.save();
                }

                EventPrepareOfflineFiles.postStartProcessFile();

            } else {
                // A missing or empty file for a video removes the placeholder, first unlinking
                // photos that point at it so they are not left with a stale video id.
                if (type == 0) {
                    /*
                     * unlink attached photos from the video before removing it
                     * */

                    List<UploadFiles> photosList = emptyVideoFile.getLinkPhotos();
                    if (!photosList.isEmpty()) {
                        for (UploadFiles photo : photosList) {
                            photo.setVideoLinkId(0L);
                            photo.setPosition(null);
                            photo.save();
                        }
                    }

                    emptyVideoFile.delete();
                    emptyVideoFile = null;

                    EventUpdateUI.postSaveVideoError();
                } else {
                    EventUpdateUI.postSaveSnapshotError();
                }
            }
        } else {

            // When validation fails, only the placeholder is deleted; the field keeps its
            // reference.
            if (null != emptyVideoFile)
                emptyVideoFile.delete();
        }
    }
}
