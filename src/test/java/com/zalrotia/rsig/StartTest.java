package com.zalrotia.rsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalrotia.AppRunner;
import com.zalrotia.rsig.activities.SplashActivity;
import com.zalrotia.sdk2.activities.ActivitySearchScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** App and its launcher; once the permissions are granted, with no claims stored, the search screen. */
@RunWith(AppRunner.Phone.class)
public class StartTest {

    @Test
    public void splashAsksPermissionsThenOpensSearchScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        // The permission request is recorded as a started activity. Consuming it here leaves the
        // search screen as the next start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // the system's question covers the splash, which resumes once it is answered
        splash.pause();
        // Without this grant, a check of the permissions after the result would still see them
        // denied.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        splash.resume();
        // This runs the work the resumed splash posted, which is where the next screen gets
        // started.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySearchScreen.class.getName(), next.getComponent().getClassName());
        // A second start of the search screen would show up here.
        assertNull("the start runs once", shadowOf(app).getNextStartedActivity());
        // the phone field's country picker reads libphonenumber's metadata from the apk's assets
        ActivityController<ActivitySearchScreen> search = Robolectric.buildActivity(ActivitySearchScreen.class, next).setup();
        assertTrue(search.get().findViewById(R.id.etPhone).isShown());
        // their error observers stay registered with the app's ErrorHandler until they are destroyed
        search.pause().stop().destroy();
        splash.pause().stop().destroy();
    }
}
