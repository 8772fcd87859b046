package com.zalrotia.streamingV2.encoder.video;

import android.media.MediaCodecInfo;

/**
 * Where the video encoder takes its frames from.
 */
public enum FormatVideoEncoder {
    /**
     * From its input surface (a virtual display or a camera renders into it).
     */
    SURFACE(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

    private final int colorFormat;

    FormatVideoEncoder(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public int getColorFormat() {
        return colorFormat;
    }
}
