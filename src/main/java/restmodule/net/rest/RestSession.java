/*
 * Ends a server session through ISession, on a proxy built with the second createThreadService
 * argument false.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.client.Response;

public class RestSession extends Rest {

    IRestApi.ISession service;
    public RestSession() {
        service = createThreadService(IRestApi.ISession.class,
                false,
                uiHTTPNormalClient,
                Rest.LOG_LEVEL);
    }

    /**
     * tokenId and sessionId are each passed twice, with the API token from the app setting between
     * them, to fill ISession.delete's six arguments.
     */
    public void delete(String tokenId, String sessionId, Callback<Response> callback){
        service.delete(tokenId,
                sessionId,
                CommonSingleton.getInstance().getAppSetting().getApiToken(),
                tokenId,
                sessionId,
                callback);
    }
}
