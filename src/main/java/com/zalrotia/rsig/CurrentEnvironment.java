/*
 * Holds the SDK environment that App reads at startup; it starts as PRODUCTION and can be
 * reassigned.
 */
package com.zalrotia.rsig;

import com.zalrotia.sdk.LvgConf;

public class CurrentEnvironment {

    public static LvgConf.Environment environment = LvgConf.Environment.PRODUCTION;

}
