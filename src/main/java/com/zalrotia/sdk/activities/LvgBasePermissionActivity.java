/*
 * Permission gate launched for a result. It asks for the injected permission list, re-checks on
 * every resume, and finishes with RESULT_OK once all are granted. State across resumes lives in
 * three fields: whether a request was started, the last denied permission, and how many times the
 * fine permission dialog was shown.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;

public class LvgBasePermissionActivity extends AppCompatActivity {

    /**
     * Request code used by starter; callers match it when the result comes back.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 908;

    private static final String TAG = "LvgBasePermissionActivity";

    private boolean isAlreadyStarted;
    private PermissionUtil.PermissionRequestObject permissionRequest;
    private String denyPermission;
    private int countShowingFinePermission = 0;

    public static void starter(AppCompatActivity activity) {
        activity.startActivityForResult(new Intent(activity, LvgBasePermissionActivity.class), REQUEST_PERMISSIONS_CODE);
    }

    public String[] getFullPermissionsList() {
        return Injection.injectPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When only the fine permission is missing, a dedicated dialog is shown on each resume, up
        // to 10 times. The eleventh such resume closes the whole task with finishAffinity. No
        // other branch runs in that case.
        if (PermissionUtil.isOnlyFinePermissionNeeded(this, getFullPermissionsList())) {
            if (countShowingFinePermission < 10) {
                countShowingFinePermission++;
                PermissionUtil.showFinePermissionDialog(this);
            } else {
                finishAffinity();
            }
            return;
        }

        // The first resume starts the request. Later resumes either report the recorded denial,
        // whose callback clears isAlreadyStarted so the next resume asks again, or, with no
        // denial, finish on a full grant or relaunch this screen for a result.
        if (!isAlreadyStarted) {
            startRequestPermission();
        } else {
            if (denyPermission != null) {
                Log.d(TAG + ", onResume() denyPermission " + denyPermission);
                PermissionUtil.onPermissionDenied(LvgBasePermissionActivity.this, denyPermission, new PermissionUtil.ICallback() {
                    @Override
                    public void call() {
                        isAlreadyStarted = false;
                    }
                });
            } else {
                if (PermissionUtil.checkPermissions(this, getFullPermissionsList())) {
                    onPermissionGranted();
                } else {
                    LvgBasePermissionActivity.starter(this);
                }
            }
        }

    }

    private void startRequestPermission() {
        Log.d(TAG + ", startRequestPermission()");
        isAlreadyStarted = true;

        permissionRequest = PermissionUtil.with()
                .request(getFullPermissionsList())
                .onAnyDenied(this::onPermissionDenied)
                .onAllGranted(this::onPermissionGranted)
                .ask(this);

    }

    protected void onPermissionGranted() {
        setResult(RESULT_OK);
        finish();
    }

    protected void onPermissionDenied(String permission) {
        denyPermission = permission;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so the request object can fire its onAnyDenied or
        // onAllGranted callback.
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
