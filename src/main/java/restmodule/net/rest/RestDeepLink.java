/*
 * Turns a deep link URL into a BaseDeepLink by fetching its content from the server.
 * getActionByDeepLink fetches the link through Rest's asynchronous request and retries once after
 * a network error. getActionByOpenURI runs as a background task: it first fetches a JSON object
 * holding a url, then fetches that url and parses the body. Both record the link as
 * CommonSingleton's stored deep link and choose private headers only when a session exists and the
 * URL's authority matches the current end point; otherwise they use public headers.
 */
package restmodule.net.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Session;
import restmodule.net.HTTPHeaderRequest;
import restmodule.net.Rest;

public class RestDeepLink {
    private static final String TAG = RestDeepLink.class.getSimpleName();

    /**
     * Used only to read the JSON url object; final, transient and static fields are left out of
     * the mapping.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    /**
     * Shape of the first response in getActionByOpenURI; a body without url leaves the field null.
     */
    private class URIResponse {
        public String url;
    }

    public interface OnDeepLinkActionObjectListener {
        void success(String response, BaseDeepLink baseDeepLink);

        void failure(ENetworkError e);
    }

    /**
     * The link is stored before the request and is not cleared on failure; a link on a host other
     * than the end point is fetched with public headers even when a session exists.
     */
    public void getActionByDeepLink(String url, OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
        CommonSingleton.getInstance().setUriDeepLink(url);
        Session session = SessionPrefs.getSession();
        HTTPHeaderRequest.ExtendHeaderRequest headerRequest = new HTTPHeaderRequest.PublicHeaderRequest();
        if (session != null && isApiUrl(url)) {
            headerRequest = new HTTPHeaderRequest.PrivateHeaderRequest();
        }
        Rest.directRequest(url, headerRequest, new DirectRequestActionByDeepLink(url, headerRequest, onDeepLinkActionObjectListener));
    }

    /**
     * A null on either side yields false, which makes the caller use public headers.
     */
    private static boolean isApiUrl(String url) {
        String endPoint = Rest.getEndPoint();
        return url != null && endPoint != null && CommonUtils.compareURIAuthority(endPoint, url);
    }

    /**
     * Both requests block inside the submitted task, so the listener is called from that
     * background thread.
     */
    public void getActionByOpenURI(final String url, final OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = Rest.directRequest(url, new HTTPHeaderRequest.JSONHeaderRequest());
                    if (response.code() == 200) {
                        // Starts as 200, so when the first body yields no url the failure reports
                        // code 200 together with that first body.
                        int codeResponse = response.code();
                        String stringResponse = response.body().string();
                        Rest.LoggingInterceptor.showLongString(stringResponse);
                        Type type = new TypeToken<URIResponse>() {
                        }.getType();
                        URIResponse uriResponse;
                        // Unparseable JSON and a null result both become an empty URIResponse, so
                        // they take the same path as a missing url.
                        try {
                            uriResponse = gson.fromJson(stringResponse, type);
                        } catch (JsonParseException e) {
                            uriResponse = null;
                        }
                        if (uriResponse == null) {
                            uriResponse = new URIResponse();
                        }
                        // Stored even when null, which clears any earlier deep link.
                        CommonSingleton.getInstance().setUriDeepLink(uriResponse.url);
                        Session session = SessionPrefs.getSession();
                        if (uriResponse.url != null) {
                            Response ticketResponse;
                            if (session != null && isApiUrl(uriResponse.url)) {
                                ticketResponse = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PrivateHeaderRequest());
                            } else {
                                ticketResponse = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PublicHeaderRequest());
                            }
                            if (ticketResponse.code() == 200) {
                                String ticket = ticketResponse.body().string();
                                Rest.LoggingInterceptor.showLongString(ticket);
                                BaseDeepLink baseDeepLink = BaseDeepLink.createBaseDeepLink(ticket);
                                onDeepLinkActionObjectListener.success(ticket, baseDeepLink);
                                return;
                            }
                            // When the second request fails, its code and body replace the first
                            // ones, but the error still names the original url.
                            codeResponse = ticketResponse.code();
                            stringResponse = ticketResponse.body().string();
                            Rest.LoggingInterceptor.showLongString(stringResponse);
                        }
                        onDeepLinkActionObjectListener.failure(ENetworkError.httpError(url, codeResponse, stringResponse));
                    } else {
                        onDeepLinkActionObjectListener.failure(ENetworkError.httpError(url, response));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    CommonSingleton.getInstance().setUriDeepLink(null);
                    onDeepLinkActionObjectListener.failure(ENetworkError.networkError(url, e));
                }
            }
        });
    }

    /**
     * Listener for getActionByDeepLink that keeps the url and headers so it can resend the same
     * request.
     */
    private class DirectRequestActionByDeepLink implements Rest.OnDirectRequestListener {
        private String url;
        private HTTPHeaderRequest.ExtendHeaderRequest header;
        private int attempt = 0;
        private OnDeepLinkActionObjectListener onDeepLinkActionObjectListener;

        public DirectRequestActionByDeepLink(String url, HTTPHeaderRequest.ExtendHeaderRequest header, OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
            this.url = url;
            this.header = header;
            this.onDeepLinkActionObjectListener = onDeepLinkActionObjectListener;
        }

        @Override
        public void success(Response response) {
            // The body is read whole and then parsed; an IOException while reading is reported as
            // an unexpected error rather than a network one.
            try {
                String string = response.body().string();
                BaseDeepLink baseDeepLink = BaseDeepLink.createBaseDeepLink(string);
                onDeepLinkActionObjectListener.success(string, baseDeepLink);
            } catch (IOException e) {
                e.printStackTrace();
                onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(url, e));
            }
        }

        @Override
        public void failure(ENetworkError e) {
            // Only NETWORK errors count: the first one resends the request and later ones do not.
            // The caller's failure is still called for every error, including the one that started
            // the retry, so a failure can be followed by a success.
            if (e.getKind() == ENetworkError.Kind.NETWORK) {
                if (attempt < 1) {
                    Rest.directRequest(url, header, this);
                }
                attempt++;
            }
            onDeepLinkActionObjectListener.failure(e);
        }
    }
}
