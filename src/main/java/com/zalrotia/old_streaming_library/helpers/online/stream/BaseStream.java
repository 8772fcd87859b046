/*
 * Drives one live RTMP streaming session for an Android activity, from the user's start/stop
 * toggle through the server requests to the encoder start, and on to stopping on errors, timeouts
 * or changes of quality. The activity lifecycle feeds in through onResume/onPause: pausing stops
 * the encoder, and resuming offers to continue a session that is still open. Starting runs
 * networkRequest, which fetches settings, then a demonstration, then a video record, and then
 * calls startStream, which hands off to the subclass's onBaseStartStream. Every stop reason comes
 * back through processStopStream, which either restarts at another quality or tears down and
 * alerts the user. Streaming flags, the demonstration, the video and the stream info live in
 * CommonSingleton, which all of these methods read and write.
 */
package com.zalrotia.old_streaming_library.helpers.online.stream;

import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.old_streaming_library.helpers.DebugStream;
import com.zalrotia.old_streaming_library.helpers.UIStream;
import com.zalrotia.old_streaming_library.helpers.online.HeartbeatManager;
import com.zalrotia.old_streaming_library.helpers.online.quality.Quality;
import com.zalrotia.old_streaming_library.helpers.online.quality.StreamQualityMode;
import com.zalrotia.old_streaming_library.helpers.online.quality.StreamQualitySettings;
import com.zalrotia.old_streaming_library.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.old_streaming_library.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStartStream;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.RxCallable;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;
import com.zalrotia.streamingV2.rtplibrary.network.VideoStreamBandwidth;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subclasses supply the encoder through onBaseStartStream/onBaseStopStream and receive timer ticks
 * in onTimer. The RTMP client calls back through the ConnectCheckerRtmp methods, and the activity
 * lifecycle through the LifecycleObserver annotations.
 */
public abstract class BaseStream extends UIStream implements ConnectCheckerRtmp, LifecycleObserver {

    private static final String TAG = BaseStream.class.getSimpleName() + "Debug";

    protected AppCompatActivity activity;
    /**
     * Static, so a single TimerManager is created by the first instance and then shared by all
     * later instances; each constructor installs its own tick callback on it.
     */
    protected static TimerManager timerManager;
    /**
     * objectType and objectId are kept as fields, so when neither app-type branch in
     * networkRequest assigns them, the values from an earlier call are sent again.
     */
    private String objectType = null;

    private Integer objectId = null;

    protected HeartbeatManager heartbeatManager;

    /**
     * Number of heartbeats in a row whose latency level was 1 or less; reaching 5 forces a quality
     * decrease.
     */
    private int stopCount = 0;

    /**
     * Counts adjust restarts that were requested while already in LD_MODE; the second one gives up
     * and stops the stream instead of restarting.
     */
    private int restartCounter = 0;

    /**
     * Only ever cleared in the shown code; onConnectionSuccessRtmp posts an adjust-stop UI update
     * only while it equals ADJUST_STREAM_STOP.
     */
    private EventToggleStream.Event streamEvent = null;

    /**
     * Snapshot of streamState taken when snapshot processing starts, so that SNAPSHOT_PROCESS_STOP
     * knows whether to restart streaming.
     */
    private StreamState currentState;

    /**
     * Current stage of the stream as set by changeStreamState; it is separate from the
     * CommonSingleton streaming flag, which changeStreamState sets only for STREAMING.
     */
    private StreamState streamState;

    /**
     * True while the stream was stopped for a snapshot; processStopStream resets it for every stop
     * reason.
     */
    protected boolean isProcessingSnapshot = false;

    public String photoTag;

    public BaseDemonstrationManager demonstrationManager;

    /**
     * Holds the subscription of networkRequest so that onPause can cancel requests still in
     * flight; once disposed it must be replaced before reuse.
     */
    private CompositeDisposable pauseDisposable = new CompositeDisposable();

    public BaseStream(AppCompatActivity activity) {
        this.activity = activity;
        // Registering as an observer is what makes the @OnLifecycleEvent methods below run for
        // this activity.
        activity.getLifecycle().addObserver(this);

        // Stores the device's Settings.Secure.ANDROID_ID as the device uid in the shared app
        // settings.
        String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        CommonSingleton.getInstance().getAppSetting().setUidDevice(androidID);

        EventDebugLog.postLogMessage("Configuration stream client");
        heartbeatManager = new HeartbeatManager();

        streamState = StreamState.NOT_STREAM;

        if (timerManager == null) {
            timerManager = new TimerManager();
        }
        // Runs on each timer tick; ticks are ignored while no demonstration is set, because the UI
        // update below reads the demonstration's code.
        timerManager.setOnTimer(message -> {
            if (CommonSingleton.getInstance().getDemonstration() == null) {
                return;
            }
            this.onTimer(message);
            CommonSingleton.getStreamInfo().setDuration(message.minutes);
            // sessionDuration is divided by 1000 before storing, so 90500 becomes 90; the integer
            // division drops the remainder.
            CommonSingleton.getInstance().setVideoTimerValue((int) (message.sessionDuration / 1000L));
            EventDebugLog.postLogBitrate(CommonSingleton.getStreamInfo().getBitrate());
            EventUpdateUI.postUpdateStreamInfo(message.durationStr, message.seconds, CommonSingleton.getInstance().getDemonstration().getCode());
            // Caps a session at 60 minutes: the TIMEOUT stop event reaches processStopStream,
            // which stops the stream and shows the max-length dialog.
            if (message.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLiveCycleResume() {
        onResume();
    }

    /**
     * The flashlight flag is saved before turnFlashlight(false) and written back afterwards, so
     * the light goes off while paused but the stored choice stays as the user left it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLiveCyclePause() {
        onPause();
        boolean isFlash = CommonSingleton.getInstance().isFlashlight();
        turnFlashlight(false);
        CommonSingleton.getInstance().setIsFlashlight(isFlash);

    }

    /**
     * A GSM call while streaming runs a full pause/resume cycle: the encoder is stopped and the
     * bandwidth listener is dropped, then both are set up again, which may show the resume dialog.
     */
    @Override
    public void processGSMCall() {
        if (isStreaming()) {
            onPause();
            onResume();
        }
    }

    private void onResume() {
        DebugStream.toLog("Resume activity");

        // The listener is registered on every resume and removed in onPause, so bandwidth
        // callbacks only arrive while the activity is in the foreground.
        VideoStreamBandwidth.getInstance().register(new VideoStreamBandwidth.OnStreamListener() {
            @Override
            public void startSendFrame(int state) {
                // onStartStream, which starts the timer and heartbeat, runs only when the listener
                // reports state 2; other states are ignored.
                if (2 == state) {
                    BaseStream.this.onStartStream();
                }
            }

            @Override
            public void sendTCPData(long data, long duration) {
                CommonSingleton.getStreamInfo().setSentVideoData(data);
                CommonSingleton.getStreamInfo().setStartStreamTimeStamp(duration);
            }

            @Override
            public void stopStream() {
                BaseStream.this.onStopStream();
            }

            @Override
            public void networkTCPTimeOut() {
            }
        });

        if (LibraryVariants.BASE == CommonSingleton.getInstance().getAppType()) {
            EventUpdateUI.postUpdateSnapshotUploadCount();
        }

        // A session counts as resumable when the streaming flag survived onPause (it is set there
        // from whether a demonstration exists) and the demonstration is still valid.
        boolean isSession = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();
        // Adding to a disposed RxJava CompositeDisposable disposes the new item at once, so the
        // one disposed in onPause is replaced before networkRequest can use it.
        if (pauseDisposable.isDisposed()) {
            pauseDisposable = new CompositeDisposable();
        }
        // Uses demonstrationManager without a null check, so a subclass must assign it before the
        // first resume. When the dialog is skipped, the ignore flag is reset so that only one
        // resume is skipped.
        if (isSession && !demonstrationManager.isIgnoreShowResumeStreamDialog() && !CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
            LvgDialogs.showResumeStreamDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    NativeSoundHandler.playSound(2);
                    // Display-stream managers restart through a posted start event; the others go
                    // straight back into the settings/demonstration/video request chain.
                    if (demonstrationManager instanceof DisplayStreamDemonstrationManager) {
                        EventStartStream.post();
                    } else {
                        BaseStream.this.networkRequest();

                    }

                }

                @Override
                public void cancel() {
                    // Declining to resume ends the session entirely: demonstration cleared,
                    // streaming flag off, the button reset, and a prompt to upload pending
                    // snapshots.
                    CommonSingleton.getInstance().stopDemonstration();
                    CommonSingleton.getInstance().setDemonstration(null);
                    CommonSingleton.getInstance().setStreaming(false);
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                    EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                }

            });

        } else {
            demonstrationManager.setIgnoreShowResumeStreamDialog(false);
            demonstrationManager.onResume();
        }

    }

    private void onPause() {
        DebugStream.toLog("Pause activity");
        // Cancels any networkRequest chain still running, so its callbacks cannot start a stream
        // after the activity has paused.
        pauseDisposable.dispose();
        if (isStreaming()) {
            stopStream();
            // The stream is stopped, but the streaming flag stays true while a demonstration
            // exists; this lets onResume offer to continue the same session.
            CommonSingleton.getInstance().setStreaming(CommonSingleton.getInstance().getDemonstration() != null);
        }
        VideoStreamBandwidth.getInstance().unregister();
        // Starts the upload job service at once on every pause, whether or not a stream was
        // running.
        LvgUploadJobService.startImmediately(TAG);
    }

    @Override
    public void toggleStream(EventToggleStream rtmpStream) {

        CommonSingleton.getDebug().setHeartbeatEnable(true);

        // With no connection, every toggle event, snapshot events included, ends here: it shows an
        // alert and forces the state to NOT_STREAM.
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
            CommonSingleton.getInstance().setStreaming(false);
            changeStreamState(StreamState.NOT_STREAM);
            return;
        }

        // Snapshot start pauses a running stream and remembers its state; snapshot stop restarts
        // only when that remembered state was STREAMING, so a stream that was still
        // STARTING_STREAM is not restarted.
        if (rtmpStream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_START) {
            if (isStreaming()) {
                currentState = streamState;
                isProcessingSnapshot = true;
                stopStream();
            } else {
                currentState = StreamState.NOT_STREAM;
            }
        } else if (rtmpStream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_STOP) {
            if (currentState == StreamState.STREAMING) {
                isProcessingSnapshot = false;
                networkRequest();
            }
        } else if (isStreaming()) {
            AuditMobileConnectivityLog.stopStream("user_stopped_stream");

            CommonSingleton.getInstance().setStreaming(false);
            stopStream();
            // In the BASE variant a user stop also ends the demonstration, so the next start
            // requests a new one; pending snapshot files trigger the upload prompt.
            if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE) {
                CommonSingleton.getInstance().setDemonstration(null);
                if (PhotoFiles.getCount() > 0) {
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                }
            }

        } else {
            // When a demonstration choice is pending, the dialog decides whether to clear the
            // current demonstration (ok) or keep it (cancel) before starting. The flag is cleared
            // right away, without waiting for the dialog, so the question is asked only once.
            if (CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
                LvgDialogs.showResumeDemonstration(activity, "showResumeDemonstration", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().setDemonstration(null);
                        changeStreamState(StreamState.STARTING_STREAM);
                        networkRequest();
                    }

                    @Override
                    public void cancel() {
                        changeStreamState(StreamState.STARTING_STREAM);
                        networkRequest();
                    }
                });
                CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
            } else if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
                // PRO syncs the selected ticket with the server first and starts only from the
                // success callback; a failure posts a stop event instead.
                updateTicketIfLocal(() -> {
                    changeStreamState(StreamState.STARTING_STREAM);
                    demonstrationManager.onStartStream();
                    networkRequest();
                });
            } else {
                changeStreamState(StreamState.STARTING_STREAM);
                networkRequest();
            }

        }
    }

    @Override
    public void processHeartBeat(EventHeartbeat heartbeat) {
        EventDebugLog.postLogHeartbeatInfo(heartbeat.heartbeatDuration, heartbeat.video);
        EventDebugLog.postLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
        if (heartbeat.video != null) {
            // A latency level above 1 resets the counter. With levels 1,1,1,1,1 the fifth
            // heartbeat reaches stopCount 5 and requests a decrease; processing of that heartbeat
            // ends there.
            if (heartbeat.video.latencyData.level > 1) {
                stopCount = 0;
            } else {
                stopCount++;
                if (stopCount >= 5) {
                    EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                    return;
                }
            }
            DebugStream.toLog(heartbeat.video.latencyData.toString());

            // Quality changes are considered only after streamDuration exceeds
            // CHANGE_TO_HD_TIMEOUT (60000), and never while the AR screen is active.
            if (heartbeat.streamDuration > CHANGE_TO_HD_TIMEOUT) {
                if (CommonSingleton.getInstance().isArScreenActive()) {
                    return;
                }
                // Upgrade rule: in MD_MODE with heartbeatDuration under 350, and HD not locked, a
                // stop for increase is posted, but only if the HD bitrate differs from the current
                // one. Any other case falls to the else branch, where only a duration above 1000
                // decreases; for example MD at 800 does nothing, while MD or HD at 1200 steps
                // down.
                if (CommonSingleton.getInstance().getOldStreamQualityMode() == StreamQualityMode.MD_MODE
                        && heartbeat.heartbeatDuration < MINIMAL_HEARTBEAT_PING_TO_HD) {

                    if (!StreamQualityMode.isLockHDQuality()) {
                        Quality oldQuality = StreamQualitySettings.getInstance().getQuality(CommonSingleton.getInstance().getOldStreamQualityMode());
                        Quality hdQuality = StreamQualitySettings.getInstance().getQuality(StreamQualityMode.HD_MODE);

                        if (hdQuality.getVideoBitrate() != oldQuality.getVideoBitrate()) {
                            DebugStream.toLog("change bitrate to HD->" + hdQuality.getVideoBitrate() + " current -> "
                                    + oldQuality.getVideoBitrate());
                            EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_INC_QUALITY, EventStopStream.Source.HEARTBEAT);
                        }
                    }

                } else {
                    if (heartbeat.heartbeatDuration > 1000) {
                        EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                    }
                }
            }
        }
    }

    @Override
    public void processStopStream(EventStopStream stopStream) {
        EventDebugLog.postLogMessage(stopStream.getLogString());
        DebugStream.toLog("Stop reason: " + stopStream.reason.getReason() + ", name: " + stopStream.reason.name());
        isProcessingSnapshot = false;
        // The connection-class reasons and the session/Wi-Fi reasons end the stream and alert the
        // user. The two HEARTBEAT reasons do not stop anything here; they only ask
        // changeQualityStream for a restart at the next level.
        switch (stopStream.reason) {
            case NO_CONNECTION_REASON:
            case CHANGE_QUALITY_REASON:
            case API_REQUEST_DEMONSTRATION:
            case API_REQUEST_VIDEO:

                // Clearing streamEvent stops a later onConnectionSuccessRtmp from posting another
                // adjust-stop UI update.
                streamEvent = null;
                EventUpdateUI.postUIAdjustStreamStop();
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                // prepare() on the shared timer runs only for these connection and session stops,
                // not for timeout or other errors.
                timerManager.prepare();
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null, activity.getString(R.string.poor_connection), null);
                break;
            case SESSION_REASON:
            case BAD_WIFI_SIGNAL_REASON:
                streamEvent = null;
                // The adjust-stop UI update is skipped while the AR screen is shown.
                if (!CommonSingleton.getInstance().isArScreenActive()) {
                    EventUpdateUI.postUIAdjustStreamStop();
                }
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                timerManager.prepare();
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
                break;
            case HEARTBEAT_REASON_DEC_QUALITY:
                changeQualityStream(StreamQualityMode.decLevel(CommonSingleton.getInstance().getOldStreamQualityMode()));
                AuditMobileConnectivityLog.adjustStream("decrease_quality_type");

                break;
            case HEARTBEAT_REASON_INC_QUALITY:
                changeQualityStream(StreamQualityMode.incLevel(CommonSingleton.getInstance().getOldStreamQualityMode()));
                DebugStream.toLog("Curent" + CommonSingleton.getInstance().getStreamQualityMode().getModeName());
                AuditMobileConnectivityLog.adjustStream("increase_quality_type");

                break;
            case TIMEOUT_ACTION_REASON:
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "DialogMaxLengthDemo", activity.getString(R.string.warning), activity.getString(R.string.max_length_demo_reached), null);

                break;
            case EVENT_BUS_EXCEPTION:
            case EVENT_BUS_NO_SUBSCRIBER:

                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "showUnexpectedErrorAlert", null, activity.getString(R.string.error_unexpected_fatal), null);
                break;
            case WOWZA_REASON:
            case WOWZA_REASON_CREDENTIALS:

                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                // An alert appears for these reasons only when the event carries a message; an
                // empty or null message stops silently.
                if (!TextUtils.isEmpty(stopStream.message)) {
                    LvgDialogs.showErrorAlert(activity, "ErrorAlert", "Wowza Error", stopStream.message, null);
                }
                break;

            default:
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                if (!TextUtils.isEmpty(stopStream.message)) {
                    LvgDialogs.showErrorAlert(activity, "ErrorAlert", "Base Stream Error", stopStream.message, null);
                }
                break;
        }
    }

    @Override
    public boolean isStreaming() {
        return CommonSingleton.getInstance().isStreaming();
    }

    @Override
    public boolean isProcessingSnapshot() {
        return isProcessingSnapshot;
    }

    /**
     * Called by the RTMP client once connected; only here does the state become STREAMING, which
     * through changeStreamState also sets the shared streaming flag to true.
     */
    @Override
    public void onConnectionSuccessRtmp() {
        if (streamEvent == EventToggleStream.Event.ADJUST_STREAM_STOP) {
            streamEvent = null;
            EventUpdateUI.postUIAdjustStreamStop();
        }

        changeStreamState(StreamState.STREAMING);
        CommonSingleton.getInstance().startDemonstration();
        DebugStream.toLog("Start stream action: Streaming");
        DebugStream.toLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
    }


    /**
     * An RTMP failure is turned into a SESSION_REASON stop, so processStopStream stops the encoder
     * and shows the no-network alert.
     */
    @Override
    public void onConnectionFailedRtmp(String reason) {
        DebugStream.toLog("Stop stream by RTMP client: " + reason);
        EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR
                , activity.getString(R.string.server_con_unavailable));
    }

    /**
     * A disconnect only stops the timer and heartbeat through onStopStream; it does not change
     * streamState or the streaming flag.
     */
    @Override
    public void onDisconnectRtmp() {
        onStopStream();
    }

    @Override
    public void onAuthErrorRtmp() {

    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    /**
     * Runs the callback only for the PRO variant and only after the ticket sync succeeds; for any
     * other variant the callback is never run.
     */
    protected void updateTicketIfLocal(onUpdateTicket onUpdateTicket) {
        if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
            Claims.syncWithServerIfNeed(Claims.getSelectedCurrentTicket(), new Callback<Claims>() {
                @Override
                public void success(Claims returnedTicket, Response response) {
                    if (onUpdateTicket != null) {
                        onUpdateTicket.update();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Rest.processUIError(error);
                    // A failed sync shows the REST error to the user and then posts a stop, so the
                    // start that was waiting on this callback never happens.
                    EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                }
            });
        }
    }

    /**
     * Final step of networkRequest: it resets stream info, makes sure a StreamActivityResult
     * exists to count videos, then starts the encoder at the quality of the old quality mode.
     */
    private void startStream(String url) {
        CommonSingleton.getStreamInfo().reset();

        StreamActivityResult streamActivityResult = CommonSingleton.getInstance().getStreamActivityResult();
        if (streamActivityResult == null) {
            streamActivityResult = new StreamActivityResult();
            CommonSingleton.getInstance().setStreamActivityResult(streamActivityResult);
        }
        // Incremented once per encoder start, so restarts for quality changes are counted as well.
        streamActivityResult.incVideoCount();

        AuditMobileConnectivityLog.startStream();
        Quality quality = StreamQualitySettings.getInstance().getQuality(CommonSingleton.getInstance().getOldStreamQualityMode());
        DebugStream.toLog("Start stream with quality -> " + quality.getVideoBitrate() + " Tag -> " + CommonSingleton.getInstance().getStreamQualityMode());
        onBaseStartStream(quality, url);
    }

    abstract protected void onBaseStopStream();

    /**
     * Implementations receive the quality chosen from the old quality mode and the rtmp URL built
     * in networkRequest.
     */
    abstract protected void onBaseStartStream(Quality quality, String videoUrl);

    /**
     * The state moves through STOPPING_STREAM to NOT_STREAM around the subclass stop, so the
     * stream button sees both changes. The shared streaming flag is left as it is; callers clear
     * it when the session should end.
     */
    protected void stopStream() {
        changeStreamState(StreamState.STOPPING_STREAM);
        DebugStream.toLog("Stop stream action: Stopping");
        onBaseStopStream();
        changeStreamState(StreamState.NOT_STREAM);
        DebugStream.toLog("Stop stream action: Stop");

        CommonSingleton.getInstance().stopDemonstration();
    }

    protected abstract boolean isStreamerNull();

    /**
     * While streaming, any step down from HD locks HD, so the heartbeat logic no longer tries to
     * go back up. Outside LD_MODE a restart is posted at once. In LD_MODE the first request
     * restarts (counter becomes 1) and the second (counter 2) locks HD, stops with
     * CHANGE_QUALITY_REASON and resets the counter. When not streaming, nothing but logging
     * happens.
     */
    private void changeQualityStream(StreamQualityMode nextQuality) {
        DebugStream.toLog("Change quality:" + CommonSingleton.getInstance().getOldStreamQualityMode().getModeName() + "->" + nextQuality.getModeName());

        if (isStreaming()) {
            if (CommonSingleton.getInstance().getOldStreamQualityMode() == StreamQualityMode.HD_MODE &&
                    nextQuality != StreamQualityMode.HD_MODE) {
                StreamQualityMode.setLockHDQuality(true);
            }
            if (CommonSingleton.getInstance().getOldStreamQualityMode() != StreamQualityMode.LD_MODE) {
                restartCounter = 0;
                EventToggleStream.postAdjustStart();
            } else {
                if (++restartCounter < 2) {
                    EventToggleStream.postAdjustStart();
                } else {
                    StreamQualityMode.setLockHDQuality(true);
                    EventStopStream.stopStream(EventStopStream.Reason.CHANGE_QUALITY_REASON, EventStopStream.Source.CHANGE_QUALITY);
                    restartCounter = 0;
                }
            }
        }

        DebugStream.toLog("Set current quality:" + nextQuality.getModeName());
    }

    protected abstract void onTimer(TimerManager.TimerMessage timerMessage);

    public StreamState getStreamState() {
        return streamState;
    }

    /**
     * Only STREAMING sets the shared streaming flag to true; every other state leaves the flag
     * alone. Each change is posted to the UI so the stream button follows it.
     */
    public void changeStreamState(StreamState streamState) {
        this.streamState = streamState;
        switch (this.streamState) {
            case STREAMING:
                CommonSingleton.getInstance().setStreaming(true);
                break;
        }
        EventUpdateUI.postUIUpdateStreamBtn(streamState);
    }


    protected void networkRequest() {
        Log.d(TAG, "will do networkRequest");
        // PRO ties the settings request to the selected ticket unless that ticket is local only;
        // BASE uses the ticket id from the VoIP preferences when one is present.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            Claims selectedCurrentTicket = Claims.getSelectedCurrentTicket();
            if (selectedCurrentTicket != null && !selectedCurrentTicket.isLocal()) {
                objectType = "ticket";
                objectId = selectedCurrentTicket.getTicketId();
            }
        }

        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            if (VoipController.getPrefs().getTicketId() != null) {
                objectType = "ticket";
                objectId = VoipController.getPrefs().getTicketId();
            }
        }
        DebugStream.toLog("Get setting: object -> " + objectType + " objectId ->" + objectId);
        // Three calls run in sequence on the computation scheduler: settings, then a
        // demonstration, then a video. The subscription goes into pauseDisposable so that onPause
        // can cancel it.
        pauseDisposable.add(Observable.fromCallable(new RxCallable.GetSettings(objectType, objectId))
                .subscribeOn(Schedulers.computation())
                .flatMap(settings -> {
                    DebugStream.toLog("Get setting: success");
                    CommonSingleton.getInstance().setServerSetting(settings);
                    DebugStream.toLog("Update quality");
                    // Quality settings are refreshed from the newly stored server settings before
                    // any quality is read for the video.
                    StreamQualitySettings.getInstance().update();

                    DebugStream.toLog("Validate demonstration");
                    // A still-valid demonstration is reused, which keeps its code and timer;
                    // otherwise the shared timer is prepared and a new demonstration is created
                    // for the selected ticket with the current time.
                    if (CommonSingleton.getInstance().isValidDemonstration()) {
                        DebugStream.toLog("Valid, get last demonstration ");
                        return Observable.fromCallable(new RxCallable<Demonstration>(CommonSingleton.getInstance().getDemonstration()));
                    } else {
                        timerManager.prepare();
                        DebugStream.toLog("Invalid or new demonstration, get new demonstration ");
                        return Observable.fromCallable(new RxCallable.GetDemonstration(Claims.getSelectedCurrentTicket(), new Date())).subscribeOn(Schedulers.computation());
                    }
                })
                .flatMap(demonstration -> {
                    Audit.add(JSONAudit.create().level("tenant").objectType("Demonstration").objectId(Integer.toString(demonstration.getId())).eventType("create").eventStatus("success"));

                    CommonSingleton.getStreamInfo().reset();
                    CommonSingleton.getInstance().setDemonstration(demonstration);
                    CommonSingleton.getInstance().setLastSyncTime(System.currentTimeMillis());
                    changeStreamState(StreamState.STARTING_STREAM);
                    // The video record is created with the current stream quality mode, while
                    // startStream picks the bitrate from the old quality mode.
                    Video video = Video.create(CommonSingleton.getInstance().getDemonstration().getId(), CommonSingleton.getInstance().getStreamQualityMode());
                    return Observable.fromCallable(new RxCallable.GetVideo(video)).subscribeOn(Schedulers.computation());
                })
                .subscribe(video -> {
                    CommonSingleton.getInstance().setVideo(video);
                    Audit.add(JSONAudit.create().level("tenant").objectType("Video").objectId(Integer.toString(video.getId())).eventType("create").eventStatus("success"));

                    String videoUuid = video.getVideoUUID();
                    String defaultUrl = "rtmp://" + CommonSingleton.getInstance().getServerSetting().getStreamingServerHost() + ":" + CommonSingleton.getInstance().getServerSetting().getStreamingServerPort() + "/live/" + videoUuid;
                    String url = video.isSettingValid() ? "rtmp://" + video.getSettings().getStreamingServerHost() + ":" + video.getSettings().getStreamingServerPort() + "/live/" + videoUuid : defaultUrl;
                    this.startStream(url);

                }, e -> {
                    // Every failure first posts a SESSION_REASON stop, then a second stop chosen
                    // by error type: HTTP and NETWORK errors post UNKNOWN_ERROR_NO_MESSAGE, and
                    // other errors post UNKNOWN_ERROR with its reason text.
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.API_REQUESTS);
                    Log.e(TAG, "error during networkRequest -> " + e.getMessage());
                    e.printStackTrace();
                    if (e instanceof RetrofitError) {
                        Log.e(TAG, "!!!! -> " + e.getMessage());
                        Log.e(TAG, "!!!! -> print stack trace: ");
                        e.printStackTrace();
                        RetrofitError retrofitError = ((RetrofitError) e);
                        Rest.processUIError(retrofitError);
                        switch (retrofitError.getKind()) {
                            case HTTP:
                                if (retrofitError.getSuccessType() == Video.class) {
                                    Log.e(TAG, "!!!! -> Get video object is failed");
                                }

                                if (retrofitError.getSuccessType() == Demonstration.class) {
                                    Log.e(TAG, "!!!! -> Get new demo code is failed");
                                }
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                                break;
                            case NETWORK:
                                Log.e(TAG, "!!!! -> error.getKind() == RetrofitError.Kind.NETWORK");
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                                break;
                            default:
                                Log.e(TAG, "!!!! -> Reason.UNKNOWN_ERROR");
                                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                                break;
                        }
                    } else {
                        ErrorHandler.getInstance().setError(e, "Fatal error.");
                        EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                    }
                }));
    }

    /**
     * Reached from the bandwidth listener's start signal. Without a video record it posts an
     * API_REQUEST_VIDEO stop instead; otherwise it starts the session timer and the heartbeat for
     * the video's UUID.
     */
    @Override
    public void onStartStream() {
        if (CommonSingleton.getInstance().getVideo() == null) {
            EventStopStream.stopStream(EventStopStream.Reason.API_REQUEST_VIDEO, EventStopStream.Source.API_REQUEST_VIDEO);
            return;
        }
        DebugStream.toLog("Streaming started");
        EventDebugLog.postLogStreamStatus("Streaming");
        timerManager.start();
        heartbeatManager.start(CommonSingleton.getInstance().getVideo().getVideoUUID());
        super.onStartStream();
    }

    /**
     * Stops only the timer and heartbeat; the encoder and streamState are handled by stopStream.
     */
    @Override
    public void onStopStream() {
        DebugStream.toLog("Streaming stopped");
        EventDebugLog.postLogStreamStatus("Stopped");
        timerManager.stop();
        heartbeatManager.stop();
    }

    /**
     * Both thresholds are used only in processHeartBeat: 60000 is the stream duration to pass
     * before any change of quality, and 350 is the heartbeat duration to stay under before an
     * upgrade to HD.
     */
    private int CHANGE_TO_HD_TIMEOUT = 60000;
    private int MINIMAL_HEARTBEAT_PING_TO_HD = 350;

    protected abstract void onPreviewStop();

    /**
     * Callback used by updateTicketIfLocal to continue the start once the ticket sync has
     * succeeded.
     */
    protected interface onUpdateTicket {
        void update();
    }

}
