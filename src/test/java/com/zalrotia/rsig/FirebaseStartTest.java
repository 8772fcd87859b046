package com.zalrotia.rsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * App.onCreate's Firebase calls, after the manifest's providers have started as on a phone: the
 * default FirebaseApp comes from FirebaseInitProvider, the registrars and the resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class FirebaseStartTest {

    @Test
    public void firebaseStartsFromManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        // This id comes only from the app's resources. Without FirebaseInitProvider having run,
        // getInstance() throws IllegalStateException for want of a default app.
        assertEquals("rsig-local", FirebaseApp.getInstance().getOptions().getProjectId());
        // The root reference prints as the database URL, so a prefix match checks which database
        // was picked.
        assertTrue(FirebaseDatabase.getInstance().getReference().toString()
                .startsWith(app.getString(R.string.firebase_database_url)));
    }
}
