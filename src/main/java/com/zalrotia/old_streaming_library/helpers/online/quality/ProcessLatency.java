/*
 * Turns per-heartbeat latency readings into a smoothed indicator that is posted to the UI, and
 * stops the stream after repeated heartbeats that arrive without video. Call prepare before a new
 * run to reset the shared counters and the last indicator, then call processLatency once per
 * heartbeat. A higher reading is adopted only one step at a time, after several higher readings in
 * a row, while an equal or lower reading is adopted at once.
 */
package com.zalrotia.old_streaming_library.helpers.online.quality;

import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;

import restmodule.models.Video;

public class ProcessLatency {

    private static final int HEARTBEAT_MAX_TRY = 1;
    private static final int HEARTBEAT_CHANGE_LEVEL = 3;
    private int heartbeatTry = 0;
    private int counterHeartbeat = 0;
    EventUpdateUI.LatencyIndicator lastIndicator;

    public ProcessLatency() {

    }

    public void prepare() {
        heartbeatTry = 0;
        counterHeartbeat = 0;
        lastIndicator = null;
    }

    public void processLatency(final long requestTime, final Video video) {

        if (null != video) {

            EventUpdateUI.LatencyIndicator newIndicator = EventUpdateUI.LatencyIndicator.getByValue(video.latencyData.level);

            if (lastIndicator == null) {
                lastIndicator = newIndicator;
            } else {
                if (newIndicator.getValue() > lastIndicator.getValue()) {
                    counterHeartbeat += 1;
                    // HEARTBEAT_CHANGE_LEVEL is 3, so the fourth higher reading in a row raises
                    // the indicator by exactly one value, e.g. from 1 to 2, even if the reading
                    // was 3.
                    if (counterHeartbeat > HEARTBEAT_CHANGE_LEVEL) {
                        counterHeartbeat = 0;
                        heartbeatTry = 0;
                        lastIndicator = EventUpdateUI.LatencyIndicator.getByValue(lastIndicator.getValue() + 1);
                    }
                } else {
                    counterHeartbeat = 0;
                    heartbeatTry = 0;
                    lastIndicator = newIndicator;
                }
            }
            EventUpdateUI.postUpdateLatency(lastIndicator);

        } else {

            // A null video counts as a failed heartbeat and forces the highest latency indicator.
            // HEARTBEAT_MAX_TRY is 1, so the second failure since heartbeatTry was last reset
            // stops the stream, and each later failure calls stopStream again.
            lastIndicator = EventUpdateUI.LatencyIndicator.LATENCY_HIG;
            EventUpdateUI.postUpdateLatency(lastIndicator);

            heartbeatTry += 1;

            if (heartbeatTry > HEARTBEAT_MAX_TRY) {
                EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
            }
        }
    }
}
