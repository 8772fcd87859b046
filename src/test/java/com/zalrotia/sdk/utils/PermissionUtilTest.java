/*
 * Exercises PermissionUtil's builder on a Robolectric activity whose grants are set through its
 * shadow. The first test follows one request object through ask, a result carrying a foreign
 * request code, a denial and then a grant, recording each callback in order in the events list. It
 * then checks that a fresh request for permissions already held succeeds at once. The second test
 * checks isOnlyFinePermissionNeeded as the set of granted permissions grows.
 */
package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash and permission screens go on only when every permission is granted, and show the
 * first refused one otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class PermissionUtilTest {

    /**
     * CAMERA comes first and is granted beforehand, so RECORD_AUDIO is the only permission still
     * missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void missingPermissionsAreAskedAndTheFirstRefusalIsReported() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The callbacks append to this list, and later assertions read it by index, so both the
        // order and the count of callbacks matter.
        List<String> events = new ArrayList<>();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.grantPermissions(Manifest.permission.CAMERA);

        // The request list and the callbacks are set first; ask comes last and starts the check
        // against the activity.
        PermissionUtil.PermissionRequestObject request = PermissionUtil.with()
                .request(PERMISSIONS)
                .onAnyDenied(permission -> events.add("denied " + permission))
                .onAllGranted(() -> events.add("granted"))
                .ask(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Only the missing permission goes to the system dialog; the granted CAMERA is left out.
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The check is false while any one of the listed permissions is missing.
        assertFalse(PermissionUtil.checkPermissions(activity, PERMISSIONS));

        // another request's result is not ours
        request.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A result whose request code differs from the one ask used fires no callback.
        assertTrue(events.isEmpty());
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial reaches onAnyDenied with the name of the refused permission.
        assertEquals("denied " + Manifest.permission.RECORD_AUDIO, events.get(0));

        // The grant is set on the shadow first, so the activity's own permission state agrees with
        // the granted result delivered next.
        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO);
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", events.get(1));

        // all granted already: no system dialog, granted at once
        PermissionUtil.with().request(PERMISSIONS).onAllGranted(() -> events.add("granted now")).ask(activity);
        // Index 2 shows that the request granted the permissions at once and that no other
        // callback ran in between.
        assertEquals("granted now", events.get(2));
        assertTrue(PermissionUtil.checkPermissions(activity, PERMISSIONS));
    }

    @Test
    public void onlyPreciseLocationMissingIsTheApproximateChoice() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String[] list = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // With only CAMERA granted, both location permissions are missing, so this is not the
        // approximate-only case.
        assertFalse(PermissionUtil.isOnlyFinePermissionNeeded(activity, list));
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse is granted and only fine is missing, which is exactly the case that returns true.
        assertTrue(PermissionUtil.isOnlyFinePermissionNeeded(activity, list));
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine is granted too, nothing is missing and the answer goes back to false.
        assertFalse(PermissionUtil.isOnlyFinePermissionNeeded(activity, list));
    }
}
