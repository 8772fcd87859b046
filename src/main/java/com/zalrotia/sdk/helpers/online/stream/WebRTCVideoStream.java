/*
 * Publishes the device camera into an OpenTok session for a demonstration stream, subscribes to
 * other users' streams, and times the session while it is being archived. The constructor builds
 * the camera capturer and the publisher. onBaseStartStream then creates and connects a session,
 * and the session and archive listeners drive publishing, subscribing, the duration timer and the
 * heartbeat. Archive start and stop timestamps are kept so photos taken during a call can be
 * stamped with seconds since archiving began. Shared state lives in CommonSingleton and
 * WebRTCBaseCall. forceStop tears the session down only when the call is free, while stop and the
 * pause and stop lifecycle hooks just unpublish.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.os.Bundle;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.WebRTCHeartbeatManager;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.camera.CameraCapture;
import com.zalrotia.sdk.helpers.online.stream.demonstration.VideoStreamDemonstrationManager;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCTokBox;

public class WebRTCVideoStream extends WebRTCBaseStream {

    /**
     * Null until onBaseStartStream builds it, and set back to null by forceStop, so every use
     * outside the listeners checks it first.
     */
    private Session mSession;
    private final StreamActivityConf conf;

    protected final TimerManager timerManager;
    protected final WebRTCHeartbeatManager heartbeatManager;
    private final UserSubscriberList subscribers;

    /**
     * Read once from CommonSingleton; the same value configures both the capturer and the
     * publisher so they agree on resolution.
     */
    private final Publisher.CameraCaptureResolution mResolution;
    private final CameraCapture cameraCapture;
    private final FrameLayout flPublisherView;

    private final Publisher mPublisher;
    private boolean isOpenedByCallScreen;

    public WebRTCVideoStream(final AppCompatActivity activity, int publisherViewId, final StreamActivityConf conf) {
        super(activity);
        this.conf = conf;
        timerManager = new TimerManager();
        heartbeatManager = new WebRTCHeartbeatManager();
        demonstrationManager = new VideoStreamDemonstrationManager();
        subscribers = new UserSubscriberList();
        mResolution = CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution();
        Size videoSize = CommonSingleton.getInstance().getSnapshotSize();
        // The capturer is built at 30 fps, matching the publisher's frame rate, and uses the
        // snapshot size as its photo size.
        this.cameraCapture = new CameraCapture(activity, videoSize, mResolution, Publisher.CameraCaptureFrameRate.FPS_30);

        final StreamActivityConf streamConf = StreamActivityConf.getFromIntent(activity.getIntent());
        // Reads flag 1 from the activity's intent, while isOpenByCallScreen checks the conf passed
        // to the constructor; this field decides audio publishing, remote stream handling and
        // server notification.
        isOpenedByCallScreen = streamConf != null && streamConf.isContainFlag(1);

        cameraCapture.setOnTakePhoto(picture -> {
            DebugStream.toLog("Snapshot -> taken");
            // Photo bookkeeping runs inside updateTicketIfLocal, so the count and save happen only
            // when that callback runs.
            updateTicketIfLocal(() -> {
                CommonSingleton.getInstance().getStreamActivityResult().incPhotoCount();
                DebugStream.toLog("Snapshot -> start saving data");
                long now = System.currentTimeMillis();
                // Holds whole seconds despite the Millis suffix, because the difference below is
                // divided by 1000; it stays 0 when no call is active.
                long archiveSessionTimeMillis = 0;

                if (WebRTCBaseCall.getInstance().isCallActive()) {
                    long sessionArchiveStarted = WebRTCBaseCall.getInstance().getSessionArchiveStarted();
                    if (sessionArchiveStarted == 0 && WebRTCBaseCall.getInstance().isCallActive()) {
                        sessionArchiveStarted = now;
                    }
                    // An unset start or stop stamp (0) is replaced by the current time, so a
                    // running archive is measured up to now.
                    long sessionArchiveStopped = getSessionStopArchiveTimestamp();
                    if (sessionArchiveStopped == 0) {
                        sessionArchiveStopped = now;
                    }
                    // When not streaming, the video timer is reset and the offset runs to now;
                    // otherwise it runs to the archive stop time. Example: start 10,000 ms, stop
                    // 70,500 ms gives (70500 - 10000) / 1000 = 60 seconds.
                    if (sessionArchiveStopped > 0 && !CommonSingleton.getInstance().isStreaming()) {
                        CommonSingleton.getInstance().setVideoTimerValue(0);
                    } else {
                        now = sessionArchiveStopped;
                    }

                    archiveSessionTimeMillis = (now - sessionArchiveStarted) / 1000;
                }
                PhotoHelper.savePicture(activity, picture, photoTag, archiveSessionTimeMillis);
            });
        });
        // Must be assigned before makeVideoPublisher, which adds the publisher view into this
        // layout.
        flPublisherView = activity.findViewById(publisherViewId);

        mPublisher = makeVideoPublisher();

        DebugStream.toLog(isOpenedByCallScreen ? "Stream started from VOIP activity" : "Stream started directly");

    }

    @Override
    protected Publisher makeVideoPublisher() {
        DebugStream.toLog("makeVideoPublisher() new instance!");
        Publisher publisher = new Publisher.Builder(LvgApplication.getContext())
                .capturer(cameraCapture)
                .videoTrack(true)
                .audioTrack(!isOpenedByCallScreen)
                .resolution(mResolution)
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .build();

        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        flPublisherView.addView(publisher.getView());
        // The stream-created callback starts the heartbeat and marks the state STREAMING; the
        // stream-destroyed callback only stops the timer.
        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                // Needs a non-null demonstration in CommonSingleton when the stream is created,
                // since its UUID is read directly.
                heartbeatManager.start(CommonSingleton.getInstance().getDemonstration().getDemonstrationUUID());
                changeStreamState(StreamState.STREAMING);
                DebugStream.toLog("Publisher - > onStreamCreated");
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                timerManager.stop();
                DebugStream.toLog("Publisher - > onStreamDestroyed");
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                DebugStream.toLog("Publisher - > onError");
                logOpenTokError(opentokError);
            }
        });
        // Each tick updates the stored duration and UI; ticks are ignored once the demonstration
        // has been cleared, as forceStop does.
        timerManager.setOnTimer(message -> {
            if (CommonSingleton.getInstance().getDemonstration() == null) {
                return;
            }

            CommonSingleton.getStreamInfo().setDuration(message.minutes);
            // sessionDuration is in milliseconds; 125,000 ms is stored as 125 seconds.
            CommonSingleton.getInstance().setVideoTimerValue((int) (message.sessionDuration / 1000));

            EventUpdateUI.postUpdateStreamInfo(message.durationStr, message.seconds, CommonSingleton.getInstance().getDemonstration().getCode());
            // Once the timer reaches 60 minutes the stream is stopped with the timeout reason.
            if (message.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
        return publisher;
    }

    @Override
    protected void onLiveCycleStartRTC() {
        DebugStream.toLog("onLiveCycleResumeRTC -> onStart");
    }

    @Override
    protected void onLiveCycleResumeRTC() {
        DebugStream.toLog("onLiveCycleResumeRTC -> onResume");
        // Removes any subscribers on resume; mSession may still be null here if the stream was
        // never started.
        if (subscribers != null) {
            subscribers.clear(mSession);
        }
    }

    @Override
    protected void onLiveCyclePauseRTC() {
        DebugStream.toLog("onLiveCyclePauseRTC -> onPause");
        if (timerManager != null) {
            timerManager.stop();
        }
        // Pausing unpublishes but keeps the session connected, and also stops the demonstration in
        // CommonSingleton.
        if (mSession != null && mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
        CommonSingleton.getInstance().stopDemonstration();
    }

    @Override
    protected void onLiveCycleStopRTC() {
        DebugStream.toLog("onLiveCyclePauseRTC -> onStop");
        if (mSession != null && mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
    }

    /**
     * If user has a valid demo -> return it, else -> return empty demo
     */
    @Override
    protected Demonstration chooseDemonstration(int selectedQuality) {
        // Starts from an empty demo for the chosen quality and replaces it only when
        // CommonSingleton holds a valid one.
        Demonstration demonstration = Demonstration.getEmptyDemo(selectedQuality);
        if (CommonSingleton.getInstance().isValidDemonstration()) {
            demonstration = CommonSingleton.getInstance().getDemonstration();
        }
        return demonstration;
    }

    @Override
    protected void onBaseStartStream(Quality selectedQualityValue, Video video, WebRTCTokBox webRTCTokBox) {
        DebugStream.toLog("VideoStream onBaseStartStream())");

        CommonSingleton.getInstance().setVideo(video);

        DebugStream.toLog("VideoStream onBaseStartStream - > make new sessions and start with token " + webRTCTokBox.getVideoToken());

        // Relay transport policy restricts ICE routing to relay candidates; a new session is built
        // on every start.
        mSession = new Session.Builder(activity, webRTCTokBox.getAPIKey(), webRTCTokBox.getSessionId())
                .setIceRouting(Session.Builder.TransportPolicy.Relay)
                .build();
        // Resets both archive stamps so the photo offset is not computed from a previous session's
        // times.
        setSessionStartArchiveTimestamp(0);
        setSessionStopArchiveTimestamp(0);

        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                DebugStream.toLog("SessionListener -> onConnected. SessionId = " + session.getSessionId());
                // Publishing waits for onConnected because a session must be connected before it
                // can publish.
                mSession.publish(mPublisher);
                WebRTCBaseCall.getInstance().postSubscribersData();
            }

            @Override
            public void onDisconnected(Session session) {
                DebugStream.toLog("SessionListener -> onDisconnected. SessionId = " + session.getSessionId());
                timerManager.stop();
                heartbeatManager.stop();
                changeStreamState(StreamState.NOT_STREAM);

                // When opened from the call screen and the call is free, a disconnect ends the
                // stream and closes the activity.
                if (isOpenByCallScreen() && WebRTCBaseCall.getInstance().isCallFree()) {
                    DebugStream.toErrorLog("VideoStream -> SessionListener -> onDisconnected! Stop Call! Finish stream activity!");
                    stopStream();
                    activity.finish();
                }
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                DebugStream.toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId());

                // With this flag set, remote streams are never subscribed, so only the call
                // carries other users.
                if (isOpenedByCallScreen) {
                    DebugStream.toLog("SessionListener - > onStreamReceived -> ignore new user stream because VOIP call active");
                    return;
                }

                // A null result means no subscriber was created for this stream, and nothing is
                // subscribed.
                Subscriber subscriber = subscribers.createSubscriberByStream(stream);
                if (subscriber != null) {
                    DebugStream.toLog("SessionListener - > add subscriber");
                    session.subscribe(subscriber);
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                DebugStream.toErrorLog("SessionListener - > onStreamDropped - > user left stream. streamId = " + stream.getStreamId());

                Subscriber subscriber = subscribers.removeByStream(stream);
                if (subscriber != null) {
                    session.unsubscribe(subscriber);
                }

                // From the call screen, the activity closes once the last subscriber in
                // WebRTCBaseCall is gone.
                if (isOpenByCallScreen() && WebRTCBaseCall.isSubscribersEmpty()) {
                    DebugStream.toLog("VideoStream -> stop call and finish stream activity!");
                    stopStream();
                    activity.finish();
                }
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                DebugStream.toLog("Session - > onError");
                logOpenTokError(opentokError);
                timerManager.stop();
                heartbeatManager.stop();
            }
        });
        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String archiveId, String archiveName) {
                DebugStream.toLog("SessionListener -> VIDEO - > onArchiveStarted");

                // The timer is reset only when no valid demonstration is already streaming, so a
                // restarted archive continues the running count instead of starting at zero.
                boolean isTimerAlreadyStarted = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();
                if (!isTimerAlreadyStarted) {
                    timerManager.prepare();
                }
                // This start stamp is what the photo callback subtracts from.
                setSessionStartArchiveTimestamp(System.currentTimeMillis());
                timerManager.start();
            }

            @Override
            public void onArchiveStopped(Session session, String archiveId) {
                DebugStream.toLog("SessionListener -> VIDEO - > onArchiveStopped");
                // The stop stamp only feeds the photo offset; the timer keeps running here.
                setSessionStopArchiveTimestamp(System.currentTimeMillis());
            }
        });

        String token = webRTCTokBox.getVideoToken();
        // Both listeners are registered before connect, so the asynchronous callbacks that follow
        // are handled.
        mSession.connect(token);
    }

    private boolean isOpenByCallScreen() {
        return conf != null && conf.isContainFlag(1);
    }

    @Override
    protected void onBaseStopStream() {
        // Stops timer and heartbeat, then stop() unpublishes while leaving the session connected.
        timerManager.stop();
        heartbeatManager.stop();
        stop();
    }

    @Override
    public void takePhotoAction(Bundle bundle) {
        // The tag is stored before takePhoto because the photo callback reads photoTag when it
        // saves the picture.
        photoTag = PhotoHelper.getArgumentFromBundle(bundle, "PHOTO_TAG", String.class, null);
        cameraCapture.takePhoto();
    }


    @Override
    public boolean isFlashlight() {
        return cameraCapture.isLanternEnabled();
    }

    @Override
    public void turnFlashlight(boolean turnOn) {
        try {
            // The flag in CommonSingleton is set before the lantern call, and any exception from
            // the lantern call is swallowed.
            CommonSingleton.getInstance().setIsFlashlight(turnOn);
            if (turnOn) {
                cameraCapture.enableLantern();
            } else {
                cameraCapture.disableLantern();
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void processStopStream(EventStopStream eventStopStream) {
        // Only REMOTE_ACTIVATION is handled; any other reason does nothing.
        switch (eventStopStream.reason) {
            case REMOTE_ACTIVATION:
                stop();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                // Stopping and then preparing the timer resets its count before the
                // poor-connection alert is shown.
                timerManager.stop();
                timerManager.prepare();
                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null, activity.getString(R.string.poor_connection), null);
                break;
        }
    }

    @Override
    public void enableAudio() {
        if (mPublisher != null) {
            mPublisher.setPublishAudio(true);
        }
        // The audio setting is applied to both this publisher and the call, so muting affects
        // both.
        WebRTCBaseCall.setPublishAudio(true);
    }

    @Override
    public void disableAudio() {
        if (mPublisher != null) {
            mPublisher.setPublishAudio(false);
        }
        WebRTCBaseCall.setPublishAudio(false);
    }

    @Override
    public void onBackButtonPressed() {
        // The server is told about the stop only for a known video when the screen was not opened
        // from the call screen.
        if (CommonSingleton.getInstance().getVideo() != null && !isOpenedByCallScreen) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        }
    }

    @Override
    public void stop() {
        DebugStream.toLog("Start session disconnection");
        if (mSession != null) {
            if (mPublisher != null) {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }
            if (WebRTCBaseCall.getInstance().isCallActive()) {
                DebugStream.toLog("Session exists yet because isCallActive!");
            }
        }
    }

    @Override
    public void forceStop() {
        DebugStream.toLog("Session force stop! ");

        // The whole teardown is skipped while a call is still using the session.
        if (WebRTCBaseCall.getInstance().isCallFree()) {
            if (mSession != null) {
                //#1 Clear subscribers
                if (subscribers != null) {
                    subscribers.clear(mSession);
                }

                //#2 Stop publishing
                if (mPublisher != null) {
                    DebugStream.toLog("Session unpublish");
                    mSession.unpublish(mPublisher);
                }
                // Disconnect follows clearing subscribers and unpublishing, and the session is
                // then dropped so a later start builds a fresh one.
                mSession.disconnect();
                mSession = null;
            }

            if (CommonSingleton.getInstance().getVideo() != null) {
                notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
            }
            CommonSingleton.getInstance().stopDemonstration();
            CommonSingleton.getInstance().setDemonstration(null);
            CommonSingleton.getInstance().setStreaming(false);
            timerManager.prepare();
            // Resets the displayed stream info to zero duration and a blank code after the
            // demonstration is cleared.
            EventUpdateUI.postUpdateStreamInfo("00:00", 0, "000-000-000");
        }
    }

    private void logOpenTokError(OpentokError opentokError) {
        // Error code and message are always logged; the inner exception's message is added only
        // when one is attached.
        DebugStream.toErrorLog("OpentokError Code: " + opentokError.getErrorCode().name());
        DebugStream.toErrorLog("OpentokError Message: " + opentokError.getMessage());
        if (opentokError.getException() != null) {
            DebugStream.toErrorLog(opentokError.getException().getMessage());
        }
    }

    @Override
    public void onMeasurementsButtonPressed() {
        if (CommonSingleton.getInstance().getVideo() != null && !isOpenedByCallScreen) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        }
        // Resets the timer even when the server is not notified.
        timerManager.prepare();
    }
}
