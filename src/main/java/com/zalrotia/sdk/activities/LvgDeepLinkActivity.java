package com.zalrotia.sdk.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dummy.StartAuthActivity;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import restmodule.net.rest.RestDeepLink;

/**
 * Screen that opens a link: the server resolves the link into a deep link, which
 * {@link #onDeepLinkReady} gets on the main thread.
 */
public abstract class LvgDeepLinkActivity extends AppCompatActivity implements GlobalErrorObserver.Callback {

    /**
     * How the link was resolved.
     */
    public enum Type {
        /** A link on the API host, which answers with the deep link itself. */
        DEEP_LINK,
        /** A link on another host, which answers with the url of the deep link. */
        OPEN_URI
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new GlobalErrorObserver(this));
    }

    /**
     * Asks the server for the deep link behind the url. The API host is the configured server or
     * the stored end point. On a network error a link on the API host is tried once more, so a
     * failure may be followed by the result of the retry.
     */
    protected void requestDeepLink(String url) {
        String server = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
        // The type is fixed before the request so both callbacks report how the request went out.
        // A url on either the configured server or the stored end point counts as a deep link.
        final Type type = CommonUtils.compareURIAuthority(server, url) || CommonUtils.compareURIAuthority(Rest.getEndPoint(), url)
                ? Type.DEEP_LINK : Type.OPEN_URI;
        RestDeepLink.OnDeepLinkActionObjectListener listener = new RestDeepLink.OnDeepLinkActionObjectListener() {
            @Override
            public void success(String response, BaseDeepLink baseDeepLink) {
                // runOnUiThread hands the result to the main thread whichever thread the listener
                // is called on.
                runOnUiThread(() -> onDeepLinkReady(response, null, baseDeepLink, type));
            }

            @Override
            public void failure(ENetworkError e) {
                runOnUiThread(() -> onDeepLinkReady(null, e, null, type));
            }
        };
        if (type == Type.DEEP_LINK) {
            RestManager.getDeepLink().getActionByDeepLink(url, listener);
        } else {
            RestManager.getDeepLink().getActionByOpenURI(url, listener);
        }
    }

    /**
     * Either the server's answer and the deep link made from it, or the error.
     */
    protected abstract void onDeepLinkReady(String response, ENetworkError error, BaseDeepLink deepLink, Type type);

    /**
     * After a server error's message nothing is left to show here, so the app starts from its
     * first screen.
     */
    public void processErrorAfterMessage(EventAlert alert) {
        StartAuthActivity.startNewTask(this);
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }
}
