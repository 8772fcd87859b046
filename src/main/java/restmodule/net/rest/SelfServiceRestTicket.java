/*
 * A RestTicket whose ITicket service comes from its own RestAdapter, set through setService,
 * instead of the inherited setup.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import restmodule.net.HTTPHeaderRequest;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class SelfServiceRestTicket extends RestTicket
{
    public SelfServiceRestTicket()
    {
        // Uses the same endpoint, Gson converter and log level as the other Rest services. The
        // private-header interceptor has its Self-Service-Auth-Key and Self-Service-Auth-Token
        // headers removed before it is installed.
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(endPoint);
        builder.setConverter(getGsonConverter());
        builder.setLogLevel(Rest.LOG_LEVEL);
        builder.setLog(new Log.RetrofitLog());
        HTTPHeaderRequest.PrivateHeaderRequest requestInterceptor = new HTTPHeaderRequest.PrivateHeaderRequest();
        requestInterceptor.removeHeader("Self-Service-Auth-Key");
        requestInterceptor.removeHeader("Self-Service-Auth-Token");
        builder.setRequestInterceptor(requestInterceptor);
        builder.setClient(new OkClient(uiHTTPNormalClient));


        // In debuggable builds the network test interceptor is added to uiHTTPNormalClient, the
        // same client instance OkClient wraps above.
        if (CommonSingleton.getDebug().isDebuggable())
        {
            uiHTTPNormalClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
        }

        setService(builder.build().create(IRestApi.ITicket.class));
    }
}
