/*
 * Picks the server address and API token for an SDK environment. getServerEnvironment maps each
 * LvgConf.Environment value to one of the fixed server configurations and its token constant. A
 * JVM system property can then replace the server, and an app string resource can replace the
 * token. Both come back as an immutable ServerEnvironment pair.
 */
package com.zalrotia.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class APIServerConfiguration {
    public static final LvgConf.ServerConf apiBetaServerConfiguration = LvgConf.ServerConf.build("https://beta.sdk-vendor.example", null, LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiStagingServerConfiguration = LvgConf.ServerConf.build("https://staging.sdk-vendor.example", null, LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiProductionServerConfiguration = LvgConf.ServerConf.build("https://go.sdk-vendor.example", null, LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiHelloLiveServerConfiguration = LvgConf.ServerConf.build("https://go.partner-platform.example", null, LvgConf.APIVersion.API_V2);
    public static final LvgConf.ServerConf apiLiveLogikServerConfiguration = LvgConf.ServerConf.build("https://go.partner-platform.example", null, LvgConf.APIVersion.API_V2);

    /**
     * Default token for each environment; getServerEnvironment uses it unless the app defines the
     * string resource named in the call.
     */
    public static final String APITokenBeta = "API_TOKEN_PLACEHOLDER_1";
    public static final String APITokenStaging = "API_TOKEN_PLACEHOLDER_1";
    public static final String APITokenProduction = "API_TOKEN_PLACEHOLDER_2";
    public static final String APITokenHelloLive = "API_TOKEN_PLACEHOLDER_3";
    public static final String APITokenLiveLogik = "API_TOKEN_PLACEHOLDER_3";

    @Nullable
    private static String getTokenFromResource(@NonNull Context context, @NonNull String APITokenResourceName) {
        String packageName = context.getPackageName();
        // getIdentifier looks the name up among the app package's string resources and returns 0
        // when none exists, which this method turns into null.
        int apiTokenID = context.getResources().getIdentifier(APITokenResourceName, "string", packageName);
        if (apiTokenID == 0) {
            return null;
        }

        return context.getString(apiTokenID);
    }

    /**
     * Immutable result that pairs the chosen server configuration with the token to send.
     */
    public static class ServerEnvironment {
        @NonNull
        public final LvgConf.ServerConf serverConf;
        @NonNull
        public final String token;

        public ServerEnvironment(@NonNull LvgConf.ServerConf serverConf, @NonNull String token) {
            this.serverConf = serverConf;
            this.token = token;
        }
    }

    /**
     * Setup server configuration, also this method allows to override project level APIToken.
     *
     * @param context            - context object
     * @param APITokenStringName - name of string resource where APIToken is contained.
     * @param environment        - environment of server.
     * @return ServerEnvironment with server configuration and APIToken.
     */
    public static ServerEnvironment getServerEnvironment(Context context, String APITokenStringName, LvgConf.Environment environment) {
        // Null only until the switch. Every Environment constant has a case, so a non-null
        // environment always leaves a configuration here, and a null environment makes the switch
        // throw NullPointerException.
        LvgConf.ServerConf apiServerConfiguration = null;
        String apiToken = APITokenProduction;
        switch (environment) {
            case PRODUCTION:
                apiServerConfiguration = apiProductionServerConfiguration;
                apiToken = APITokenProduction;
                break;
            case STAGING:
                apiServerConfiguration = apiStagingServerConfiguration;
                apiToken = APITokenStaging;
                break;
            case BETA:
                apiServerConfiguration = apiBetaServerConfiguration;
                apiToken = APITokenBeta;
                break;
            case HELLOLIVE:
                apiServerConfiguration = apiHelloLiveServerConfiguration;
                apiToken = APITokenHelloLive;
                break;
            case LIVELOGIK:
                apiServerConfiguration = apiLiveLogikServerConfiguration;
                apiToken = APITokenLiveLogik;
                break;
        }

        // -Dzalrotia.server=<url> points every environment at that server (stubs/localserver).
        if (System.getProperty("zalrotia.server") != null) {
            // Only the server is replaced: the port stays null, the API version stays V2, and the
            // token chosen above is kept.
            apiServerConfiguration = LvgConf.ServerConf.build(System.getProperty("zalrotia.server"), null, LvgConf.APIVersion.API_V2);
        }

        // The resource beats the environment's token. For STAGING with the named resource present,
        // the pair holds the staging server and the resource's text; without the resource it keeps
        // the staging token.
        String overridedToken = getTokenFromResource(context, APITokenStringName);
        if (overridedToken != null) {
            apiToken = overridedToken;
        }

        return new ServerEnvironment(apiServerConfiguration, apiToken);
    }
}
