/*
 * Holds an immutable video quality of width, height and frame rate. It can be built directly or
 * through a Builder that can copy an existing quality and override single fields. It formats
 * itself in US locale so digits are always ASCII.
 */
package com.zalrotia.sdk.helpers.online.quality;

import java.util.Locale;

public class Quality {
    public final int width;
    public final int height;
    public final int fps;

    /**
     * Arguments run fps first, then width and height, which differs from the field and string
     * order.
     */
    public Quality(int fps, int width, int height) {
        this.fps = fps;
        this.width = width;
        this.height = height;
    }

    private Quality(Builder builder) {
        fps = builder.fps;
        width = builder.width;
        height = builder.height;
    }

    @Override
    public String toString() {
        // For example, width 1280, height 720 and fps 30 give "Quality: 1280x720, fps 30".
        return String.format(Locale.US, "Quality: %dx%d, fps %d", width, height, fps);
    }

    public String getResolution() {
        return String.format(Locale.US, "%dx%d", width, height);
    }

    public static final class Builder {
        private int fps;
        private int width;
        private int height;

        /**
         * Copies all three fields so later calls can change only one. For example,
         * quality(q).fps(15).build() keeps q's size at 15 fps.
         */
        public Builder quality(Quality quality) {
            fps = quality.fps;
            width = quality.width;
            height = quality.height;
            return this;
        }

        public Builder fps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Quality build() {
            return new Quality(this);
        }
    }
}
