/*
 * Holds counters for a video stream, where -1 marks a value not yet set. reset() restores those
 * markers but keeps the start timestamp, and getBitrate derives a rate from bytes sent and time
 * since start.
 */
package com.zalrotia.sdk.singletons;

public class StreamInfo {

    private long sentVideoData = -1;
    private double duration = -1;
    private int fps = -1;
    private long startStreamTimeStamp;

    public void reset() {
        sentVideoData = -1;
        duration = -1;
        fps = -1;
    }

    /**
     * Gives 0 until data is set. Bytes divided by elapsed seconds, divided by 1000, rounded and
     * times 8 gives kilobits per second. Example: 2_000_000 bytes in 4000 ms gives 500 kB/s, so
     * 4000.
     */
    public double getBitrate() {
        if (sentVideoData == -1) {
            return 0;
        }
        long difTime = System.currentTimeMillis() - startStreamTimeStamp;
        float bitRateKb = (float) (sentVideoData / (difTime / (float) 1000)) / 1000;
        return Math.round(bitRateKb) * 8;
    }

    public synchronized long getSentVideoData() {
        return sentVideoData;
    }

    public void setSentVideoData(long sentVideoData) {
        this.sentVideoData = sentVideoData;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public long getStartStreamTimeStamp() {
        return startStreamTimeStamp;
    }

    public void setStartStreamTimeStamp(long startStreamTimeStamp) {
        this.startStreamTimeStamp = startStreamTimeStamp;
    }
}
