/*
 * Resolves which API server the app should talk to, for an enterprise id or a self-service
 * customer id, and records it as the current end point. When auth is disabled in the
 * configuration, the configured server is used directly and the caller's callback fires at once.
 * Otherwise the auth service is queried on its production or staging route and the reply goes
 * through AuthCallback. On success that callback either stores the returned URLs or flags a data
 * reset, resets the cached REST wrappers, and then forwards to the caller.
 */
package restmodule.net.rest;

import android.text.TextUtils;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import restmodule.models.AuthService;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestAuthService extends Rest {
    /**
     * Default base URL of the auth service; the constructor uses it unless the system property it
     * reads is set.
     */
    public final static String AUTH_SERVICE_URL = "https://auth.example";
    public final String TAG = RestAuthService.class.getName();
    private IRestApi.IAuthService service;

    public RestAuthService() {
        // Uses the fixed auth-service URL (or the -Dzalrotia.server one) instead of the current end
        // point, so resetting the REST services does not affect it.
        service = createThreadService(System.getProperty("zalrotia.server", AUTH_SERVICE_URL), IRestApi.IAuthService.class, false, false, uiHTTPNormalClient, LOG_LEVEL);
    }

    /**
     * With auth disabled, the configured server becomes both the work and the root end point, and
     * success is called synchronously with a null Response; with auth enabled the request is
     * asynchronous and the result arrives through AuthCallback.
     */
    public void getEnterpriseEndPoint(String enterpriseId, final Callback<AuthService> callback) {
        if (!CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            Log.d(TAG, "AuthService is disabled. Set current end point:" + CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server);
            String server = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            updateEndPoint(server, server);
            callback.success(new AuthService(server, server), null);
            return;
        }

        if (CommonSingleton.getInstance().getLvgConf().isProduction()) {
            service.getEnterpriseEndPointProduction(enterpriseId, new AuthCallback(callback));
        } else {
            service.getEnterpriseEndPointStaging(enterpriseId, new AuthCallback(callback));
        }
    }

    /**
     * Same flow as getEnterpriseEndPoint, but the enabled path queries the self-service routes by
     * customer id.
     */
    public void getCustomerEndPoint(String customerId, final Callback<AuthService> callback) {
        if (!CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            Log.d(TAG, "AuthService is disabled. Set current end point:" + CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server);
            String server = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            updateEndPoint(server, server);
            callback.success(new AuthService(server, server), null);
            return;
        }

        if (CommonSingleton.getInstance().getLvgConf().isProduction()) {
            service.getSelfServiceEndPointProduction(customerId, new AuthCallback(callback));
        } else {
            service.getSelfServiceEndPointStaging(customerId, new AuthCallback(callback));
        }
    }

    /**
     * Wraps the caller's callback so the end point is settled and the REST wrappers are reset
     * before the caller sees the result.
     */
    private class AuthCallback implements Callback<AuthService> {
        private Callback<AuthService> callback;

        public AuthCallback(final Callback<AuthService> callback) {
            this.callback = callback;
        }

        @Override
        public void success(AuthService authService, Response response) {
            Log.d(TAG, "AuthService is enabled. Set current end point:" + authService.getEnv().getWorkUrl());
            String currentEndPoint = getEndPoint();
            String currentRootEndPoint = getRootEndPoint();

            // Example: with nothing stored, both returned URLs are taken; if the stored root is on
            // host A and the returned root on host B, nothing is stored and needResetData is set;
            // if the roots match but the work hosts differ, both URLs are stored; if both match,
            // nothing changes.
            if (TextUtils.isEmpty(currentEndPoint) || TextUtils.isEmpty(currentRootEndPoint)) {
                updateEndPoint(authService.getEnv().getWorkUrl(), authService.getEnv().getRootUrl());
            } else {
                if (!CommonUtils.compareURIAuthority(currentRootEndPoint, authService.getEnv().getRootUrl())) {
                    Log.i(TAG, "AuthService is enabled. Need reset all date");
                    authService.setNeedResetData(true);
                } else if (!CommonUtils.compareURIAuthority(currentEndPoint, authService.getEnv().getWorkUrl())){
                    Log.i(TAG, "AuthService is enabled. Update work URL only");
                    updateEndPoint(authService.getEnv().getWorkUrl(), authService.getEnv().getRootUrl());
                }
            }
            // Runs in every success branch, including the reset-needed one where the end point was
            // not updated, so the wrappers are rebuilt against whatever end point is stored.
            RestManager.resetRestService();
            callback.success(authService, response);
        }

        /**
         * Failures pass straight through, and the stored end point and cached wrappers are left as
         * they were.
         */
        @Override
        public void failure(RetrofitError retrofitError) {
            callback.failure(retrofitError);
        }
    }
}
