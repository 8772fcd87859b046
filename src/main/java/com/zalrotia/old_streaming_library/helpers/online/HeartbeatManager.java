/*
 * start resets the counters, prepares the latency tracker, sends a heartbeat for duration 0 and
 * then schedules a Timer that adds 1000 ms and sends another heartbeat every second; stop cancels
 * and drops that timer.
 */
package com.zalrotia.old_streaming_library.helpers.online;

import com.zalrotia.old_streaming_library.helpers.online.quality.ProcessLatency;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a periodic heartbeat while streaming.
 */
public class HeartbeatManager {

    private boolean                         isStop                  = false;
    private long                            startStreamTime         = 0;
    private int                             streamDuration          = 0;
    private long                            sendStreamData          = 0;
    private ProcessLatency                  processLatency          = new ProcessLatency();

    private Timer timer;

    public void start(final String uuid) {
        isStop = false;
        streamDuration = 0; // start from this base time
        sendStreamData = 0;
        startStreamTime = System.currentTimeMillis();

        processLatency.prepare();

        doHeartbeat(uuid, streamDuration);

        // run heartbeat every 1 second
        timer = new Timer();
        // With zero initial delay the first tick follows the direct call at once, giving
        // heartbeats for 0, 1000, 2000 ms and so on. The task runs on the Timer's own thread, so
        // streamDuration changes off the caller's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                streamDuration += 1000;
                doHeartbeat(uuid, streamDuration);
            }
        }, 0, 1000);
    }

    public void stop() {
        isStop = true;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void doHeartbeat(final String uuid, final int streamDuration) {
    }
}
