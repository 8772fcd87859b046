// Stand-in for OpenTok's com.opentok.android.SubscriberKit (the OpenTok Android SDK is not served).
package com.opentok.android;

/**
 * Receives one stream of the session. Its video statistics count the frames that reach it,
 * reported at most once a second.
 */
public class SubscriberKit {
    private static final long STATS_INTERVAL = 1000;

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public long videoBytesReceived;
        /** ms since the epoch. */
        public double timeStamp;
    }

    private final Stream stream;
    private boolean subscribeToVideo = true;
    private VideoStatsListener videoStatsListener;
    private final SubscriberVideoStats stats = new SubscriberVideoStats();
    private long lastStatsTime;

    SubscriberKit(Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setVideoStatsListener(VideoStatsListener videoStatsListener) {
        this.videoStatsListener = videoStatsListener;
    }

    /** Called by the session for each frame of the subscribed stream. */
    void onFrame(int bytes) {
        if (!subscribeToVideo) {
            return;
        }
        // Each frame counts as one packet here, while the SDK counts the network packets received.
        stats.videoPacketsReceived++;
        stats.videoBytesReceived += bytes;
        long now = System.currentTimeMillis();
        if (videoStatsListener != null && now - lastStatsTime >= STATS_INTERVAL) {
            lastStatsTime = now;
            stats.timeStamp = now;
            videoStatsListener.onVideoStats(this, stats);
        }
    }
}
