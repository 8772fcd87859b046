package com.zalrotia.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions: PermissionUtil.with().request(...).onAnyDenied(...).onAllGranted(...)
 * .ask(activity) asks for the missing ones and the activity hands its
 * onRequestPermissionsResult to the returned object, which then calls one of the two callbacks.
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    /**
     * onRequestPermissionsResult ignores every other code, so the activity's own permission
     * requests must use a different one.
     */
    private static final int REQUEST_CODE = 1035;

    public static PermissionRequestObject with() {
        return new PermissionRequestObject();
    }

    /**
     * An empty list counts as granted.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when everything in the list is granted except precise location, while approximate
     * location is granted: the choice Android 12 offers in its location dialog.
     */
    public static boolean isOnlyFinePermissionNeeded(Context context, String[] permissions) {
        // A copy, because the list from Arrays.asList cannot shrink and the caller's array stays
        // untouched.
        List<String> list = new ArrayList<>(Arrays.asList(permissions));
        // Only applies when precise location was asked for.
        if (!list.remove(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        return !checkPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && checkPermissions(context, list.toArray(new String[0]));
    }

    /**
     * Asks to turn precise location on in the app's settings.
     */
    public static void showFinePermissionDialog(Activity activity) {
        String name = CommonUtils.getHumanReadablePermissionName(Manifest.permission.ACCESS_FINE_LOCATION);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.need_permissions) + "\n\n" + name)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> openAppSettings(activity))
                .show();
    }

    /**
     * Tells which permission was refused. OK calls the callback (so the next resume asks again)
     * and opens the app's settings, where a permission refused for good can still be turned on;
     * Cancel closes the activity.
     */
    public static void onPermissionDenied(Activity activity, String permission, ICallback callback) {
        Log.d(TAG, "onPermissionDenied " + permission);
        String name = CommonUtils.getHumanReadablePermissionName(permission);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.need_permissions) + "\n\n" + name)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    callback.call();
                    openAppSettings(activity);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> activity.finish())
                .show();
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public interface ICallback {
        void call();
    }

    public interface IDeniedCallback {
        void call(String permission);
    }

    /**
     * One request: the permissions, the callbacks, and the result handling.
     */
    public static class PermissionRequestObject {
        /**
         * Empty by default, so ask() without request() runs onAllGranted at once.
         */
        private String[] permissions = new String[0];
        private IDeniedCallback onAnyDenied;
        private ICallback onAllGranted;

        public PermissionRequestObject request(String... permissions) {
            // Replaces, rather than adds to, any earlier request().
            this.permissions = permissions;
            return this;
        }

        public PermissionRequestObject onAnyDenied(IDeniedCallback callback) {
            onAnyDenied = callback;
            return this;
        }

        public PermissionRequestObject onAllGranted(ICallback callback) {
            onAllGranted = callback;
            return this;
        }

        /**
         * Shows the system dialog for the permissions not yet granted; with none missing,
         * onAllGranted runs at once.
         */
        public PermissionRequestObject ask(Activity activity) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (onAllGranted != null) {
                    onAllGranted.call();
                }
            } else {
                // Only the missing permissions are asked for, so the result arrays hold only
                // those.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
            return this;
        }

        /**
         * The first refused permission goes to onAnyDenied; when all were granted onAllGranted
         * runs. Results of other requests, and an interrupted request (no results), are ignored.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || grantResults.length == 0) {
                return;
            }
            // permissions and grantResults are parallel arrays. Only the first refusal is
            // reported, so at most one dialog follows.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (onAnyDenied != null) {
                        onAnyDenied.call(permissions[i]);
                    }
                    return;
                }
            }
            if (onAllGranted != null) {
                onAllGranted.call();
            }
        }
    }
}
