package com.zalrotia.sdk2;

/**
 * Version of this build, for when the package manager has none to give; library builds no longer
 * put it in BuildConfig.
 */
public final class BuildConfigHelper {
    /**
     * These are fixed values and change only when edited here, never with the build.
     */
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
