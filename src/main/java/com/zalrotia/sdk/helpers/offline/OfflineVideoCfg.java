/*
 * Holds a fixed set of recording settings: frame size, frame rate, video bit rate, audio sample
 * rate and audio bit rate. The values are gathered in the Builder and copied once into final
 * fields, and convertOldToNew fills a Builder from the old library's recorder configuration. No
 * value is checked, so any field that is never set stays 0.
 */
package com.zalrotia.sdk.helpers.offline;

import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;

/**
 * The settings an offline recording was made with; they are stored with the recording's upload
 * record and sent with the video.
 */
public class OfflineVideoCfg {
    private final int width;
    private final int height;
    private final int fps;
    private final int videoBitRate;
    private final int audioSampleRate;
    private final int audioBitrate;

    /**
     * Private, so instances come only from Builder.build; changing the builder afterwards does not
     * change an object that was already built.
     */
    private OfflineVideoCfg(Builder builder) {
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        videoBitRate = builder.videoBitRate;
        audioSampleRate = builder.audioSampleRate;
        audioBitrate = builder.audioBitrate;
    }

    /**
     * The same settings from the old streaming library's recorder configuration; without its
     * audio part the audio values stay 0.
     */
    public static OfflineVideoCfg convertOldToNew(VideoConfiguration.RecorderConfiguration old) {
        // Field by field: old.bitrate becomes videoBitRate, and the audio configuration's
        // samplingRate and bitRate become audioSampleRate and audioBitrate.
        Builder builder = new Builder()
                .width(old.width)
                .height(old.height)
                .fps(old.fps)
                .videoBitRate(old.bitrate);
        if (old.audioConfiguration != null) {
            builder.audioSampleRate(old.audioConfiguration.samplingRate)
                    .audioBitrate(old.audioConfiguration.bitRate);
        }
        return builder.build();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Each setter returns the builder so the calls can be chained. build can be called more than
     * once, and each call gives a new object with the builder's current values.
     */
    public static final class Builder {
        private int width;
        private int height;
        private int fps;
        private int videoBitRate;
        private int audioSampleRate;
        private int audioBitrate;

        public Builder width(int val) {
            width = val;
            return this;
        }

        public Builder height(int val) {
            height = val;
            return this;
        }

        public Builder fps(int val) {
            fps = val;
            return this;
        }

        public Builder videoBitRate(int val) {
            videoBitRate = val;
            return this;
        }

        public Builder audioSampleRate(int val) {
            audioSampleRate = val;
            return this;
        }

        public Builder audioBitrate(int val) {
            audioBitrate = val;
            return this;
        }

        public OfflineVideoCfg build() {
            return new OfflineVideoCfg(this);
        }
    }
}
