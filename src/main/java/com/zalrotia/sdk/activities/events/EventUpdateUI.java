/*
 * Defines the event posted on the default EventBus to drive UI changes. Each instance carries a UI
 * element tag plus only the fields that element needs; the other fields keep their Java defaults
 * (null, 0, false). Callers normally use the static post methods, which build the event through
 * chained setters that return this and post it at once. Most setters are private, so outside code
 * can only use setStreamSate, setTimerSec and the public fields. Subscribers read element to know
 * which of the fields its post method filled.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.greenrobot.eventbus.EventBus;

public class EventUpdateUI {

    public enum LatencyIndicator {
        LATENCY_HIG(1, -1374442),
        LATENCY_MED(2, -16384),
        LATENCY_LOW(3, -10502878),
        LATENCY_UNK(0, -10502878)
        ;
        private int latency;
        private int color;
        LatencyIndicator(int latency, int color) {
            this.latency = latency;
            this.color = color;
        }
        public int getValue() {
            return this.latency;
        }
        public int getColor() {
            return this.color;
        }
        /**
         * Linear scan over the four constants. Any value not matched, e.g. 7 or -1, yields
         * LATENCY_UNK rather than null, so callers never need a null check.
         */
        public static LatencyIndicator getByValue(int value) {
            for (LatencyIndicator val : LatencyIndicator.values()) {
                if (val.getValue() == value) return val;
            }
            return LatencyIndicator.LATENCY_UNK;
        }
    }

    public enum CallState {
        OFF_CALL_STATUS,
        ON_CALL_STATUS
    }

    /**
     * Tag telling subscribers which widget or action an event targets, and therefore which payload
     * fields are set.
     */
    public enum UI {
        BTN_FLESH_LIGHT,
        BTN_STREAM,
        ICON_CALL,
        INFO_STREAM,
        LATENCY,
        TAKE_SNAPSHOT_START,
        TAKE_SNAPSHOT_RELEASE,
        TAKE_SNAPSHOT_RESULT,
        REFRESH_APP_WORK_MODE,
        PROGRESS,
        SNAPSHOT_UPLOAD_ALERT,
        SNAPSHOT_UPLOAD_COUNT,
        SAVE_VIDEO_ERROR,
        SAVE_SNAPSHOT_ERROR,
        START_VIDEO_ROCORDER_ERROR,
        DOWNLOAD_FILE_RESULT,
        DOWNLOAD_FILE_PROGRESS,
        DOWNLOAD_FILE_ERROR,
        ADJUST_STREAM_START,
        ADJUST_STREAM_STOP,
        FILE_SAVE_STARTED,
        FILE_SAVE_STOPPED
    }

    /**
     * These payload fields are public and mutable, and each is meaningful only for the UI tags
     * whose post method sets it.
     */
    public int timerSec;
    public StreamState streamState;
    public UI element;
    public String code;
    public String timer;
    public String message;
    public boolean isNoMessage;
    public boolean isFlashlight;
    public LatencyIndicator level;
    public boolean isSnapshotSuccess;
    public int snapshotCount;
    public int attachmentId;
    public int progress;
    public CallState callState;

    public EventUpdateUI(UI element) {
        this.element = element;
    }

    /**
     * True only for a non-null, non-empty message. For example, postUISaveFileStopped("") yields
     * false, as does any event whose post method never sets message.
     */
    public boolean isHasMessages() {
        return null != message && !message.isEmpty();
    }

    private EventUpdateUI setFlashlight(boolean isFlashlight) {
        this.isFlashlight = isFlashlight;
        return this;
    }
    public EventUpdateUI setStreamSate(StreamState v) {
        this.streamState = v;
        return this;
    }

    private EventUpdateUI setCallSate(CallState callState) {
        this.callState = callState;
        return this;
    }

    private EventUpdateUI setTimer(String value) {
        this.timer = value;
        return this;
    }

    private EventUpdateUI setCode(String value) {
        this.code = value;
        return this;
    }

    private EventUpdateUI setMessage(String value) {
        this.message = value;
        return this;
    }

    private EventUpdateUI setNoMessage(boolean value) {
        this.isNoMessage = value;
        return this;
    }

    private EventUpdateUI setLevel(LatencyIndicator value) {
        this.level = value;
        return this;
    }

    /**
     * Stores the argument as given into isSnapshotSuccess, and postTakeSnapshotResult passes its
     * flag straight through.
     */
    private EventUpdateUI setSnapshotError(boolean value) {
        this.isSnapshotSuccess = value;
        return this;
    }

    private EventUpdateUI setSnapshotCount(int value) {
        this.snapshotCount = value;
        return this;
    }

    private EventUpdateUI setAttachmentId(int value) {
        this.attachmentId = value;
        return this;
    }

    private EventUpdateUI setProgress(int value) {
        this.progress = value;
        return this;
    }

    public int getTimerSec() {
        return timerSec;
    }

    public EventUpdateUI setTimerSec(int timerSec) {
        this.timerSec = timerSec;
        return this;
    }

    /**
     * INFO_STREAM carries the timer both as a display string and as a value in seconds, plus a
     * code string.
     */
    public static void postUpdateStreamInfo(String timerInfo, int timerSec, String code) {
        EventBus.getDefault().post(new EventUpdateUI(UI.INFO_STREAM).setCode(code).setTimer(timerInfo).setTimerSec(timerSec));
    }
    public static void postUpdateLatency(LatencyIndicator level) {
        EventBus.getDefault().post(new EventUpdateUI(UI.LATENCY).setLevel(level));
    }
    public static void postTakeSnapshot() {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_START));
    }
    public static void postReleaseTakeSnapshotButton() {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_RELEASE));
    }
    /**
     * The flag lands in isSnapshotSuccess, so subscribers read the result there.
     */
    public static void postTakeSnapshotResult(boolean value) {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_RESULT).setSnapshotError(value));
    }
    public static void postSaveVideoError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.SAVE_VIDEO_ERROR));
    }
    public static void postStartVideoRecorderError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.START_VIDEO_ROCORDER_ERROR));
    }
    public static void postSaveSnapshotError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.SAVE_SNAPSHOT_ERROR));
    }
    public static void postCallState(CallState callState) {
        EventBus.getDefault().post(new EventUpdateUI(UI.ICON_CALL).setCallSate(callState));
    }
    /**
     * contentDescription travels in message, so isHasMessages reports whether one was given.
     */
    public static void postFlashState(boolean isFlash, String contentDescription) {
        EventBus.getDefault().post(new EventUpdateUI(UI.BTN_FLESH_LIGHT).setFlashlight(isFlash).setMessage(contentDescription));
    }

    public static void postRefreshWorkMode() {
        EventBus.getDefault().post(new EventUpdateUI(UI.REFRESH_APP_WORK_MODE));
    }

    /**
     * Posts only when the library variant is BASE or the application type equals 5, and only when
     * PhotoFiles reports a non-zero count. For example, a count of 0 posts nothing, so no empty
     * alert is raised.
     */
    public static void postShowDialogSnapshotUploadAlert() {
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE ||
                ApplicationType.getApplicationType() == 5) {
            int snapshotCount = PhotoFiles.getCount();
            if (snapshotCount != 0) {
                EventBus.getDefault().post(new EventUpdateUI(UI.SNAPSHOT_UPLOAD_ALERT).setSnapshotCount(snapshotCount));
            }
        }
    }

    /**
     * Unlike the alert above, this posts with no conditions, including when the count is 0.
     */
    public static void postUpdateSnapshotUploadCount() {
        EventBus.getDefault().post(new EventUpdateUI(UI.SNAPSHOT_UPLOAD_COUNT).setSnapshotCount(PhotoFiles.getCount()));
    }

    public static void postDownloadFileResult(int attachmentId) {
        EventBus.getDefault().post(new EventUpdateUI(UI.DOWNLOAD_FILE_RESULT).setAttachmentId(attachmentId));
    }

    /**
     * Sets both attachmentId and progress, and progress is passed through without any range check.
     */
    public static void postDownloadFileProgress(int attachmentId, int progress) {
        EventBus.getDefault().post(new EventUpdateUI(UI.DOWNLOAD_FILE_PROGRESS).setAttachmentId(attachmentId).setProgress(progress));
    }

    public static void postDownloadFileError(int attachmentId) {
        EventBus.getDefault().post(new EventUpdateUI(UI.DOWNLOAD_FILE_ERROR).setAttachmentId(attachmentId));
    }

    public static void postUIAdjustStreamStart() {
        EventBus.getDefault().post(new EventUpdateUI(UI.ADJUST_STREAM_START));
    }

    public static void postUIAdjustStreamStop() {
        EventBus.getDefault().post(new EventUpdateUI(UI.ADJUST_STREAM_STOP));
    }

    public static void postUISaveFileStarted() {
        EventBus.getDefault().post(new EventUpdateUI(UI.FILE_SAVE_STARTED));
    }

    public static void postUISaveFileStopped(String message) {
        EventBus.getDefault().post(new EventUpdateUI(UI.FILE_SAVE_STOPPED).setMessage(message));
    }

    /**
     * BTN_STREAM is the only tag whose post method sets streamState.
     */
    public static void postUIUpdateStreamBtn(StreamState streamState) {
        EventBus.getDefault().post(new EventUpdateUI(UI.BTN_STREAM).setStreamSate(streamState));
    }

}
