/*
 * Three quality tiers, from level 1 (HD, highest) to level 3 (LD, lowest). Helpers move one tier
 * up or down, and a process-wide flag locks HD.
 */
package com.zalrotia.old_streaming_library.helpers.online.quality;

public enum StreamQualityMode {
    HD_MODE("HD", 1),
    MD_MODE("MD", 2),
    LD_MODE("LD", 3);

    /**
     * Static, so it is shared process-wide. It is only stored and read here.
     */
    private static boolean isLockHDQuality = false;
    private String mMode;
    private int mLevel;

    StreamQualityMode(String mode, int level) {
        mMode = mode;
        mLevel = level;
    }

    public String getModeName() {
        return mMode;
    }

    public int getModeLevel() {
        return mLevel;
    }

    /**
     * Steps toward HD: LD gives MD, and MD or HD gives HD.
     */
    public static StreamQualityMode incLevel(StreamQualityMode streamQualityMode) {
        return (streamQualityMode == LD_MODE ? StreamQualityMode.MD_MODE : StreamQualityMode.HD_MODE);
    }

    /**
     * Steps toward LD: HD gives MD, and MD or LD gives LD.
     */
    public static StreamQualityMode decLevel(StreamQualityMode streamQualityMode) {
        return (streamQualityMode == HD_MODE ? StreamQualityMode.MD_MODE : StreamQualityMode.LD_MODE);
    }

    public static void setLockHDQuality(boolean isLock) {
        isLockHDQuality = isLock;
    }

    public static boolean isLockHDQuality() {
        return isLockHDQuality;
    }
}
