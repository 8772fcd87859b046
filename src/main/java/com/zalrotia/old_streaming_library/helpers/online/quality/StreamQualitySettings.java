/*
 * Builds and caches one Quality for each StreamQualityMode from the server's bandwidth settings.
 * The singleton is created lazily and runs update on first use. getQuality only reads the cached
 * map, so update must be called again when server settings change. All three tiers share 640x480
 * video with stereo 96000 bps audio at 32000 Hz, and differ only in video bitrate and fps.
 */
package com.zalrotia.old_streaming_library.helpers.online.quality;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.setting.LvgSettings;

public class StreamQualitySettings {
    private static StreamQualitySettings sSingleton;

    /**
     * The first call reads server settings through the constructor, so CommonSingleton must
     * already hold them.
     */
    public static StreamQualitySettings getInstance() {
        if (sSingleton == null) {
            sSingleton = new StreamQualitySettings();
        }
        return sSingleton;
    }

    private Map<StreamQualityMode, Quality> qualities;

    private StreamQualitySettings() {
        update();
    }

    /**
     * Returns null for a null mode. All three enum values are filled by update.
     */
    public Quality getQuality(StreamQualityMode mode) {
        return qualities.get(mode);
    }

    public void update() {
        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();

        int videoBandwidthHD = settings.getVideoBandwidthHd();
        int videoBandwidthMD = settings.getVideoBandwidthMd();
        int videoBandwidthLD = settings.getVideoBandwidthLd();

        // A new map replaces the old one, so a Quality fetched earlier keeps its old values.
        qualities = new HashMap<>();

        qualities.put(StreamQualityMode.HD_MODE, new Quality.Builder()
                .audioBitrate(96000)
                .isStereo(true)
                .audioSampleRate(32000)
                .videoBitrate(getOptimalBitrate(videoBandwidthHD))
                .fps(getFpsByBitrate(videoBandwidthHD))
                .width(640)
                .height(480)
                .build());

        qualities.put(StreamQualityMode.MD_MODE, new Quality.Builder()
                .audioBitrate(96000)
                .isStereo(true)
                .audioSampleRate(32000)
                .videoBitrate(getOptimalBitrate(videoBandwidthMD))
                .fps(getFpsByBitrate(videoBandwidthMD))
                .width(640)
                .height(480)
                .build());

        qualities.put(StreamQualityMode.LD_MODE, new Quality.Builder()
                .audioBitrate(96000)
                .isStereo(true)
                .audioSampleRate(32000)
                .videoBitrate(getOptimalBitrate(videoBandwidthLD))
                .fps(getFpsByBitrate(videoBandwidthLD))
                .width(640)
                .height(480)
                .build());
    }

    /**
     * Matches exact values only: 300000 gives 12 fps, 500000 gives 16, and anything else, such as
     * 400000, gives 25.
     */
    private int getFpsByBitrate(int bitrate) {
        if (bitrate == 300000) return 12;
        if (bitrate == 500000) return 16;
        return 25;
    }

    /**
     * Raises 300000 to 500000 and 500000 to 600000, and passes other values through unchanged. The
     * fps is taken from the original bandwidth, so 300000 streams at 500000 with 12 fps.
     */
    private int getOptimalBitrate(int bitrate) {
        if (bitrate == 300000) return 500000;
        if (bitrate == 500000) return 600000;
        return bitrate;
    }
}
