/*
 * Publishes a screen capture to an OpenTok session and ties it to the app's current demonstration,
 * stream timer and heartbeat. The constructor reads the activity's intent config to decide whether
 * the stream was started from a VOIP call. In that mode the publisher has no audio track, incoming
 * streams are not subscribed, and the activity finishes once the call has no subscribers left.
 * onBaseStartStream builds a relayed session; on connect it starts capture and publishes,
 * onStreamCreated starts the heartbeat, and archive start starts the timer. stop unpublishes and
 * stops capture but keeps the session, while forceStop also disconnects it and clears the
 * demonstration.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.WebRTCHeartbeatManager;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.camera.DisplayCapture;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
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

/**
 * Display (screen capture) stream published to OpenTok.
 *
 * When the stream is started from a VOIP/video call, the publisher has no audio track,
 * incoming user streams are ignored, and the stream activity is finished once the
 * last call subscriber leaves.
 */
public class WebRTCDisplayStream extends WebRTCBaseStream implements LifecycleObserver, UIDisplay
{
    /**
     * Static, so every instance shares one timer; makeVideoPublisher sets its tick listener again
     * each time a publisher is built.
     */
    protected final static TimerManager timerManager = new TimerManager();
    /**
     * Screen capturer used by the publisher; it also handles the record-video dialog intent and
     * its result through sendIntent and setIntentResult.
     */
    private final DisplayCapture displayCapture;
    /**
     * Static heartbeat shared by every instance, started with the demonstration UUID when the
     * published stream is created and stopped on disconnect, session error, stop and when the
     * demonstration is gone.
     */
    protected static final WebRTCHeartbeatManager heartbeatManager = new WebRTCHeartbeatManager();

    /**
     * Null until onBaseStartStream runs, and set back to null by forceStop, which is why stop and
     * forceStop check it before unpublishing.
     */
    private Session mSession;
    /**
     * Replaced in chooseDemonstration by a copy with a null message, so the deep-link lookup runs
     * at most once per config.
     */
    private StreamActivityConf streamConfig;
    /**
     * Must be set before makeVideoPublisher runs in the constructor, because it decides whether
     * the publisher gets an audio track.
     */
    private boolean isVOIPCallStart; // start stream from VOIP video call
    private Publisher mPublisher;
    private final UserSubscriberList mSubscribers;

    public WebRTCDisplayStream(AppCompatActivity activity)
    {
        super(activity);
        DebugStream.toLog("WebRTCDisplayStream constructor()");

        // When the intent carries no config this is null and the VOIP flag stays false, so the
        // stream behaves as a normal display stream.
        streamConfig =StreamActivityConf.getFromIntent(activity.getIntent());
        if(streamConfig!=null){ isVOIPCallStart = streamConfig.isContainFlag(1); }

        demonstrationManager = new DisplayStreamDemonstrationManager();
        // In the AR flow the demonstration manager skips both the resume-stream dialog and its
        // reset.
        if(CommonSingleton.getInstance().isNeedStartStreamForAR()) //only for AUGMENTED REALITY
        {
            getDemonstrationManager().setIgnoreShowResumeStreamDialog(true);
            getDemonstrationManager().setIgnoreReset(true);
        }
        activity.getLifecycle().addObserver(this);

        // The capturer has to exist before makeVideoPublisher, which hands it to the publisher
        // builder.
        displayCapture = new DisplayCapture(activity);
        mPublisher = makeVideoPublisher(); //we need publisher object to turn audio
        mSubscribers = new UserSubscriberList();
    }

    //region <<< OVERRIDE METHODS >>>

    @Override
    protected Publisher makeVideoPublisher()
    {
        DebugStream.toLog("WebRTCDisplayStream makeVideoPublisher()");
        Publisher publisher = new Publisher.Builder(LvgApplication.getContext())
            .capturer(displayCapture)
            .audioTrack(!isVOIPCallStart) //no audio track when started from VOIP/video call
            .resolution(CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution())
            .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
            .build();

        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                // Heartbeat and STREAMING state start only once OpenTok reports the published
                // stream as created, not when publish is called.
                heartbeatManager.start(CommonSingleton.getInstance().getDemonstration().getDemonstrationUUID());
                changeStreamState(StreamState.STREAMING);
                DebugStream.toLog("WebRTCDisplayStream PublisherListener onStreamCreated()");
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                // Destroying the stream stops only the timer; the heartbeat keeps running until
                // disconnect, error or stop.
                timerManager.stop();
                changeStreamState(StreamState.NOT_STREAM);
                DebugStream.toLog("WebRTCDisplayStream PublisherListener onStreamDestroyed()");

            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {

                timerManager.stop();
                DebugStream.toErrorLog("WebRTCDisplayStream PublisherListener onError()");
                DebugStream.toErrorLog("opentokError " + opentokError.getMessage());
                logOpenTokError(opentokError);
            }
        });

        // listen timer event on publisher
        timerManager.setOnTimer(message -> {
            // Each tick stores whole minutes and converts the session duration from milliseconds,
            // e.g. 125000 ms becomes 125 seconds.
            CommonSingleton.getStreamInfo().setDuration(message.minutes);
            CommonSingleton.getInstance().setVideoTimerValue((int)(message.sessionDuration /1000));

            // A null demonstration, as left by forceStop, stops both timer and heartbeat on the
            // next tick and skips the UI update.
            if (CommonSingleton.getInstance().getDemonstration() == null) {
                timerManager.stop();
                heartbeatManager.stop();
                return;
            }
            EventUpdateUI.postUpdateStreamInfo(message.durationStr, message.seconds, CommonSingleton.getInstance().getDemonstration().getCode());

            // Sixty minutes is the cap; a TIMEOUT stop event is posted on every tick from minute
            // 60 on until the timer is stopped.
            if(message.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
        return publisher;
    }

    @Override
    public void enableAudio()
    {
        DebugStream.toLog("WebRTCDisplayStream enableAudio()");
        // The static call flag is updated even when there is no publisher, so the call side sees
        // the same audio state.
        if(mPublisher!=null){ mPublisher.setPublishAudio(true); }
        //update statics
        WebRTCBaseCall.setPublishAudio(true);
    }

    @Override
    public void disableAudio()
    {
        DebugStream.toLog("WebRTCDisplayStream disableAudio()");
        if(mPublisher!=null){ mPublisher.setPublishAudio(false); }
        //update statics
        WebRTCBaseCall.setPublishAudio(false);
    }

    @Override
    public BaseDemonstrationManager getDemonstrationManager(){ return demonstrationManager; }

    @Override
    protected void onLiveCycleStartRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleStartRTC()");
    }

    @Override
    protected void onLiveCycleResumeRTC()
    {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleResumeRTC()");

        // On resume the subscriber list is cleared against the current session, which is still
        // null if streaming never started.
        mSubscribers.clear(mSession);
    }

    @Override
    protected void onLiveCyclePauseRTC()
    {
        DebugStream.toLog("WebRTCDisplayStream onLiveCyclePauseRTC()");
        // Pausing the activity stops the demonstration; stopping the activity stops publishing and
        // capture through stop().
        CommonSingleton.getInstance().stopDemonstration();
    }

    @Override
    protected void onLiveCycleStopRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleStopRTC()");
        stop();
    }

    @Override
    protected Demonstration chooseDemonstration(int choosingUUID)
    {

        Demonstration demonstration;
        // Empty demonstration with the given UUID, returned only when the singleton holds no valid
        // demonstration.
        Demonstration sdkDemonstration = Demonstration.getEmptyDemo(choosingUUID);

        /**
         * this trick for get Demonstration from deep-link
         * First step is taken demonstration id and finding demonstration by id
         * Thereafter demo uuid isn't empty, that's per procedure the same flow as from notification
         */
        if(streamConfig!=null && streamConfig.getMessage()!=null && streamConfig.getMessage().contains("demo_id="))
        {
            try {
                // Everything after the first "demo_id=" must parse as an int: "...demo_id=42"
                // gives 42, while "demo_id=42&x=1" throws, is caught, and leaves the singleton
                // unchanged.
                demonstration = Demonstration.findByDemoId(Integer.parseInt(streamConfig.getMessage().split("demo_id=")[1]));
                if(demonstration!=null) { CommonSingleton.getInstance().setDemonstration(demonstration); }
            } catch (Exception e) { e.printStackTrace(); }

            // The message is cleared even if the lookup failed, so the deep link is not parsed
            // again on a later call.
            StreamActivityConf.Builder builder = StreamActivityConf.Builder.buildByCopy(streamConfig);
            builder.setMessage(null);
            streamConfig = builder.build();
        }

        // A valid singleton demonstration wins, whether set just above or earlier, for example
        // from a notification.
        return CommonSingleton.getInstance().isValidDemonstration()?CommonSingleton.getInstance().getDemonstration():sdkDemonstration;
    }

    /**
     * create and start session (connect & publish) to OpenTok
     * @param quality, video and webRTC model
     */
    @Override
    protected void onBaseStartStream(Quality quality, Video video, WebRTCTokBox data) {

        DebugStream.toLog("DisplayStream onBaseStartStream())");
        CommonSingleton.getInstance().setVideo(video);

        DebugStream.toLog("DisplayStream onBaseStartStream - > make new sessions and start with token " + data.getVideoToken());
        // Relay transport policy sends media only through TURN relay servers.
        mSession = new Session.Builder(activity, data.getAPIKey(), data.getSessionId())
                .setIceRouting(Session.Builder.TransportPolicy.Relay)
                .build();
        // Archive timestamps reset to 0 so values from a previous session are not reported; the
        // archive listener fills them in.
        setSessionStartArchiveTimestamp(0);
        setSessionStopArchiveTimestamp(0);

        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session)
            {
                // Capture starts only after the session connects, and before publishing, so the
                // publisher has frames from the start.
                displayCapture.startCaptureScreen();
                mSession.publish(mPublisher);
                DebugStream.toLog("WebRTCDisplayStream SessionListener onConnected()");
                WebRTCBaseCall.getInstance().postSubscribersData();
            }

            @Override
            public void onDisconnected(Session session) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onDisconnected()");
                timerManager.stop();
                heartbeatManager.stop();
                changeStreamState(StreamState.NOT_STREAM);
            }

            @Override
            public void onStreamReceived(Session session, Stream stream)
            {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onStreamReceived()");
                DebugStream.toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId());
                // In VOIP mode no subscriber is ever created, so mSubscribers stays empty for the
                // whole session.
                if(isVOIPCallStart)
                {
                    DebugStream.toLog("WebRTCDisplayStream SessionListener - > onStreamReceived -> ignore new user stream because VOIP call active");
                    return;
                }
                // The session subscribes only when the list returns a subscriber for this stream.
                Subscriber subscriber = mSubscribers.createSubscriberByStream(stream);
                if(subscriber!=null) { DebugStream.toLog("SessionListener - > add subscriber"); session.subscribe(subscriber); }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onStreamDropped()");
                DebugStream.toErrorLog("SessionListener - > onStreamDropped - > user left stream. streamId = " + stream.getStreamId());
                Subscriber subscriber = mSubscribers.removeByStream(stream);
                if(subscriber!=null) { session.unsubscribe(subscriber); }

                //user left display stream from VOIP/video call we should finish current call
                if(isVOIPCallStart && WebRTCBaseCall.isSubscribersEmpty())
                {
                    DebugStream.toLog("WebRTCDisplayStream -> stop call and finish stream activity!");
                    stopStream();
                    // stopStream runs first so publishing and timers end before the activity is
                    // released.
                    activity.finish(); //release stream activity!
                }
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {

                DebugStream.toLog("WebRTCDisplayStream SessionListener onError(): " + opentokError.getMessage());
                timerManager.stop();
                heartbeatManager.stop();
                logOpenTokError(opentokError);
            }
        });

        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String name, String archiveId) {

                DebugStream.toLog("SessionListener -> DISPLAY - > onArchiveStarted");

                // The timer is prepared, the start timestamp taken, then the timer started, so the
                // displayed duration counts from the archive start.
                timerManager.prepare();
                setSessionStartArchiveTimestamp(System.currentTimeMillis());
                timerManager.start();
            }

            @Override
            public void onArchiveStopped(Session session, String name) {

                DebugStream.toLog("SessionListener -> DISPLAY - > onArchiveStopped");
                // Only the stop time is recorded here; the timer keeps ticking until a stop path
                // halts it.
                setSessionStopArchiveTimestamp(System.currentTimeMillis());
            }
        });

        String token = data.getVideoToken();
        mSession.connect(token);
    }

    public boolean isOpenByCallScreen(){ return isVOIPCallStart; }

    @Override
    protected void onBaseStopStream()
    {
        DebugStream.toLog("WebRTCDisplayStream onBaseStopStream()");

        // stop() below stops these again and then unpublishes and ends screen capture.
        timerManager.stop();
        heartbeatManager.stop();

        stop(); // stop timers, unpublish and stop screen capturing

        // removed not used event and unsubscribe from the bus
        EventSubscriber.delete(null);
    }

    @Override
    public void onBackButtonPressed()
    {

        // if video stream currently play notify server about stop
        if(CommonSingleton.getInstance().getVideo()!=null && !isVOIPCallStart)
        {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        }

        // refresh claim details
        EventRefreshClaimDetail.post();
    }

    @Override
    public void onMeasurementsButtonPressed(){}

    /**
     * Call on stopStream from BK action or on separate exception case
     */
    @Override
    public void stop()
    {
        DebugStream.toLog("WebRTCDisplayStream stop()");

        if (timerManager != null) {
            timerManager.stop();
        }
        if(heartbeatManager != null) {
            heartbeatManager.stop();
        }
        //stop publish (but do not close the session)
        if(mSession != null)
        {
            if(mPublisher != null)
            {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }
            //if we are in call -> cancel only my stream publish
            if(WebRTCBaseCall.getInstance().isCallActive()) { DebugStream.toLog("Session exists yet because isCallActive!"); }
        }
        if(displayCapture != null)
        {
            displayCapture.stopCaptureScreen();
        }
    }

    /**
     * notify server about stop, unpublish and disconnect current session
     * reset current demonstration (we need start from zero new stream)
     */
    @Override
    protected void forceStop()
    {
        DebugStream.toLog("WebRTCDisplayStream forceStop()");

        // if video stream currently play notify server about stop
        if(CommonSingleton.getInstance().getVideo()!=null && !isVOIPCallStart)
        {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        }

        if(mSession != null)
        {
            if(mPublisher != null)
            {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }

            // After disconnect the field is nulled, so a later stop() skips unpublishing and the
            // next start builds a fresh session.
            mSession.disconnect();
            mSession = null;
        }

        // Clearing the demonstration means the next stream starts from a new one, and the timer
        // callback stops the timers on its next tick.
        CommonSingleton.getInstance().stopDemonstration();
        CommonSingleton.getInstance().setDemonstration(null);
    }

    // !!! CAPTURE INTERFACE FLASHLIGHT !!!
    @Override
    public void turnFlashlight(boolean isFlashlight) {
        // camera display flash light not used
    }

    @Override
    public void takePhotoAction(Bundle bundle) {}

    @Override
    public boolean isFlashlight() {
        // The state is read from the singleton, even though turnFlashlight does nothing for a
        // display stream.
        return CommonSingleton.getInstance().isFlashlight();
    }

    @Override
    public Long getVideoIdFromDB() { return null; }

    //endregion

    // !!! RESULT FROM RECORD VIDEO DIALOG !!!
    @Override
    public Intent sendIntent() { return displayCapture.sendIntent(); }
    @Override
    public void setIntentResult(int resultCode, Intent data) { displayCapture.setIntentResult(resultCode, data); }

    //---------------------------------------------------------------------------------------------
    // region <<< START EVENT METHODS >>>
    //---------------------------------------------------------------------------------------------

    // !!! EVENT - STOP SESSION BECAUSE LOW QUALITY !!!
    @Override
    public void processStopStream(EventStopStream event)
    {
        // Only REMOTE_ACTIVATION is handled; any other reason is ignored by this stream.
        switch (event.reason)
        {
            case REMOTE_ACTIVATION:

                // The stream stops, is marked not streaming, and the timer is stopped and prepared
                // again so a later archive start counts from zero before the poor-connection alert
                // shows.
                stop();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                timerManager.stop();
                timerManager.prepare();
                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null, activity.getString(R.string.poor_connection), null);

                break;
        }

    }

    // not used (stub methods)
    @Override
    public void processHeartBeat(EventHeartbeat event){}

    @Override
    public void start() {}
    @Override
    public void stop(boolean isNotifyServerAbout) {}

    //---------------------------------------------------------------------------------------------
    // endregion <<< EVENT METHODS >>>
    //---------------------------------------------------------------------------------------------

    private void logOpenTokError(OpentokError error)
    {
        // Only the enum names of the error domain and code are logged; the message is logged by
        // the callers.
        DebugStream.toLog("Error Domain: " + error.getErrorDomain().name());
        DebugStream.toLog("Error Code: " + error.getErrorCode().name());
    }
}
