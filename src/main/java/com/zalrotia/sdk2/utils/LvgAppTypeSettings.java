/*
 * Fixes the SDK variant of this build at compile time.
 */
package com.zalrotia.sdk2.utils;

import com.zalrotia.sdk.constants.SDKVariants;

public class LvgAppTypeSettings {
    public final static SDKVariants SDK_VARIANT = SDKVariants.SELFSERVICE;
}
