// Stand-in for OpenTok's com.opentok.android.Publisher (the OpenTok Android SDK is not served).
package com.opentok.android;

import android.content.Context;

/**
 * A publisher built with a capturer and its audio and video tracks. The resolution and frame rate
 * are the capturer's to honour; this stand-in encodes nothing.
 */
public class Publisher extends PublisherKit {

    /** LOW is 352x288, MEDIUM 640x480, HIGH 1280x720. */
    public enum CameraCaptureResolution {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum CameraCaptureFrameRate {
        FPS_30,
        FPS_15,
        FPS_7,
        FPS_1
    }

    private Publisher(Builder builder) {
        super(builder.context, builder.capturer, builder.videoTrack, builder.audioTrack);
    }

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;
        private boolean videoTrack = true;
        private boolean audioTrack = true;
        private CameraCaptureResolution resolution = CameraCaptureResolution.MEDIUM;
        private CameraCaptureFrameRate frameRate = CameraCaptureFrameRate.FPS_30;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
