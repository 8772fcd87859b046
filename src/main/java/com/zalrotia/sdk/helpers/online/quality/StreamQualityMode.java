/*
 * Defines three stream quality tiers, HD, MD and LD, with levels 1, 2 and 3. It also holds a
 * static flag for locking HD quality, which is only stored and returned here.
 */
package com.zalrotia.sdk.helpers.online.quality;

@Deprecated
public enum StreamQualityMode {
    HD_MODE("HD", 1), MD_MODE("MD", 2), LD_MODE("LD", 3);
    private String mMode;
    private int mLevel;

    private static boolean isLockHDQuality = false;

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
     * Steps one tier toward HD and saturates there: LD becomes MD, while MD and HD both become HD.
     */
    public static StreamQualityMode incLevel(StreamQualityMode mode) {
        if (mode == LD_MODE) {
            return MD_MODE;
        }
        return HD_MODE;
    }

    /**
     * Steps one tier toward LD and saturates there: HD becomes MD, while MD and LD both become LD.
     */
    public static StreamQualityMode decLevel(StreamQualityMode mode) {
        if (mode == HD_MODE) {
            return MD_MODE;
        }
        return LD_MODE;
    }

    public static void setLockHDQuality(boolean isLockHDQuality) {
        StreamQualityMode.isLockHDQuality = isLockHDQuality;
    }

    public static boolean isLockHDQuality() {
        return isLockHDQuality;
    }
}
