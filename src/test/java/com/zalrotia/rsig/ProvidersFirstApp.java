package com.zalrotia.rsig;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.lang.reflect.Field;

import restmodule.net.Rest;

/**
 * The rsig App, started as on a phone: the manifest's content providers (FirebaseInitProvider...)
 * are created before App.onCreate. Robolectric does not start them itself.
 */
public class ProvidersFirstApp extends App {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            for (ProviderInfo info : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // create(info) hands each provider its manifest entry (authority and so on), as
                // the system does, before the app's own onCreate below.
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // This comes after the providers, because App.onCreate expects the default FirebaseApp to
        // exist already.
        super.onCreate();
        // a fresh process on a phone: REST clients made by an earlier test's app are not reused
        String server = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
        // Both endpoints are re-pointed at the server this app's configuration names.
        Rest.updateEndPoint(server, server);
        // nor the accepted-terms store an earlier test's app opened
        try {
            Field terms = TermsHelper.class.getDeclaredField("store");
            terms.setAccessible(true);
            // The static store is cleared, so the next use of TermsHelper opens a store for this
            // app.
            terms.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
