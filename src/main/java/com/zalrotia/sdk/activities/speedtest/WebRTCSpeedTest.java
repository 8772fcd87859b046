/*
 * Runs a loopback video test over an OpenTok session. start resets the counters, asks the REST
 * service for session credentials, and then connects a session routed through relay servers. Once
 * connected, it publishes camera video without audio and subscribes to its own published stream,
 * and checkVideoStats turns the subscriber's statistics into bandwidth and loss figures. A
 * main-looper Handler ticks every 100 ms to advance the progress view; after 32000 ms it completes
 * the view, tears everything down and reports an LvgSpeedTestResult. Failures from the REST call
 * or the publisher stop the test and report onError.
 */
package com.zalrotia.sdk.activities.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.LvgSpeedTestActivity;
import com.zalrotia.sdk.helpers.online.stream.camera.CameraCapture;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebRTCSpeedTest implements LifecycleObserver {
   public static final String TAG = "WebRTCSpeedTest";

   /**
    * Seconds of stats that must pass before checkVideoStats computes a new bandwidth and loss
    * sample.
    */
   private static final int TIME_WINDOW = 3; // sec
   public static final int TEST_DURATION_DELAY = 100; // ms
   public static final int TEST_DURATION = 32000; // ms

   private final AppCompatActivity activity;
   private final Handler handlerTimer;
   private final SpeedTestProgressView progressView;
   private final OnResultListener onResultListener;

   private Publisher publisher;
   private Subscriber subscriber;
   private Session session;
   private CameraCapture mCameraCapture;

   /**
    * Windowed figures and the cumulative counters from the last completed window; resetStats
    * zeroes them all, together with duration, on each start.
    */
   private double videoPLRatio = 0;
   private long videoBandwidth = 0;
   private long prevVideoPacketsLost = 0;
   private long prevVideoPacketsSent = 0;
   private double prevVideoTimestamp = 0;
   private long prevVideoBytes = 0;

   private int duration;
   /**
    * Set only once the session connects. The timer runnable does nothing while this is false, so
    * clearing it halts ticks even if one is already queued.
    */
   private boolean isStarted = false;

   public WebRTCSpeedTest(AppCompatActivity activity, SpeedTestProgressView progressView, OnResultListener onResultListener) {
      this.activity = activity;
      this.progressView = progressView;
      this.onResultListener = onResultListener;
      this.handlerTimer = new Handler(Looper.getMainLooper());
   }

   public interface OnResultListener {
      void onStart();
      void onFinish(LvgSpeedTestResult result);
      void onError(String error);
   }

   /**
    * Reposts itself before updating the view. With duration counting 100, 200 and so on up to
    * 32000, it updates 320 times, and the run that reaches 32100 finishes the test instead.
    */
   private final Runnable postDelayed = new Runnable() {
      @Override
      public void run() {

         if (isStarted && session != null) {

            duration += TEST_DURATION_DELAY;

            if (duration <= TEST_DURATION) {
               handlerTimer.postDelayed(this, TEST_DURATION_DELAY);

               progressView.update();
            } else {

               progressView.complete();

               stopSpeedTest();

               // Passes the cumulative counts from the last completed stats window, with the
               // received-packet count given as packets sent. The result derives its own ratio
               // from these totals rather than using videoPLRatio.
               onResultListener.onFinish(LvgSpeedTestResult.Builder.Builder().videoBandwidth(videoBandwidth)
               .videoBytes(prevVideoBytes).videoPacketsLost(prevVideoPacketsLost).videoPacketsSent(prevVideoPacketsSent).build());
            }
         }
      }
   };

   private void startSpeedTest() {

      LvgSpeedTestActivity.toLog("Start speed test");

      progressView.start();

      // Reset before the REST call so that no figures from an earlier run reach this run's result.
      resetStats();

      RestManager.getRestWebRTC().precallTest(new Callback<WebRTCTokBox>() {
         @Override
         public void success(WebRTCTokBox webRTCTokBox, Response response) {
            createSessionSuccess(webRTCTokBox, response);
         }

         @Override
         public void failure(RetrofitError error) {
            createSessionFailure(error);
         }
      });
   }

   private void createSessionSuccess(WebRTCTokBox webRTCTokBox, Response response) {
      LvgSpeedTestActivity.toLog("createSessionSuccess !! - > start tokBox Call -> tokBox.sessionId: " + webRTCTokBox.getSessionId());

      Context context = LvgApplication.getContext();

      // The Relay transport policy restricts ICE to relayed candidates, so all media passes
      // through a TURN relay.
      session = new Session.Builder(context, webRTCTokBox.getAPIKey(), webRTCTokBox.getSessionId())
            .setIceRouting(Session.Builder.TransportPolicy.Relay)
      .build();

      session.setSessionListener(new Session.SessionListener() {
         @Override
         public void onConnected(Session session) {
            LvgSpeedTestActivity.toLog("SessionListener onConnected");

            Size snapshotSize = CommonSingleton.getInstance().getSnapshotSize();

            mCameraCapture = new CameraCapture(activity, snapshotSize, Publisher.CameraCaptureResolution.HIGH, Publisher.CameraCaptureFrameRate.FPS_30);
            // Detaches the capturer from the activity lifecycle, if it is registered there,
            // leaving its teardown to stopSpeedTest.
            activity.getLifecycle().removeObserver(mCameraCapture);

            Publisher publisher = new Publisher.Builder(LvgApplication.getContext())
               .capturer(mCameraCapture)
               .videoTrack(true)
               .audioTrack(false)
               .resolution(Publisher.CameraCaptureResolution.HIGH)
            .build();

            publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            publisher.setPublishAudio(false);
            publisher.setPublisherListener(new PublisherKit.PublisherListener() {
               @Override
               public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                  // Subscribing to the publisher's own stream creates the loopback; each video
                  // stats callback feeds checkVideoStats.
                  subscriber = new Subscriber.Builder(activity, stream).build();
                  session.subscribe(subscriber);

                  subscriber.setVideoStatsListener((subscriberKit, subscriberVideoStats) -> {
                     checkVideoStats(subscriberVideoStats);
                  });
               }

               @Override
               public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                  // Clears the subscriber only when the destroyed stream is the one it was
                  // reading.
                  if (subscriber != null && subscriber.getStream().equals(stream)) {
                     subscriber = null;
                  }
               }

               @Override
               public void onError(PublisherKit publisherKit, OpentokError error) {
                  LvgSpeedTestActivity.toErrorLog("SessionListener onError " + error.getMessage());

                  stopSpeedTest();

                  onResultListener.onError(error.getMessage());
               }
            });

            // isStarted must be true before this first run, which ticks at once rather than after
            // 100 ms.
            isStarted = true;

            postDelayed.run();

            session.publish(publisher);
         }

         @Override
         public void onDisconnected(Session session) {
            LvgSpeedTestActivity.toLog("Session disconnected");
         }

         @Override
         public void onStreamReceived(Session session, Stream stream) {
            LvgSpeedTestActivity.toLog("onStreamReceived()");

         }

         @Override
         public void onStreamDropped(Session session, Stream stream) {
            LvgSpeedTestActivity.toLog("onStreamDropped()");
         }

         @Override
         public void onError(Session session, OpentokError error) {
            LvgSpeedTestActivity.toErrorLog("onError() opentokError " + error.getMessage());

            // Stops the timer and reports the error but does not call stopSpeedTest, so the
            // progress view, session and camera are not torn down here.
            isStarted = false;

            handlerTimer.removeCallbacksAndMessages(null);

            onResultListener.onError(error.getMessage());
         }
      });

      session.connect(webRTCTokBox.getToken());
   }

   private void createSessionFailure(RetrofitError error) {
      LvgSpeedTestActivity.toErrorLog("createSessionFailure! " + error.getMessage());

      stopSpeedTest();

      onResultListener.onError(error.getMessage());
   }

   /**
    * The flag and handler are cleared first so that no queued tick runs against a half-closed
    * session. The fields are nulled even when session was already null.
    */
   private void stopSpeedTest() {

      isStarted = false;

      handlerTimer.removeCallbacksAndMessages(null);

      progressView.stop();

      LvgSpeedTestActivity.toLog("Stop speed test");

      if (session != null) {
         if (subscriber != null) {
            session.unsubscribe(subscriber);
         }

         if (publisher != null) {
            session.unpublish(publisher);
         }

         session.disconnect();
      }

      session = null;
      publisher = null;
      subscriber = null;

      // Camera teardown failures, including a capturer that was never created, are caught and
      // logged so that stop still completes.
      try {
         mCameraCapture.stopCapture();
         mCameraCapture.destroy();
         mCameraCapture = null;
      } catch (Exception e) {
         LvgSpeedTestActivity.toErrorLog("mCameraCapture error! " + e.getMessage());
         e.printStackTrace();
      }
   }

   public void start() {
      startSpeedTest();
   }

   public void stop() {
      stopSpeedTest();
   }

   private void resetStats() {
      videoPLRatio = 0;
      videoBandwidth = 0;
      prevVideoPacketsLost = 0;
      prevVideoPacketsSent = 0;
      prevVideoTimestamp = 0;
      prevVideoBytes = 0;
      duration = 0;
   }

   private void checkVideoStats(SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
      // Stats timestamps are in milliseconds. The first sample only seeds the timestamp and byte
      // count, because its interval is 0.
      double now = ((double)subscriberVideoStats.timeStamp) / 1000;
      if (prevVideoTimestamp == 0) {
         prevVideoTimestamp = now;
         prevVideoBytes = subscriberVideoStats.videoBytesReceived;
      }

      // A window closes once 3 or more seconds have passed. Loss is skipped on the first window,
      // while prevVideoPacketsSent is still 0 and the packet counters are only being seeded.
      if (now - prevVideoTimestamp >= TIME_WINDOW) {
         if (prevVideoPacketsSent != 0) {
            long videoPktsLostDelta = subscriberVideoStats.videoPacketsLost - prevVideoPacketsLost;
            // Packets sent in the window are taken as lost plus received. For example, with lost
            // going from 10 to 20 and received from 1000 to 1990, the deltas are 10 and 1000,
            // giving a ratio of 0.01.
            long videoPktsSentDelta = videoPktsLostDelta + subscriberVideoStats.videoPacketsReceived - prevVideoPacketsSent;
            if (videoPktsSentDelta > 0) {
               videoPLRatio = (double) videoPktsLostDelta / videoPktsSentDelta;
            }
         }
         prevVideoPacketsLost = subscriberVideoStats.videoPacketsLost;
         prevVideoPacketsSent = subscriberVideoStats.videoPacketsReceived;
         // Bits per second over the window: 750000 more bytes in 3 s gives 8 * 750000 / 3 =
         // 2000000 bps.
         videoBandwidth = (long)((8 * (subscriberVideoStats.videoBytesReceived  - prevVideoBytes)) / (now - prevVideoTimestamp));
         prevVideoTimestamp = now;
         prevVideoBytes = subscriberVideoStats.videoBytesReceived;
         LvgSpeedTestActivity.toLog("Video bandwidth (bps): " + videoBandwidth
         + " Video Bytes sent: " + subscriberVideoStats.videoBytesReceived
         + " Video packet lost: " + subscriberVideoStats.videoPacketsLost
         + " Video packet loss ratio: " + videoPLRatio);
      }
   }
}
