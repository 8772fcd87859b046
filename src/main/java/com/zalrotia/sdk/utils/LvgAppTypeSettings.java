/*
 * Pins the SDK's library variant to PRO as a compile-time constant.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.constants.LibraryVariants;

public class LvgAppTypeSettings {

    public static final LibraryVariants LIBRARY_VARIANT = LibraryVariants.PRO;

}
