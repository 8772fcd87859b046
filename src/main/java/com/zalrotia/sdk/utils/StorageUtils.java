/*
 * Compares free space on external storage with the low-storage limit from the server settings.
 */
package com.zalrotia.sdk.utils;

import android.os.Environment;
import android.os.StatFs;

import com.zalrotia.sdk.singletons.CommonSingleton;

public class StorageUtils {
    private final static String TAG = "StorageUtils";

    /**
     * Returns true when free space is above the limit. Both values are whole megabytes after
     * truncating division, so a limit of 524288000 bytes gives 500, and 500 MB free returns false.
     */
    public static boolean checkDeviceLowMemoryLimit() {
        long deviceFreeMemoryMB = getStorageFreeSpace();
        long deviceLowMemoryLimitMB = CommonSingleton.getInstance().getServerSetting().getDeviceLowMemoryLimit() / (1024 * 1024);

        Log.d("deviceFreeMemoryMB = " + deviceFreeMemoryMB + ", deviceLowMemoryLimitMB = " + deviceLowMemoryLimitMB);

        return deviceFreeMemoryMB > deviceLowMemoryLimitMB;
    }

    private static long getStorageFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available blocks times block size, in bytes, then divided down to whole megabytes.
        return (stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) / (1024 * 1024);
    }
}
