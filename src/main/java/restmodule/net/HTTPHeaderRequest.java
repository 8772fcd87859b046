/*
 * Supplies Retrofit RequestInterceptors that copy the headers held in a per-instance map onto each
 * outgoing request. Subclass constructors fill the map in chain order: first the app identity and
 * Accept headers, then the API token, then the session credentials. A later put replaces an
 * earlier value for the same key. The private variants read the stored session again before every
 * request, so login and logout take effect without rebuilding the interceptor. Rest.directRequest
 * reads the same map through getHeaders.
 */
package restmodule.net;

import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.Session;

import retrofit.RequestInterceptor;

public class HTTPHeaderRequest {
    /**
     * Base interceptor: each entry in the map is added to the request as one header.
     */
    public static class ExtendHeaderRequest implements RequestInterceptor {
        /**
         * Subclasses and callers of getHeaders share this mutable map, because getHeaders returns
         * the live map. HashMap keeps no order, so the order of the headers is arbitrary.
         */
        Map<String,String> headers= new HashMap<>();

        public Map<String,String> getHeaders() { return headers; }

        @Override
        public void intercept(RequestFacade request) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    public static class SimpleHeaderRequest extends ExtendHeaderRequest {
        public SimpleHeaderRequest() {
            // Example: app name "App" with version code 42 gives "App 42 (Android)".
            String appZalrotiaApplication= String.format(
                    "%s %s (%s)",
                    CommonUtils.getAppName(),
                    CommonSingleton.getInstance().getVersionCode(),
                    Rest.getOSName());

            // Accept takes the configured API version value, not a fixed media type.
            headers.put("Accept", CommonSingleton.getInstance().getLvgConf().getAPIServerConf().apiVersion.getAPIValue());
            headers.put("Zalrotia-Application", appZalrotiaApplication);
            headers.put("Zalrotia-Api-Version", "1.2.0");
            headers.put("User-Agent", CommonUtils.getUserAgent());
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }

    public static class PublicHeaderRequest extends SimpleHeaderRequest {
        public PublicHeaderRequest() {
            // The token is read once, at construction, so a token that changes later is not picked
            // up by this instance.
            headers.put("Zalrotia-Api-Token", CommonSingleton.getInstance().getAppSetting().getApiToken());
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }



    /**
     * Extends the base class directly, so it carries only these two headers and none of the app or
     * token headers.
     */
    public static class JSONHeaderRequest extends ExtendHeaderRequest {
        public JSONHeaderRequest() {
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
        }
    }

    public static class PrivateHeaderRequest extends PublicHeaderRequest {
        public PrivateHeaderRequest() {
            // Filling the map in the constructor lets getHeaders() return credentials before any
            // request has been intercepted.
            setupCredentialsSession();
        }

        @Override
        public void intercept(RequestFacade request) {
            // Refreshing first, before super.intercept copies the map, makes each request carry
            // the session that is current when it is sent.
            setupCredentialsSession();
            super.intercept(request);
        }

        void setupCredentialsSession() {
            Session session = SessionPrefs.getSession();

            // Self-service keys are only put when non-null; a null value removes any earlier value
            // from the map.
            if (session != null) {
                headers.put("Zalrotia-Auth-Key", session.getEmail());
                headers.put("Zalrotia-Auth-Token", session.getToken());
                if(session.getSelfServiceAuthKey()!=null){ headers.put("Self-Service-Auth-Key",session.getSelfServiceAuthKey()); } else { headers.remove("Self-Service-Auth-Key"); }
                if(session.getSelfServiceAuthToken()!=null){ headers.put("Self-Service-Auth-Token",session.getSelfServiceAuthToken()); } else { headers.remove("Self-Service-Auth-Token"); }
            } else {
                headers.remove("Zalrotia-Auth-Key");
                headers.remove("Zalrotia-Auth-Token");
                headers.remove("Self-Service-Auth-Key");
                headers.remove("Self-Service-Auth-Token");
            }

        }

        /**
         * Headers added here stay for all later requests, since setupCredentialsSession only
         * touches the four auth keys.
         */
        public void addHeader(String key, String value) {
            headers.put(key, value);
        }
        public void removeHeader(String key) {
            headers.remove(key);
        }

    }

    public static class PrivateWebRTCHeaderRequest extends PublicHeaderRequest {
        public PrivateWebRTCHeaderRequest() {
            setupCredentialsSession();
        }

        @Override
        public void intercept(RequestFacade request) {
            setupCredentialsSession();
            super.intercept(request);
        }

        void setupCredentialsSession() {
            Session session = SessionPrefs.getSession();
            // Replaces the Accept value from the configured API version, set earlier by the
            // SimpleHeaderRequest constructor, with a fixed JSON value.
            headers.remove("Accept");
            headers.put("Accept", "application/json");
            if (session != null) {
                headers.put("Zalrotia-Auth-Key", session.getEmail());
                headers.put("Zalrotia-Auth-Token", session.getToken());
                // Unlike PrivateHeaderRequest, a null self-service value here leaves any earlier
                // value in the map.
                if(session.getSelfServiceAuthKey()!=null){ headers.put("Self-Service-Auth-Key",session.getSelfServiceAuthKey()); }
                if(session.getSelfServiceAuthToken()!=null){ headers.put("Self-Service-Auth-Token",session.getSelfServiceAuthToken()); }
            } else {
                headers.remove("Zalrotia-Auth-Key");
                headers.remove("Zalrotia-Auth-Token");
                headers.remove("Self-Service-Auth-Key");
                headers.remove("Self-Service-Auth-Token");
            }

        }

        public void addHeader(String key, String value) {
            headers.put(key, value);
        }
        public void removeHeader(String key) {
            headers.remove(key);
        }

    }

}
