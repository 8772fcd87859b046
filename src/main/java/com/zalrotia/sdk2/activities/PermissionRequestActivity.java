/*
 * Permission screen whose permission list comes from Injection, launched for a result with request
 * code 908.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.LvgBasePermissionActivity;
import com.zalrotia.sdk2.common.Injection;

public class PermissionRequestActivity extends LvgBasePermissionActivity {

    public static void starter(@NonNull AppCompatActivity activity) {
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        // 908 is the request code the caller receives back in onActivityResult.
        activity.startActivityForResult(intent, 908);
    }

    @Override
    public String[] getFullPermissionsList() {
        return Injection.injectPermissions();
    }

}
