/*
 * Abstract controller contract for a WebRTC streaming screen. Unlike UIStream, it has no heartbeat
 * handling, path-based photo capture or resolution helpers, and it adds back and measurements
 * button hooks.
 */
package com.zalrotia.sdk.helpers;

import android.os.Bundle;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;

public abstract class UIStreamWebRTC {
    private String TAG = UIStreamWebRTC.class.getSimpleName();

    public abstract void turnFlashlight(boolean turnOn);

    public abstract void takePhotoAction(Bundle extras);

    public abstract boolean isStreaming();

    public abstract boolean isFlashlight();

    public abstract boolean isProcessingSnapshot();

    public abstract void enableAudio();

    public abstract void disableAudio();

    public abstract void processStopStream(EventStopStream eventStopStream);

    public abstract void toggleStream(EventToggleStream eventToggleStream);

    public abstract void onStopStream();

    /**
     * Posts the same claim-detail refresh as UIStream; an overriding subclass must call super to
     * keep it.
     */
    public void onStartStream() {
        EventRefreshClaimDetail.post();
    }

    public abstract void processGSMCall();

    public abstract void stop();

    public abstract void onBackButtonPressed();

    public abstract void onMeasurementsButtonPressed();
}
