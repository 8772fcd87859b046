/*
 * Base for a streaming screen controller. Subclasses implement the camera, flashlight, audio,
 * snapshot and stream lifecycle actions, plus reactions to heartbeat, stop, toggle and GSM call
 * events. The shared code adapts video configurations to the screen's aspect ratio. Both update
 * methods keep the configured width and replace the height with one scaled from the current
 * display size, and onStartStream posts a claim-detail refresh event.
 */
package com.zalrotia.sdk.helpers;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.utils.Log;

public abstract class UIStream {
    private String TAG = UIStream.class.getSimpleName();

    public abstract void processHeartBeat(EventHeartbeat eventHeartbeat);

    public abstract void turnFlashlight(boolean turnOn);

    public abstract void takePhotoAction(Bundle extras);

    public abstract void takePhotoAction(String path);

    public abstract boolean isStreaming();

    public abstract boolean isFlashlight();

    public abstract boolean isProcessingSnapshot();

    public abstract void enableAudio();

    public abstract void disableAudio();

    public abstract void processStopStream(EventStopStream eventStopStream);

    public abstract void toggleStream(EventToggleStream eventToggleStream);

    public abstract void onStopStream();

    /**
     * Subclasses that override this skip the refresh post unless they call super.
     */
    public void onStartStream() {
        EventRefreshClaimDetail.post();
    }

    public abstract void processGSMCall();

    public abstract void stop();

    public OfflineVideoCfg updateRecordVideoConfig(AppCompatActivity activity, OfflineVideoCfg currentConfig) {
        // Only the height changes; width, frame rate, bitrates and audio sample rate are copied
        // into the new config.
        int scaledHeight = scaleByHeight(activity, currentConfig.getWidth());
        Log.d(TAG, "Update record resolution from " + currentConfig.getWidth() + "x" + currentConfig.getHeight() + " to " + currentConfig.getWidth() + "x" + scaledHeight);
        return new OfflineVideoCfg.Builder().width(currentConfig.getWidth()).height(scaledHeight).fps(currentConfig.getFps())
                .videoBitRate(currentConfig.getVideoBitRate())
                .audioBitrate(currentConfig.getAudioBitrate())
                .audioSampleRate(currentConfig.getAudioSampleRate())
                .build();
    }

    public Quality updateStreamVideoConfig(AppCompatActivity activity, Quality currentVideoConfig) {
        // The builder starts from a copy of the current quality and overrides only the height.
        Quality newConfig = new Quality.Builder().quality(currentVideoConfig)
                .height(scaleByHeight(activity, currentVideoConfig.width)).build();
        Log.d(TAG, "Update stream resolution from ->" + currentVideoConfig.getResolution() + " to " + newConfig.getResolution());
        return newConfig;
    }

    /**
     * Returns the height that keeps the display's aspect ratio at the given width, rounded down to
     * an even number. For example, a 720x1281 display with width 720 gives scale 1.0 and height
     * 1281, returned as 1280. A 1080x1920 display with width 720 gives scale 1.5 and height 1280.
     */
    private int scaleByHeight(AppCompatActivity activity, float width) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // identify scale to know widthscale
        float scale = displaymetrics.widthPixels / width;
        // now we know scale and we have screen wight, so we can get real height for video with current aspect ratio
        int height = (int) (displaymetrics.heightPixels / scale);
        // keep the height even
        return height % 2.0 > 0 ? height - 1 : height;
    }
}
