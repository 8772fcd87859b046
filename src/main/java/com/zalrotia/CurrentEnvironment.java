/*
 * Holds fixed SDK settings: the production environment and an API server configuration built for
 * API version 2.
 */
package com.zalrotia;

import com.zalrotia.sdk.LvgConf;

public class CurrentEnvironment {
    public static final LvgConf.Environment environment = LvgConf.Environment.PRODUCTION;
    public static final LvgConf.ServerConf apiServerConf = LvgConf.ServerConf.build("https://go.service-host.example", null, LvgConf.APIVersion.API_V2);
}
