/*
 * Drives a WebRTC streaming session for one activity and follows that activity's lifecycle. The
 * constructor registers the object as a lifecycle observer; each lifecycle event goes to an
 * abstract RTC hook, and resume and pause also run shared logic for the flashlight, the resume
 * dialog and the upload job. toggleStream is the main entry: it checks server availability and
 * connectivity, then handles snapshot pauses, user stops or user starts. A start goes through
 * networkRequest, which either reuses the active call's session or requests a new one; both paths
 * reach startStreamingWithSession, which hands the session to the subclass through
 * onBaseStartStream. State is split between the streamState field, posted to the UI by
 * changeStreamState, and global flags in CommonSingleton such as streaming, demonstration and
 * flashlight.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventStartStream;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.UIStreamWebRTC;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk2.R;
import com.opentok.android.Publisher;

import io.reactivex.disposables.CompositeDisposable;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class WebRTCBaseStream extends UIStreamWebRTC implements LifecycleObserver {

    /**
     * Used as the log tag and also passed as the tag when the upload job is started on pause.
     */
    private static final String TAG = WebRTCBaseStream.class.getSimpleName() + "Debug";

    protected AppCompatActivity activity;

    /**
     * Protected archive timestamps; this class only exposes them through the accessors at the end.
     */
    protected long mSessionStartArchiveTimestamp = 0;
    protected long mSessionStopArchiveTimestamp = 0;
    private String objectType = null;
    private Integer objectId = null;
    public String photoTag;
    private EventToggleStream.Event streamEvent = null;

    /**
     * Not assigned in this class; onResume and the user start path in toggleStream call into it.
     */
    public BaseDemonstrationManager demonstrationManager;

    /**
     * Stream state saved when a snapshot starts, so the snapshot stop event can tell whether to
     * restart streaming.
     */
    private StreamState currentState;
    /**
     * True from a snapshot start that stopped a running stream until the matching snapshot stop
     * restarts it.
     */
    protected boolean isProcessingSnapshot = false;

    /**
     * Disposed in onPause and replaced in onResume, because a disposed CompositeDisposable
     * immediately disposes anything added to it later.
     */
    private CompositeDisposable pauseDisposable = new CompositeDisposable();

    /**
     * Local phase of the stream; it is kept apart from the global streaming flag, which
     * changeStreamState only ever sets to true.
     */
    protected StreamState streamState;

    public WebRTCBaseStream(AppCompatActivity activity) {
        this.activity = activity;
        // From here on, the annotated handlers below receive this activity's lifecycle events.
        activity.getLifecycle().addObserver(this);

        //Get/Set and update appSetting uuidDevice
        String uidDevice = CommonUtils.getDeviceUUID();
        CommonSingleton.getInstance().getAppSetting().setUidDevice(uidDevice);

        EventDebugLog.postLogMessage("Configuration stream client");

        // Set directly rather than through changeStreamState, so no UI update is posted during
        // construction.
        streamState = StreamState.NOT_STREAM;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onLiveCycleStart() {
        onLiveCycleStartRTC();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLiveCycleResume() {
        // The subclass RTC hook runs before the shared resume logic; pause follows the same order.
        onLiveCycleResumeRTC();
        onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLiveCyclePause() {
        onLiveCyclePauseRTC();
        onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onLiveCycleStop() {
        onLiveCycleStopRTC();
    }

    /**
     * A phone call while streaming is handled like an activity pause, turning off the flashlight
     * and possibly keeping the stream resumable.
     */
    @Override
    public void processGSMCall() {
        DebugStream.toLog("processGSMCall()");

        if (isStreaming()) {
            onPause();
        }
    }

    @Override
    public boolean isStreaming() {
        // Reads the global flag, not streamState, so it can disagree with the local phase, for
        // example during STARTING_STREAM.
        return CommonSingleton.getInstance().isStreaming();
    }

    @Override
    public boolean isProcessingSnapshot() {
        return isProcessingSnapshot;
    }

    protected void onResume() {
        DebugStream.toLog("Resume activity");

        // Only true after a pause that left the streaming flag set, which onPause does only when a
        // demonstration exists.
        boolean isShowResumeDialog = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();

        if (pauseDisposable.isDisposed())
            pauseDisposable = new CompositeDisposable();

        // The dialog is skipped when there is nothing to resume, when the manager asked to skip
        // it, or when a demonstration choice is pending; the skip flag is reset so it applies to
        // one resume only.
        if (!isShowResumeDialog || demonstrationManager.isIgnoreShowResumeStreamDialog() || CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
            if (demonstrationManager != null) {
                demonstrationManager.setIgnoreShowResumeStreamDialog(false);
                demonstrationManager.onResume();
            }
        } else {
            LvgDialogs.showResumeStreamDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    NativeSoundHandler.playSound(2);
                    // Display-type managers restart through an event, while others set
                    // STARTING_STREAM and request a session directly.
                    if (demonstrationManager instanceof DisplayStreamDemonstrationManager) {
                        EventStartStream.post();
                    } else {
                        changeStreamState(StreamState.STARTING_STREAM);
                        networkRequest();
                    }
                }

                @Override
                public void cancel() {
                    // Declining clears the demonstration and the streaming flag, so the next
                    // resume will not offer the dialog again, and resets the stream button.
                    CommonSingleton.getInstance().stopDemonstration();
                    CommonSingleton.getInstance().setDemonstration(null);
                    CommonSingleton.getInstance().setStreaming(false);
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                    EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                }
            });
        }

        // Turns back on the flashlight that onPause switched off while keeping its flag.
        if (CommonSingleton.getInstance().isFlashlight())
            turnFlashlight(true);
    }

    private void onPause() {
        DebugStream.toLog("Pause activity");

        // The flag is read before the light is turned off and written back afterwards, so the
        // user's choice survives the pause and onResume can restore it.
        boolean isFlashlight = CommonSingleton.getInstance().isFlashlight();

        turnFlashlight(false);

        CommonSingleton.getInstance().setIsFlashlight(isFlashlight);

        pauseDisposable.dispose();

        // Example: streaming with a demonstration keeps the flag true and enables the resume
        // dialog; streaming without one sets it false.
        if (isStreaming()) {
            CommonSingleton.getInstance().setStreaming(CommonSingleton.getInstance().getDemonstration() != null);
        }
        LvgUploadJobService.startImmediately(TAG);
    }

    /**
     * Handles a stream toggle event: snapshot start/stop, stopping a running stream or starting a new one.
     */
    @Override
    public void toggleStream(EventToggleStream stream) {
        // When the server disables WebRTC, an alert is shown whose OK opens the selected ticket's
        // customer portal URL; a failed URL request is ignored, and the method returns without
        // changing any state.
        if (!CommonSingleton.getInstance().getServerSetting().getWebRtcAvailability()) {
            LvgDialogs.showErrorAlert(activity, "WebRtcAvailability", R.string.webrtc_availability_title, R.string.webrtc_availability_message, R.string.webrtc_availability_portal, R.string.webrtc_availability_cancel, new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    if (Claims.getSelectedCurrentTicket() != null) {
                        RestManager.getTicket().getCustomerPortalUrl(Claims.getSelectedCurrentTicket().getTicketId(), new Callback<DeepLinkUrlResponse>() {
                            @Override
                            public void success(DeepLinkUrlResponse urlResponse, Response response) {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlResponse.getUrl()));
                                activity.startActivity(webIntent);

                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    }
                }

                @Override
                public void cancel() {

                }
            });
            return;
        }

        // Runs for every toggle that passes the availability check, including snapshot events and
        // the no-network case below.
        CommonSingleton.getDebug().setHeartbeatEnable(true);

        // Without a network, both the global flag and the local state are forced to not-streaming
        // so the button shows idle.
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
            CommonSingleton.getInstance().setStreaming(false);
            changeStreamState(StreamState.NOT_STREAM);
            return;
        }

        // Example: while STREAMING, currentState becomes STREAMING and the stream stops; when not
        // streaming, NOT_STREAM is saved so the later stop event does nothing.
        if (stream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_START) {
            if (isStreaming()) {
                currentState = streamState;
                isProcessingSnapshot = true;
                stopStream();
            } else {
                currentState = StreamState.NOT_STREAM;
            }
            return;
        }

        // Restarts only if the saved state was exactly STREAMING; a snapshot taken during
        // STARTING_STREAM does not restart. This restart skips STARTING_STREAM and
        // demonstrationManager.onStartStream, unlike a user start.
        if (stream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_STOP) {
            if (currentState == StreamState.STREAMING) {
                isProcessingSnapshot = false;
                networkRequest();
            }
            return;
        }

        // A user stop clears the global flag before stopping, because stopStream itself does not
        // change it.
        if (isStreaming()) {
            AuditMobileConnectivityLog.stopStream("user_stopped_stream");

            // as user stopped the stream we set isStreaming to false  to prevent the demo continue option in onResume()
            CommonSingleton.getInstance().setStreaming(false);

            stopStream();
        } else {

            // Pending demonstration choice: OK drops the stored demonstration before requesting,
            // while cancel keeps it; the pending flag is cleared right after the dialog is shown,
            // before the user answers.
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
            } else {

                // In the normal start, streaming begins only after the ticket sync succeeds; a
                // failure never reaches networkRequest.
                updateTicketIfLocal(() -> {
                    changeStreamState(StreamState.STARTING_STREAM);
                    demonstrationManager.onStartStream();
                    networkRequest();
                });

            }
        }
    }

    /**
     * Runs the given callback only on sync success; on failure it shows the UI error and posts a
     * stop event with an unknown-error reason.
     */
    protected void updateTicketIfLocal(onUpdateTicket onUpdateTicket) {
        Claims.syncWithServerIfNeed(Claims.getSelectedCurrentTicket(), new Callback<Claims>() {
            @Override
            public void success(Claims claimsResponse, Response response) {
                if (onUpdateTicket != null) {
                    onUpdateTicket.update();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Rest.processUIError(error);
                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
            }
        });
    }

    /**
     * One-method callback used as a lambda by the start path in toggleStream.
     */
    protected interface onUpdateTicket {
        void update();
    }

    /**
     * Stops the stream and resets the stream state.
     */
    protected void stopStream() {
        // Order: post STOPPING to the UI, clear subscribers, let the subclass tear down, post
        // NOT_STREAM, then force-stop. The global streaming flag is left to callers.
        changeStreamState(StreamState.STOPPING_STREAM);
        DebugStream.toLog("Stop stream action: Stopping");

        EventSubscriber.delete(null);

        onBaseStopStream();

        changeStreamState(StreamState.NOT_STREAM);
        DebugStream.toLog("Stop stream action: Stop");

        forceStop();
    }

    /**
     * Runs last in stopStream, after the state is already NOT_STREAM.
     */
    protected abstract void forceStop();

    protected abstract void onBaseStopStream();

    protected abstract Publisher makeVideoPublisher();

    public StreamState getStreamState() {
        return streamState;
    }

    /**
     * Only STREAMING touches the global flag, and other states do not reset it. Every call posts a
     * UI update, even when the state is unchanged.
     */
    public void changeStreamState(StreamState streamState) {
        this.streamState = streamState;

        switch (streamState) {
            case STREAMING:
                CommonSingleton.getInstance().setStreaming(true);
                break;
        }

        EventUpdateUI.postUIUpdateStreamBtn(streamState);

    }


    /**
     * Shared by both session sources: it resets stream info, counts one more video in the activity
     * result, creating the result if absent, logs the audit start, and passes the current video
     * quality to the subclass.
     */
    private void startStreamingWithSession(Video video, WebRTCTokBox webRTCTokBox) {
        EventSubscriber.delete(null);

        CommonSingleton.getStreamInfo().reset();

        StreamActivityResult result = CommonSingleton.getInstance().getStreamActivityResult();
        if (result == null) {
            result = new StreamActivityResult();
            CommonSingleton.getInstance().setStreamActivityResult(result);
        }
        result.incVideoCount();

        AuditMobileConnectivityLog.startStream();

        onBaseStartStream(CommonSingleton.getInstance().getVideoQuality(), video, webRTCTokBox);
    }

    protected abstract void onBaseStartStream(Quality adequateTuple, Video video, WebRTCTokBox webRTCTokBox);

    /**
     * Called when the streaming process started. Stops the stream if no video is set.
     */
    @Override
    public void onStartStream() {
        // Without a video from the session, the start is turned into a stop event instead of
        // reporting streaming.
        if (CommonSingleton.getInstance().getVideo() == null) {
            EventStopStream.stopStream(EventStopStream.Reason.API_REQUEST_VIDEO, EventStopStream.Source.API_REQUEST_VIDEO);
            return;
        }
        DebugStream.toLog("Streaming started");
        EventDebugLog.postLogStreamStatus("Streaming");

        super.onStartStream();
    }

    /**
     * Only logs the stop and does not call the superclass.
     */
    @Override
    public void onStopStream() {
        DebugStream.toLog("Streaming stopped");
        EventDebugLog.postLogStreamStatus("Stopped");
    }

    /**
     * Starts streaming with the session of the active call if there is one,
     * otherwise requests a new session from the server.
     */
    protected void networkRequest() {
        Log.d(TAG, "will do networkRequest");

        // During an active call, the call's video, token and demonstration are reused and no REST
        // request is made.
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            //start session

            Video video = WebRTCBaseCall.getInstance().getSessionVideo();

            WebRTCTokBox webRTCTokBox = WebRTCBaseCall.getInstance().getWebRtcTokBox();

            Demonstration demonstration = WebRTCBaseCall.getInstance().getSessionDemonstration();

            CommonSingleton.getInstance().setDemonstration(demonstration);

            startStreamingWithSession(video, webRTCTokBox);

        } else {

            // A claim id of 0 is passed when no ticket is selected.
            Demonstration demonstration = chooseDemonstration(Claims.getSelectedCurrentTicket() == null ? 0 : Claims.getSelectedCurrentTicket().getTicketId());
            // Example: with the AR screen active the value is 15, otherwise 25, and it feeds the
            // video built for the current quality.
            int mTorchDistance = CommonSingleton.getInstance().isArScreenActive() ? 15 : 25;
            Video mediaData = Video.getVideoWithCurrentQuality(mTorchDistance);

            // The request asks for a single combined stream, not separate streams.
            WebRTCSessionRequest webRTCSessionRequest = new WebRTCSessionRequest.Builder()
                    .setDemonstration(demonstration)
                    .setVideo(mediaData)
                    .setSeparateStreams(false)
                    .build();

            DebugStream.toLog("Streaming networkRequest(). Data: " + webRTCSessionRequest.toString());

            // The reply is handled by sessionCallback, which subclasses may override.
            RestManager.getRestWebRTC().createWebRTCSession(webRTCSessionRequest, sessionCallback());
        }
    }

    protected abstract Demonstration chooseDemonstration(int claimId);

    /**
     * On success, the response's demonstration is stored globally and streaming starts with its
     * video and token. On failure, stop() runs first, then a stop event is posted whose reason
     * depends on the error kind.
     */
    protected Callback<WebRTCSessionResponse> sessionCallback() {
        return new Callback<WebRTCSessionResponse>() {

            @Override
            public void success(WebRTCSessionResponse webRTCSessionResponse, Response response) {
                DebugStream.toLog("GET SESSION SUCCESS! response: " + webRTCSessionResponse.toString());

                Demonstration demonstration = webRTCSessionResponse.getDemonstration();
                CommonSingleton.getInstance().setDemonstration(demonstration);

                Video video = webRTCSessionResponse.getVideo();
                WebRTCTokBox webRTCTokBox = webRTCSessionResponse.getWebRTCTokBox();

                startStreamingWithSession(video, webRTCTokBox);
            }

            @Override
            public void failure(RetrofitError error) {
                stop();

                // Network failures report an unknown error with no message, and any other failure
                // reports a session error.
                if (RetrofitError.Kind.NETWORK == error.getKind()) {
                    Log.e(TAG + " !!!! -> error.getKind() == RetrofitError.Kind.NETWORK");
                    DebugStream.toErrorLog("GET SESSION FAILURE! " + error.getMessage());
                    EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                } else {
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.API_REQUESTS);
                    Log.e(TAG + " error during networkRequest -> " + error.getMessage());
                    error.printStackTrace();
                }
            }
        };
    }

    protected abstract void onLiveCycleStartRTC();

    protected abstract void onLiveCycleResumeRTC();

    protected abstract void onLiveCyclePauseRTC();

    protected abstract void onLiveCycleStopRTC();

    /**
     * Tells the server that the given video stopped, without waiting for the reply; the result is
     * only logged and never retried.
     */
    public void notifyServerAboutStop(int videoId) {
        RestManager.getRestWebRTC().stopVideo(videoId, new ResponseCallback() {
            @Override
            public void success(Response response) {
                DebugStream.toLog("Server was notified about STOP success! Response status: " + response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                // An HTTP status exists only when the server answered; network errors log just the
                // message.
                if (error.getResponse() != null) {
                    DebugStream.toErrorLog("Error code: " + error.getResponse().getStatus());
                }
                DebugStream.toErrorLog("Cannot notify server about stop streaming! Cause: " + error.getMessage());
            }
        });
    }

    /**
     * The start archive timestamp, as last set through the setter or by a subclass; 0 until then.
     */
    public long getSessionStartArchiveTimestamp() {
        return mSessionStartArchiveTimestamp;
    }

    public void setSessionStartArchiveTimestamp(long archiveTimestamp) {
        mSessionStartArchiveTimestamp = archiveTimestamp;
    }

    public long getSessionStopArchiveTimestamp() {
        return mSessionStopArchiveTimestamp;
    }

    public void setSessionStopArchiveTimestamp(long archiveTimestamp) {
        mSessionStopArchiveTimestamp = archiveTimestamp;
    }
}
