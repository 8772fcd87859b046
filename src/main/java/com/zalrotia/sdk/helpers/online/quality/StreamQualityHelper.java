/*
 * Picks a camcorder profile by fixed preference: 480p if the device has it, else 720p, else the
 * device's QUALITY_HIGH profile.
 */
package com.zalrotia.sdk.helpers.online.quality;

import android.media.CamcorderProfile;

@Deprecated
public class StreamQualityHelper {

    public static CamcorderProfile getOptimalProfile() {
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    }
}
