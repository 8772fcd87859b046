/*
 * Runs one audio-only WebRTC call over an OpenTok session that lives outside any activity and is
 * reached through a lazily created singleton. startCall builds a subscriber list and an audio-only
 * publisher, checks the server setting and connectivity, then asks the REST server to create a
 * session. The success callback builds and connects the session, publishes once connected and
 * subscribes to remote streams without video. Every status change goes through postVOIPEvent,
 * which updates the local status, the shared CommonSingleton status and the EventBus. stopCall
 * tears down subscribers, publisher and session, tells the server the video stopped and resets
 * per-call fields; static helpers toggle the mic and Bluetooth SCO routing.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCParticipant;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton that keeps the WebRTC audio call running independently of the current activity.
 */

public class WebRTCBaseCall {
    private static final String TAG = "WebRTCBaseCall -> ";
    /**
     * Window used by isNewCall: a call dropped less than 10 seconds ago does not count as new.
     */
    private static final long CALL_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * Window in which a repeated stop notification for the same video id is skipped by
     * notifyServerAboutStop.
     */
    private static final long STOP_TIME_DELAY = TimeUnit.SECONDS.toMillis(10);

    /**
     * Implemented by the UI side: the call reports its session id and mic state here and borrows
     * an activity to show dialogs.
     */
    public interface WebRTCBaseCallCallback {
        void setCurrentSessionId(String sessionId);

        void setPublishAudio(boolean enabled);

        AppCompatActivity webRTCCallbackActivity();
    }

    /**
     * Created on the first getInstance call and never replaced; clearInstance resets its fields in
     * place instead.
     */
    private static WebRTCBaseCall instance;
    private WebRTCTokBox webRtcTokBox;
    private UserSubscriberList subscribers;
    private Session mSession;
    private Publisher publisher;
    private Demonstration sessionDemonstration;
    private Video sessionVideo;
    private WebRTCBaseCallCallback callBack;
    private String phoneToCall;
    /**
     * Passed to Demonstration.getEmptyDemo when the server session is requested; reset to 0 by
     * clearInstance.
     */
    private int remoteClaimId;
    /**
     * Millis at which the last call was stopped; with 0, isNewCall is true because 0 + 10000 is
     * below any current time.
     */
    private long timestampDropCall;
    /**
     * Starts as unexpected, so isCallActive stays false until startCall posts onConnecting.
     */
    private CommonSingleton.VOIPStatus currentStatus = CommonSingleton.VOIPStatus.unexpected;
    /**
     * Ids of sessions that stopCall disconnected itself; entries are only added, so a late
     * onDisconnected for any of them is ignored.
     */
    private final HashMap<String, Boolean> disconnectedSessions = new HashMap<>();
    /**
     * Set by the archive listener and reset to 0 for each new session and by clearInstance; 0
     * means no archive event was seen.
     */
    private long mSessionStartArchiveTimestamp = 0;
    private long mSessionStopArchiveTimestamp = 0;
    /**
     * Maps a video id in string form to the millis of its last stop request; entries are
     * overwritten, never removed.
     */
    private final ConcurrentHashMap<String, Long> stoppedVideos = new ConcurrentHashMap<>();

    private WebRTCBaseCall() {
    }

    /**
     * Only onConnecting and onConnected count as active; onDisconnected and the initial unexpected
     * status both give false.
     */
    public boolean isCallActive() {
        return CommonSingleton.VOIPStatus.onConnected == currentStatus ||
                CommonSingleton.VOIPStatus.onConnecting == currentStatus;
    }

    public void setCallback(WebRTCBaseCallCallback callBack) {
        this.callBack = callBack;
    }

    public boolean isCallFree() {
        return !isCallActive();
    }

    public WebRTCTokBox getWebRtcTokBox() {
        return webRtcTokBox;
    }

    /**
     * A null id counts as dropped, so listener callbacks carrying no session id do nothing.
     */
    public boolean isSessionDropped(String sessionId) {
        return sessionId == null || disconnectedSessions.containsKey(sessionId);
    }

    /**
     * Lazy creation: the check and the assignment are done without a lock.
     */
    public static WebRTCBaseCall getInstance() {
        if (instance == null) {
            instance = new WebRTCBaseCall();
        }
        return instance;
    }

    /**
     * Starts a new call.
     *
     * @param phoneNumber    - it is SIP number.
     * @param remoteClaimId  - remote claim id used for the demonstration.
     */
    public void startCall(String phoneNumber, int remoteClaimId) {
        // Stored first because serverSessionRequest reads both fields when building the request.
        this.phoneToCall = phoneNumber;
        this.remoteClaimId = remoteClaimId;
        toLog("Stream start from VOIP activity");
        // Subscriber list and publisher are made before the checks; createSessionSuccess later
        // refuses to start when the publisher is null.
        prepareSubscribers();
        preparePublisher();
        boolean isWebRtcAvailability = CommonSingleton.getInstance().getServerSetting().getWebRtcAvailability();
        boolean isHasInternetConnection = CommonUtils.isHasInternetConnection();
        // Status becomes onConnecting before the request is sent, so createSessionSuccess can tell
        // whether the call was stopped while the request was in flight.
        if (isWebRtcAvailability && isHasInternetConnection) {
            postVOIPEvent(CommonSingleton.VOIPStatus.onConnecting);
            serverSessionRequest();
        } else {
            // On failure the server is not contacted; a dialog is shown only if a callback is
            // registered to supply an activity.
            postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnected);

            if (callBack != null) {
                AppCompatActivity activity = callBack.webRTCCallbackActivity();

                // A disabled server setting takes priority over a missing connection when choosing
                // which dialog to show.
                if (!isWebRtcAvailability) {
                    LvgDialogs.showErrorAlert(activity, "WebRtcAvailability",
                            R.string.webrtc_availability_title,
                            R.string.webrtc_availability_message,
                            R.string.webrtc_availability_portal,
                            R.string.webrtc_availability_cancel,
                            new LvgDialogs.OnOkAndCancel() {
                                @Override
                                public void ok() {
                                    // The OK button opens the customer portal URL of the selected
                                    // ticket in a browser; with no selected ticket nothing
                                    // happens, and a failed URL request is ignored.
                                    if (Claims.getSelectedCurrentTicket() != null) {
                                        RestManager.getTicket().getCustomerPortalUrl(Claims.getSelectedCurrentTicket().getTicketId(), new Callback<DeepLinkUrlResponse>() {
                                            @Override
                                            public void success(DeepLinkUrlResponse deepLinkUrlResponse, Response response) {
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(deepLinkUrlResponse.getUrl()));
                                                activity.startActivity(browserIntent);
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void cancel() {
                                    //Nothing to do
                                }
                            }
                    );
                } else {
                    // Shown only when WebRTC is allowed but there is no network.
                    LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert",
                            null,
                            activity.getString(R.string.error_no_network),
                            null);
                }
            }
        }
    }

    /**
     * Finishes the current call and disconnects the session.
     */
    public void stopCall() {
        toLog("Stop call!!!");
        // Status is posted first, so isCallActive is already false and listeners see
        // onDisconnected before the teardown begins.
        postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnected);
        // sessionVideo comes from the session response; a second stop for the same video within 10
        // seconds is skipped inside notifyServerAboutStop.
        if (getSessionVideo() != null) {
            notifyServerAboutStop(getSessionVideo().getId());
        }
        timestampDropCall = System.currentTimeMillis();
        if (mSession != null) {
            toLog("Session clear subscriber list ");
            // Subscribers are cleared and the publisher unpublished before disconnecting, while
            // the session is still usable.
            if (subscribers != null) {
                subscribers.clear(mSession);
                subscribers = null;
            }
            if (publisher != null) {
                toLog("Session unpublish");
                mSession.unpublish(publisher);
            }
            toLog("Session disconnect");
            String disconnectedSessionId = mSession.getSessionId();
            mSession.disconnect();
            // The id is read before disconnect and then marked dropped, so the onDisconnected
            // callback for this session returns early instead of calling stopCall again.
            disconnectedSessions.put(disconnectedSessionId, true);
            mSession = null;
        }
        // clearInstance resets the per-call fields; sessionDemonstration, webRtcTokBox,
        // currentStatus, callBack and both maps are kept.
        clearInstance();
        Notification.cancelAll();
        EventRefreshClaimDetail.post();
    }


    /**
     * Stops the call but keeps the session connected.
     */
    private void stopCallWithoutDeleteSession() {
        // Unlike stopCall, it sends no stop notification to the server, leaves the session
        // connected and does not reset the instance fields.
        toLog("stopCallWithoutDeleteSession!!!");
        postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnected);
        timestampDropCall = System.currentTimeMillis();
        if (mSession != null) {
            toLog("Session clear subscriber list ");
            if (subscribers != null) {
                subscribers.clear(mSession);
                subscribers = null;
            }
            if (publisher != null) {
                toLog("Session unpublish");
                mSession.unpublish(publisher);
            }
        }
        Notification.cancelAll();
    }

    /**
     * Static and acts on the singleton; does nothing if getInstance was never called.
     */
    private static void clearInstance() {
        if (instance != null) {
            instance.phoneToCall = null;
            instance.mSession = null;
            instance.publisher = null;
            instance.subscribers = null;
            instance.remoteClaimId = 0;
            instance.timestampDropCall = 0;
            instance.mSessionStartArchiveTimestamp = 0;
            instance.mSessionStopArchiveTimestamp = 0;
            instance.sessionVideo = null;
        }
    }

    /**
     * Method for check, is current call "after finishing" or is really new one.
     * We need method for avoid the situation, when user click on stream button and they are getting disconnect at the same time.
     *
     * @return - "true" says, that it is needed to create new connection, "false" - just take last stream without creating new one.
     */

    public boolean isNewCall() {
        // Example: dropped at 100000 ms, now 105000: 110000 <= 105000 is false, so the last stream
        // is reused; from 110000 on it returns true.
        return (timestampDropCall + CALL_TIMEOUT) <= System.currentTimeMillis();
    }

    /**
     * Hangs up the call on user request; same as stopCall().
     */

    public void userHangUp() {
        toLog("userHangUp()");
        stopCall();
    }

    private void prepareSubscribers() {
        // A fresh list per call; stopCall sets it back to null.
        subscribers = new UserSubscriberList();
    }


    private void preparePublisher() {
        Context context = LvgApplication.getContext();
        // Audio-only publisher, although resolution and frame rate are still taken from the video
        // quality setting.
        publisher = new Publisher.Builder(context)
                .videoTrack(false)
                .audioTrack(true)
                .resolution(CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution())
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .build();

        // Audio starts published; setPublishAudio and manualMuteMicClicked toggle it later.
        publisher.setPublishAudio(true);

        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        // The publisher listener only logs; publisher errors do not end the call.
        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                toLog("Publisher Listener - > onStreamCreated. publisherKit.toString() = " + publisherKit.toString());
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                toErrorLog("Publisher Listener - > onStreamDestroyed. publisherKit.toString() = " + publisherKit.toString());
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                toErrorLog("Publisher Listener Error! Domain: " + opentokError.getErrorDomain().name() + ", Code: " + opentokError.getErrorCode().name());
            }
        });
    }

    private void toLog(String message) {
        Log.d(TAG + " " + message);
    }

    private void toErrorLog(String message) {
        Log.e(TAG + " " + message);
    }

    // Server operations
    private void createSessionSuccess(WebRTCSessionResponse webRTCSessionResponse, Response response) {
        // The response can arrive after stopCall or a failure, when the status is onDisconnected
        // or the publisher is null; then no session is built.
        if (currentStatus != CommonSingleton.VOIPStatus.onConnecting || publisher == null) {
            toErrorLog("createSessionSuccess -> call is no longer connecting, session is not started.");
            return;
        }

        // Kept from the server response; sessionVideo is what stopCall later uses to tell the
        // server the stream stopped.
        sessionDemonstration = webRTCSessionResponse.getDemonstration();
        sessionVideo = webRTCSessionResponse.getVideo();
        webRtcTokBox = webRTCSessionResponse.getWebRTCTokBox();
        toLog("createSessionSuccess !! - > start tokBox Call -> tokBox.sessionId: " + webRtcTokBox.getSessionId());
        if (response != null) {
            toLog("response: " + response.getStatus() + " " + response.getBody());
        }

        Context context = LvgApplication.getContext();
        // Relay transport policy makes ICE use relayed connections only.
        mSession = new Session.Builder(context, webRtcTokBox.getAPIKey(), webRtcTokBox.getSessionId())
                .setIceRouting(Session.Builder.TransportPolicy.Relay)
                .build();
        // Archive timestamps belong to the new session, so earlier values are dropped.
        mSessionStartArchiveTimestamp = 0;
        mSessionStopArchiveTimestamp = 0;

        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                toLog("SessionListener -> onConnected. SessionId = " + session.getSessionId());
                // Publishing is done here because the publisher can only be added to a connected
                // session.
                mSession.publish(publisher);
                postVOIPEvent(CommonSingleton.VOIPStatus.onConnected);
            }

            @Override
            public void onDisconnected(Session session) {
                toLog("SessionListener -> onDisconnected. SessionId = " + session.getSessionId());
                // Disconnects that stopCall caused are skipped; any other disconnect, such as a
                // network drop, ends the call.
                if (isSessionDropped(session.getSessionId())) {
                    return;
                }
                postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnected);
                stopCall();
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId() + ", sessionId = " +
                        session.getSessionId());
                // Null after stopCall, so a stream that arrives late is ignored.
                if (subscribers == null) {
                    toErrorLog("Subscriber couldn't added to subscribers list because it is a null.");
                    return;
                }
                // A null result is handled by not subscribing; only non-null subscribers are added
                // to the session.
                Subscriber subscriber = subscribers.createSubscriberByStream(stream, true);

                if (subscriber != null) {
                    // Audio-only call, remote video is not subscribed
                    subscriber.setSubscribeToVideo(false);

                    // Remote audio is heard through this subscription; video stays off as set just
                    // above.
                    session.subscribe(subscriber);
                    toLog("SessionListener -> new subscriber! -> " + subscriber.toString() );
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                toErrorLog("SessionListener -> onStreamDropped - > user left stream. streamId = " + stream.getStreamId());
                if (subscribers != null) {
                    // Only a stream known to the list is unsubscribed; once the last remote
                    // participant leaves, the call ends.
                    Subscriber subscriber = subscribers.removeByStream(stream);
                    if (subscriber != null) {
                        toErrorLog("SessionListener - > onStreamDropped - > subscriber " + subscriber.toString());
                        session.unsubscribe(subscriber);
                    }
                    if (subscribers.isEmpty()) {
                        toErrorLog("SessionListener - > onStreamDropped - > subscribers.isEmpty()! so stop call");
                        stopCall();
                    }
                }
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                toErrorLog("SessionListener - > onError(). Message: " + opentokError.getMessage() + ", sessionId = "
                        + session.getSessionId());
                // Any session error ends the whole call through stopCall.
                stopCall();
            }
        });

        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String id, String name) {
                // Only recorded; the start time is exposed through getSessionArchiveStarted.
                mSessionStartArchiveTimestamp = System.currentTimeMillis();
            }

            @Override
            public void onArchiveStopped(Session session, String id) {
                mSessionStopArchiveTimestamp = System.currentTimeMillis();
            }
        });

        mSession.setSignalListener(new Session.SignalListener() {
            @Override
            public void onSignalReceived(Session session, String type, String data, Connection connection) {
                // Signals are logged and have no other effect.
                toLog("SignalListener onSignalReceived() " + data);
            }
        });

        // Connecting is asynchronous: the session id is handed to the callback at once, before
        // onConnected fires.
        mSession.connect(webRtcTokBox.getToken());
        if (callBack != null) {
            callBack.setCurrentSessionId(mSession.getSessionId());
        }
    }

    /**
     * Posts all current subscribers so other activities can pick up their renderers.
     */

    public void postSubscribersData() {
        toLog("postSubscribersData()");
        // Does nothing before a call starts or after stopCall has cleared the list.
        if (subscribers != null) {
            subscribers.postAllSubscribers();
        }
    }

    private void createSessionFailure(RetrofitError retrofitError) {
        // A failed session request is treated like a hang-up, so status and fields are reset as in
        // stopCall.
        toErrorLog("createSessionFailure! " + retrofitError.getMessage());
        stopCall();
    }

    //Method's accessors

    public Session getSession() {
        return mSession;
    }

    public Demonstration getSessionDemonstration() {
        return sessionDemonstration;
    }

    public Video getSessionVideo() {
        return sessionVideo;
    }

    /**
     * Builds the request from a video with the current quality, an empty demonstration for
     * remoteClaimId, SIP participants made from phoneToCall and separate streams enabled.
     */
    protected void serverSessionRequest() {
        toLog("server session request");
        ConnectionInfo connectionInfo = CommonUtils.getConnectionInfo();
        // The current network type is stored before the request is built.
        CommonSingleton.getNetworkInfo().setCurrentNetworkType(connectionInfo.getmTypeNetwork());
        Video demonstrationVideo = Video.getVideoWithCurrentQuality(15);
        Demonstration demonstration = Demonstration.getEmptyDemo(remoteClaimId);

        List<WebRTCParticipant> wsParticipantsList = WebRTCParticipant.makeSipParticipantsList(phoneToCall);
        WebRTCSessionRequest request = new WebRTCSessionRequest.Builder()
                .setDemonstration(demonstration)
                .setVideo(demonstrationVideo)
                .setWebRTCParticipants(wsParticipantsList)
                .setSeparateStreams(true)
                .build();
        toLog("-> " + request.toString());
        // Asynchronous; both outcomes are handed to createSessionSuccess or createSessionFailure.
        RestManager.getRestWebRTC().createWebRTCSession(request, new Callback<WebRTCSessionResponse>() {
            @Override
            public void success(WebRTCSessionResponse webRTCSessionResponse, Response response) {
                createSessionSuccess(webRTCSessionResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                createSessionFailure(retrofitError);
            }
        });
    }

    /************************************
     * Events receiver from system
     ***********************************/

    // Subscription for state of GSM
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState event) {
        // Only states 2 and 0 change the GSM-call flag and post a UI call state; 1 and 3 only log,
        // and any other value is ignored.
        switch (event.getCurrentState()) {
            case 2:
                toLog("Call state is off hook, disable audio");
                CommonSingleton.getInstance().setGSMCallAsActive(true);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.ON_CALL_STATUS);
                break;
            case 1:
                toLog("Call state is ringing, disable audio");
                break;
            case 0:
                toLog("Call state is idle, enable audio");
                CommonSingleton.getInstance().setGSMCallAsActive(false);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.OFF_CALL_STATUS);
                break;
            case 3:
                toLog("Call state is reject, enable audio");
                break;
        }
    }

    private void postVOIPEvent(CommonSingleton.VOIPStatus status) {
        // The single place that changes status, updating the local field, the shared singleton and
        // the EventBus in that order.
        currentStatus = status;
        CommonSingleton.getInstance().setVoipStatus(status);
        EventBus.getDefault().post(status);
    }


    /**
     * Notifies the server that the video stream was stopped.
     *
     * @param videoId - video id stopped stream
     */
    public void notifyServerAboutStop(int videoId) {
        toLog("notifyServerAboutStop() video " + videoId);

        // The same video may be reported as stopped several times in a row; skip repeated requests.
        if (isVideoWasStoppedJustNow(videoId)) {
            toErrorLog("Video " + videoId + " was stopped just now!");
            return;
        }
        // Marked before the request is sent, so even a failed request blocks a retry for the next
        // 10 seconds.
        setVideoAsStopped(videoId);

        RestManager.getRestWebRTC().stopVideo(videoId, new ResponseCallback() {
            @Override
            public void success(Response response) {
                toLog("Server was notified about STOP success! Response status: " + response.getStatus());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failures are only logged and never retried.
                if (retrofitError != null) {
                    if (retrofitError.getResponse() != null) {
                        toErrorLog("Error code: " + retrofitError.getResponse().getStatus());
                    }
                    toErrorLog("Cannot notify server about stop streaming! Cause: " + retrofitError.getMessage());
                }
            }
        });
    }

    private void setVideoAsStopped(int videoId) {
        // Example: video 42 is stored under the key "42".
        String key = videoId + "";
        Long currentTimeStamp = System.currentTimeMillis();
        stoppedVideos.put(key, currentTimeStamp);
    }

    private boolean isVideoWasStoppedJustNow(int videoId) {
        String key = videoId + "";
        boolean result = false;
        if (stoppedVideos.containsKey(key)) {
            Long stoppedValue = stoppedVideos.get(key);
            if (stoppedValue != null) {
                long currentTime = System.currentTimeMillis();
                // Example: stopped at 1000 ms, true while the current time is below 11000 ms and
                // false from 11000 on.
                if (stoppedValue + STOP_TIME_DELAY > currentTime) {
                    result = true;
                }
                toLog("isVideoWasStoppedJustNow result = " + result + ", stoppedValue = " + stoppedValue + ", currentTime = " + currentTime);
            }
        }
        return result;
    }

    /**
     * Method for manual operating with mic. 'ON/OFF',
     *
     * @param isMicOn - "true" means Mic is ON, "false" - Mic is OFF
     */
    public static void setPublishAudio(boolean isMicOn) {
        // No-op before startCall or after stopCall clears the publisher; otherwise the new mic
        // state is also reported to the callback.
        if (instance != null && instance.publisher != null) {
            instance.toLog("Publish audio: " + isMicOn);
            instance.publisher.setPublishAudio(isMicOn);
            if (instance.callBack != null) {
                instance.callBack.setPublishAudio(isMicOn);
            }
        }
    }

    /**
     * Method for operate with mic manually
     */
    public void manualMuteMicClicked() {
        if (instance != null && instance.publisher != null) {
            // Toggles by reading the publisher's current audio flag and passing its inverse to
            // setPublishAudio.
            setPublishAudio(!instance.publisher.getPublishAudio());
        }
    }

    /**
     * @return true if have no subscribers or subscribers collection is empty
     */
    public static boolean isSubscribersEmpty() {
        // getInstance creates the instance if needed; the list is null before a call starts and
        // after it stops.
        return getInstance().subscribers == null || getInstance().subscribers.isEmpty();
    }

    public static void updateHeadsetOutputState() {
        // Routes audio to the Bluetooth headset when one is connected, otherwise to the
        // speakerphone.
        if (HeadsetManager.isBluetoothHeadsetConnected()) {
            getInstance().startBluetoothSco();
        } else {
            getInstance().stopBluetoothSco();
        }
    }

    private void startBluetoothSco() {
        try {
            Context context = LvgApplication.getContext();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Speaker goes off before SCO is turned on; a NullPointerException is printed and
            // swallowed, and then no headset event is posted.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            asyncNotifyEvent(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void asyncNotifyEvent(final boolean headsetState) {
        // Each call schedules its own post 2000 ms later on the main looper, so toggling quickly
        // produces several events in order.
        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBus.getDefault().post(new EventHeadsetState(headsetState)), 2000);
    }

    private void stopBluetoothSco() {
        try {
            Context context = LvgApplication.getContext();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The reverse of startBluetoothSco: speaker on, SCO off, and a false headset state
            // posted after the delay.
            audioManager.setSpeakerphoneOn(true);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            asyncNotifyEvent(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles audio output between the Bluetooth headset and the speaker.
     */
    public static void revertHeadsetOutputState() {
        Context context = LvgApplication.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Toggle: only with a connected headset and SCO already on does output move to the
        // speaker; in every other case SCO is started, even with no headset connected.
        if (HeadsetManager.isBluetoothHeadsetConnected() && audioManager.isBluetoothScoOn()) {
            // Stop BT output on call screen
            getInstance().stopBluetoothSco();
        } else {
            // Start BT output on call screen.
            getInstance().startBluetoothSco();
        }
    }

    public long getSessionArchiveStarted() {
        // 0 until an archive starts for the current session, and again after clearInstance.
        return mSessionStartArchiveTimestamp;
    }
}
