package com.zalrotia.rsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * App.onCreate's Firebase calls, after the manifest's providers have started as on a phone: the
 * default FirebaseApp comes from FirebaseInitProvider, the registrars and the resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void firebaseStartsFromManifestAndResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start the manifest's providers itself
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name))
                    .create(info);
        }

        assertEquals("rsig-local", FirebaseApp.getInstance().getOptions().getProjectId());
        FirebaseAnalytics.getInstance(app).logEvent("Init_RSIG", null);
        FirebaseCrashlytics.getInstance().log("started");
        assertTrue(FirebaseDatabase.getInstance().getReference().toString()
                .startsWith(app.getString(R.string.firebase_database_url)));
    }
}
