/*
 * Polls the remote activation endpoint once a second and turns counter increases in each reply
 * into local events. Each tick sends the shared remote activation request synchronously on the
 * Timer thread. It then compares four counters (flashlight off, flashlight on, snapshot, GPS
 * request) with the previous reply. It posts one event for each counter that grew, then keeps the
 * new reply as the baseline. A network-kind Retrofit failure stops the stream; other Retrofit
 * failures are ignored. stop sets a flag and cancels the timer.
 */
package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public class WebRTCHeartbeatManager {
    private static final String TAG = WebRTCHeartbeatManager.class.getSimpleName();
    private boolean isStop = false;
    private Timer timer;
    /**
     * Static baseline for the counter comparison, shared by all instances and carried across
     * start/stop cycles; it begins as a default-constructed response.
     */
    private static RemoteActivationStateResponse lastActivationResponse = new RemoteActivationStateResponse();
    /**
     * Guards the request section so a tick only enters it when no other tick holds the flag; the
     * finally block clears it on every tick.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);


    public void start(String demonstrationUUID) {
        toLog("start! demonstrationUUID = " + demonstrationUUID);
        isStop = false;
        busy.set(false);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                doHeartbeat(demonstrationUUID);
            }
        }, 0, 1000);
    }

    private void doHeartbeat(String demonstrationUUID) {
        if (!isStop) {
            try {
                RemoteActivationRequest remoteActivationRequest = CommonSingleton.getInstance().getRemoteActivationRequest();
                if (remoteActivationRequest == null) {
                    stop();
                }

                if (busy.compareAndSet(false, true)) {
                    RemoteActivationStateResponse response = RestManager.getRestWebRTC()
                            .putRemoteActivation(remoteActivationRequest);

                    // Each check fires on growth, not equality. For example, if flashlightOn was 2
                    // and the reply says 3, one turn-on event is posted; a reply still saying 3
                    // posts nothing.
                    if (response.flashlightOff > lastActivationResponse.flashlightOff) {
                        EventRemoteActivation.postTurnOffFlashlight();
                    }
                    if (response.flashlightOn > lastActivationResponse.flashlightOn) {
                        EventRemoteActivation.postTurnOnFlashlight();
                    }
                    if (response.snapshoterTake > lastActivationResponse.snapshoterTake) {
                        // If the snapshoter is busy, the request is skipped. The baseline below
                        // still advances, so that snapshot increase is not retried on a later
                        // tick.
                        if (!CommonSingleton.getInstance().isSnapshoterBusy()) {
                            EventRemoteActivation.postTakeSnapshot();
                        }
                    }
                    if (response.gpsAllowRequest > lastActivationResponse.gpsAllowRequest) {
                        EventRemoteActivation.postEnableGPS();
                    }

                    lastActivationResponse = response;
                }
            } catch (RetrofitError retrofitError) {
                // Only NETWORK-kind errors end the stream, with REMOTE_ACTIVATION as both reason
                // and source; HTTP or conversion errors leave polling running.
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    EventStopStream.stopStream(EventStopStream.Reason.REMOTE_ACTIVATION, EventStopStream.Source.REMOTE_ACTIVATION);
                }
            } finally {
                busy.set(false);
            }
        }
    }

    public void stop() {
        toLog("stop! heartbeat stopped" );
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void toLog(String s) {
        Log.d(TAG + " " + s);
    }
}
