/*
 * Sends a periodic video heartbeat for one stream session. start resets the session counters,
 * sends one heartbeat at once, then schedules a Timer that sends another every second. Each
 * heartbeat carries the bytes of video sent so far, the session start time and the current time in
 * seconds. A heartbeat goes out only while the debug heartbeat switch is on and a remote
 * activation request exists. Each reply is posted as an EventHeartbeat, and any remote activation
 * it carries is kept. stop sets a flag that suppresses both new sends and late replies, then
 * cancels the timer.
 */
package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.Timer;
import java.util.TimerTask;

import restmodule.models.heartbeat.Heartbeat;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import restmodule.net.RestManager;
import restmodule.net.wrappers.HeartbeatWrapper;

public class HeartbeatManager {
    private boolean isStop = false;
    private Timer timer;
    /**
     * Static, so it is shared by every instance; it holds the last non-null remote activation
     * returned in a heartbeat reply.
     */
    private static RemoteActivationStateResponse lastActivationResponse = new RemoteActivationStateResponse();

    private long startStreamTime = 0;
    private int streamDuration = 0;
    private long sendStreamData = 0;

    /**
     * The synchronous call reports duration 0. The timer's first run has no delay and adds 1000
     * first, so durations 0 and 1000 go out almost together, then 2000 one second later, and so
     * on.
     */
    public void start(String uuid) {
        isStop = false;
        streamDuration = 0;
        sendStreamData = 0;
        startStreamTime = System.currentTimeMillis();
        doHeartbeat(uuid, streamDuration);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                streamDuration += 1000;
                doHeartbeat(uuid, streamDuration);
            }
        }, 0, 1000);
    }

    /**
     * duration is captured per call, so each reply's event reports the duration that was current
     * when its request was sent, even if the reply arrives later.
     */
    private void doHeartbeat(String uuid, int duration) {
        if (!isStop) {
            sendStreamData = CommonSingleton.getStreamInfo().getSentVideoData();
            RemoteActivationRequest remoteActivationRequest = CommonSingleton.getInstance().getRemoteActivationRequest();
            if (CommonSingleton.getDebug().isHeartbeatEnable() && remoteActivationRequest != null) {
                RestManager.getVideo().putHeartbeat(uuid, new HeartbeatWrapper.Builder()
                        .withHeartbeat(new Heartbeat.Builder()
                                .withCurrentTime(System.currentTimeMillis() / 1000)
                                .withDataSend(sendStreamData)
                                .withStartTime(startStreamTime / 1000)
                                .build())
                        .withRemoteActivation(remoteActivationRequest)
                        .withVideo(CommonSingleton.getInstance().getVideo())
                        .build(), (l, video) -> {
                    // The flag is checked again inside the callback because replies can arrive
                    // after stop(); those replies are dropped.
                    if (!isStop) {
                        EventHeartbeat.postHeartbeat(video, duration, l);
                        if (video != null && video.getRemoteActivation() != null) {
                            lastActivationResponse = video.getRemoteActivation();
                        }
                    }
                });
            }
        }
    }

    public void stop() {
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
