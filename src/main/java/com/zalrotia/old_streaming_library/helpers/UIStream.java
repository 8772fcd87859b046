/*
 * Abstract base for a stream or record screen controller: subclasses implement flashlight, photo,
 * audio, stream toggling and event handling, while this class supplies shared helpers.
 * onStartStream posts a claim-detail refresh event, so an override that skips super stops that
 * post. Both config helpers keep the incoming width and replace only the height with one that
 * matches the screen's aspect ratio, computed by scaleByHeight.
 */
package com.zalrotia.old_streaming_library.helpers;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.old_streaming_library.helpers.online.quality.Quality;
import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.utils.Log;

/**
 * Base for stream UI controllers; adapts record and stream resolutions to the screen.
 */
public abstract class UIStream {

    private String TAG = UIStream.class.getSimpleName();

    public abstract void                                turnFlashlight(boolean enable);
    public abstract void                                takePhotoAction(String photoPath);
    public abstract void                                takePhotoAction(Bundle extras);
    public abstract void                                disableAudio();
    public abstract void                                enableAudio();
    public abstract void                                toggleStream(EventToggleStream event);
    public abstract void                                stop();
    public abstract void                                processGSMCall();
    public abstract void                                processStopStream(EventStopStream event);
    public abstract void                                processHeartBeat(EventHeartbeat event);

    public void onStartStream() {
        EventRefreshClaimDetail.post();
    }

    public abstract void                                onStopStream();
    public abstract boolean                             isFlashlight();
    public abstract boolean                             isStreaming();
    public abstract boolean                             isProcessingSnapshot();

    // Adapt record resolution by screen size
    public VideoConfiguration.RecorderConfiguration updateRecordVideoConfig(AppCompatActivity activity, VideoConfiguration.RecorderConfiguration videoConf) {
        // Width, fps, bitrate and audio settings are carried into a new RecorderConfiguration;
        // only the height comes from the screen, so the log shows the same width on both sides.
        int height =
                scaleByHeight(activity, videoConf.width);
        Log.d(TAG, "Update record resolution from " + videoConf.width + "x" + videoConf.height + " to " + videoConf.width + "x" + height);
        return new VideoConfiguration.RecorderConfiguration(videoConf.width, height, videoConf.fps, videoConf.bitrate, videoConf.audioConfiguration);
    }

    // Adapt stream resolution by screen size
    public Quality updateStreamVideoConfig(AppCompatActivity activity, Quality streamStreamConfig) {
        // The builder is given the incoming Quality and then its height is overridden, scaled from
        // that quality's width.
        Quality quality = new Quality.Builder().quality(streamStreamConfig).height(scaleByHeight(activity, streamStreamConfig.getWidth())).build();
        Log.d(TAG, "Update stream resolution from ->" + streamStreamConfig.getResolution() + " to " + quality.getResolution());
        return quality;
    }

    // Height for the given width at the screen's aspect ratio, rounded down to an even value
    private int scaleByHeight(AppCompatActivity activity, float newWidth) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1080x1920 display and width 352 give ratio 1080/352 ≈ 3.068 and height
        // 1920/3.068 ≈ 625.8, truncated to 625 and then made even as 624. A width of 0 makes the
        // ratio infinite and the height 0.
        float ratio = displayMetrics.widthPixels / newWidth;

        int newHeight = (int) (displayMetrics.heightPixels / ratio);
        // Dropping one pixel on an odd result keeps the height even, which the truncation alone
        // does not guarantee.
        if (newHeight % 2 > 0) {
            newHeight--;
        }
        return newHeight;
    }
}
