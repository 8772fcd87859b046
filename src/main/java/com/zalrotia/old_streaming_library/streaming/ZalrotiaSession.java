/*
 * Gives a session one video track that is created with it and never replaced, and passes each new
 * video configuration on to that track.
 */
package com.zalrotia.old_streaming_library.streaming;

import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;

/**
 * A streaming session and its video track.
 */
public class ZalrotiaSession {

    private final ZalrotiaStream videoTrack = new ZalrotiaStream();

    public ZalrotiaStream getVideoTrack() {
        return videoTrack;
    }

    public void setVideoQuality(VideoConfiguration videoQuality) {
        videoTrack.setVideoQuality(videoQuality);
    }
}
