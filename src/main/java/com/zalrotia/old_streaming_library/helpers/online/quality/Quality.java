/*
 * Holds one set of audio and video encoding values. It is built through the constructor or through
 * the nested Builder, which can copy an existing Quality and then change single fields. There are
 * no setters, so the values are fixed once built. It also maps the SDK's quality mode onto this
 * package's StreamQualityMode by level number. Strings are formatted with Locale.US, so the digits
 * do not depend on the device locale.
 */
package com.zalrotia.old_streaming_library.helpers.online.quality;

import java.util.Locale;

public class Quality {
    // audio settings
    private int audioBitrate;
    private boolean isStereo;
    private int audioSampleRate;

    //video settings
    private int videoBitrate;
    private int fps;
    private int width;
    private int height;

    public Quality(int audioBitrate, boolean isStereo, int audioSampleRate, int videoBitrate, int fps, int width, int height) {
        this.audioBitrate = audioBitrate;
        this.isStereo = isStereo;
        this.audioSampleRate = audioSampleRate;
        this.videoBitrate = videoBitrate;
        this.fps = fps;
        this.width = width;
        this.height = height;
    }

    private Quality(Builder builder) {
        audioBitrate = builder.audioBitrate;
        isStereo = builder.isStereo;
        audioSampleRate = builder.audioSampleRate;
        videoBitrate = builder.videoBitrate;
        fps = builder.fps;
        width = builder.width;
        height = builder.height;
    }

    /**
     * The mapping is by level: 3 gives LD_MODE, 2 gives MD_MODE and 1 gives HD_MODE. A null mode
     * gives null, and any other level falls back to HD_MODE, so level 4 returns HD_MODE.
     */
    public static StreamQualityMode cast(com.zalrotia.sdk.helpers.online.quality.StreamQualityMode nextMode) {
        if (nextMode == null) {
            return null;
        }

        switch (nextMode.getModeLevel()) {
            case 3: {
                return StreamQualityMode.LD_MODE;
            }

            case 2: {
                return StreamQualityMode.MD_MODE;
            }

            case 1: {
                return StreamQualityMode.HD_MODE;
            }
        }

        return StreamQualityMode.HD_MODE;
    }


    /**
     * Builder fields start at Java defaults, 0 and false. Any setter that is not called leaves
     * that default in the built Quality.
     */
    public static final class Builder {
        private int audioBitrate;
        private boolean isStereo;
        private int audioSampleRate;
        private int videoBitrate;
        private int fps;
        private int width;
        private int height;

        public Builder() {
        }

        /**
         * Copies all seven fields from val, so later setter calls change only the field they name.
         * val must not be null.
         */
        public Builder quality(Quality val) {
            audioBitrate = val.audioBitrate;
            isStereo = val.isStereo;
            audioSampleRate = val.audioSampleRate;
            videoBitrate = val.videoBitrate;
            fps = val.fps;
            width = val.width;
            height = val.height;
            return this;
        }

        public Builder audioBitrate(int val) {
            audioBitrate = val;
            return this;
        }

        public Builder isStereo(boolean val) {
            isStereo = val;
            return this;
        }

        public Builder audioSampleRate(int val) {
            audioSampleRate = val;
            return this;
        }

        public Builder videoBitrate(int val) {
            videoBitrate = val;
            return this;
        }

        public Builder fps(int val) {
            fps = val;
            return this;
        }

        public Builder width(int val) {
            width = val;
            return this;
        }

        public Builder height(int val) {
            height = val;
            return this;
        }

        public Quality build() {
            return new Quality(this);
        }
    }

    @Override
    public String toString() {
        // For example, 640x480 at 25 fps with a bitrate of 2000000 gives "Quality: 640x480, fps
        // 25, bitrate 2000000". Audio values are not included.
        return String.format(Locale.US,"Quality: %dx%d, fps %d, bitrate %d", this.width, this.height, this.fps, this.videoBitrate);
    }

    public String getResolution() {
        return String.format(Locale.US,"%dx%d", this.width, this.height);
    }

    /**
     * Stereo gives 2 channels and mono gives 1. StreamQualityHelper writes this count into the
     * shared Video record.
     */
    public int getAudioChannels() {
        return this.isStereo ? 2 : 1;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public boolean isStereo() {
        return isStereo;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getFps() {
        return fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
