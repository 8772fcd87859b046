package com.zalrotia.old_streaming_library.streaming;

import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;

/**
 * The video track of a ZalrotiaSession: how it is produced and in what quality.
 */
public class ZalrotiaStream {

    public enum Mode {
        /**
         * Encoded with MediaRecorder straight into a file.
         */
        MEDIARECORDER_TO_FILE,
        /**
         * Encoded with MediaCodec into buffers that are sent.
         */
        MEDIACODEC_BUFFER
    }

    private Mode streamingMethod = Mode.MEDIACODEC_BUFFER;
    /**
     * A new object rather than DEFAULT_VIDEO_QUALITY itself, so setters called on this track's
     * configuration leave the default as it is. The four parts are passed in as the default
     * returns them.
     */
    private VideoConfiguration videoQuality = new VideoConfiguration(
            VideoConfiguration.DEFAULT_VIDEO_QUALITY.getRecorderConfiguration(),
            VideoConfiguration.DEFAULT_VIDEO_QUALITY.getStreamConfiguration(),
            VideoConfiguration.DEFAULT_VIDEO_QUALITY.getPreviewSize(),
            VideoConfiguration.DEFAULT_VIDEO_QUALITY.getSnapshotSize());

    public Mode getStreamingMethod() {
        return streamingMethod;
    }

    public void setStreamingMethod(Mode streamingMethod) {
        this.streamingMethod = streamingMethod;
    }

    /**
     * This track's own configuration (a copy of the default at first), changed in place by its
     * users.
     */
    public VideoConfiguration getVideoQuality() {
        return videoQuality;
    }

    /**
     * Keeps the given object itself, so later in-place changes made through the caller's reference
     * reach this track.
     */
    public void setVideoQuality(VideoConfiguration videoQuality) {
        this.videoQuality = videoQuality;
    }
}
