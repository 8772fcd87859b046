/*
 * Answers platform-version and SDK-variant questions; the variant checks compare against the
 * compile-time constant in LvgAppTypeSettings.
 */
package com.zalrotia.sdk2.utils;

import android.os.Build;

import com.zalrotia.sdk.constants.SDKVariants;

public class SystemUtils {
    public static boolean isKitKat(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAppraisals() {
        // With SDK_VARIANT set to SELFSERVICE, this returns false and isSelfService returns true.
        return LvgAppTypeSettings.SDK_VARIANT == SDKVariants.APPRAISALS;
    }

    public static boolean isSelfService() {
        return LvgAppTypeSettings.SDK_VARIANT == SDKVariants.SELFSERVICE;
    }
}
