/*
 * Deep-link entry activity for this app; its one override passes the link text, network error,
 * parsed link and link type unchanged to the parent class.
 */
package com.zalrotia.rsig.activities.link;

import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgBaseLinkActivity;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;

public class BaseLinkActivity extends LvgBaseLinkActivity {
    @Override
    protected void onDeepLinkReady(String s, ENetworkError eNetworkError, BaseDeepLink deepLink, LvgDeepLinkActivity.Type type) {

        super.onDeepLinkReady(s, eNetworkError, deepLink, type);
    }
}
