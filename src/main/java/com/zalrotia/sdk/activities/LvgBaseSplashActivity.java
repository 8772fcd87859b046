/*
 * Launch screen that obtains the injected permissions and then runs the SDK stream. Permission
 * state is kept across resumes: the first resume asks, a recorded denial is reported, and
 * otherwise a full grant runs the stream while a partial grant opens the permission activity. A
 * lifecycle-bound global error observer shows error alerts and turns connection errors into a
 * retry dialog that restarts the permission request.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zalrotia.sdk.LvgStream;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;

public class LvgBaseSplashActivity extends AppCompatActivity implements GlobalErrorObserver.Callback {

    private static final String TAG = "LvgBaseSplashActivity";

    private LvgStream lvgStream;
    private PermissionUtil.PermissionRequestObject permissionRequest;
    public static final String TAG_ALERT_PROBLEM_CONNECTION = "AlertProblemConnection";

    private GlobalErrorObserver globalErrorObserver;

    private boolean isAlreadyStarted;
    private String denyPermission;
    private boolean isGrantedOnRequest;

    public String[] getFullPermissionsList() {
        return Injection.injectPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int intentFlags = getIntent().getFlags();
        // A launch that only brought an existing task to the front finishes at once, so the flow
        // already running is not started a second time.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        lvgStream = new LvgStream(getLifecycle());

        globalErrorObserver = new GlobalErrorObserver(LvgBaseSplashActivity.this);
        globalErrorObserver.setCustomDialog((alert, alertTitle, alertMessage, alertOk) -> {
            // connection problem: replace any deeplink failure dialog with the internet problem dialog
            if (alert.errorCode == -2) {
                DialogFragment dialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("deeplink_request_failure");

                if (dialog != null) {
                    dialog.dismiss();
                }

                // OK retries by starting a fresh permission request, whose full grant runs the
                // stream again; cancel closes the splash.
                LvgDialogs.showInternetProblemDialog(getActivity(), TAG_ALERT_PROBLEM_CONNECTION, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        startRequestPermission();
                    }

                    @Override
                    public void cancel() {
                        LvgBaseSplashActivity.this.finish();
                    }
                });

            } else {
                LvgDialogs.showErrorAlert(getActivity(), "global_error_alert", alertTitle, alertMessage, alertOk);
            }
        });
        getLifecycle().addObserver(globalErrorObserver);
    }

    protected void onPermissionGranted() {
        // A configuration error is recorded with the global error handler and shown; dismissing
        // the alert finishes the splash.
        try {
            lvgStream.run(this);
        } catch (LvgConfException e) {
            ErrorHandler.getInstance().setError(e, e.getMessage());
            LvgDialogs.showErrorAlert(this, "default_start_screen_error", "", e.getMessage(), () -> {
                finish();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isAlreadyStarted) {
            startRequestPermission();
        } else {
            if (denyPermission != null) {
                Log.d(TAG + ", onResume() denyPermission is " + denyPermission);
                PermissionUtil.onPermissionDenied(LvgBaseSplashActivity.this, denyPermission, new PermissionUtil.ICallback() {
                    @Override
                    public void call() {
                        isAlreadyStarted = false;
                    }
                });
            } else {
                if (PermissionUtil.checkPermissions(this, getFullPermissionsList())) {
                    // When the grant came from this screen's own request dialog, onAllGranted has
                    // already run the stream, so the resume that follows the dialog skips it. The
                    // flag is then cleared, so a later resume with the permissions still granted
                    // runs the stream again.
                    if (!isGrantedOnRequest) {
                        onPermissionGranted();
                    }
                    isGrantedOnRequest = false;
                } else {
                    LvgBasePermissionActivity.starter(this);
                }
            }
        }

    }

    /**
     * A restart clears the previous denial so a retry starts clean. The denial callback only
     * records the permission, which the next onResume handles.
     */
    final void startRequestPermission() {
        isAlreadyStarted = true;
        denyPermission = null;

        permissionRequest = PermissionUtil.with()
                .request(getFullPermissionsList())
                .onAnyDenied(denyPermission -> LvgBaseSplashActivity.this.denyPermission = denyPermission)
                .onAllGranted(this::onPermissionGranted)
                .ask(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Recorded after forwarding so onResume can tell a grant made by this request apart
            // from permissions that were already held.
            isGrantedOnRequest = PermissionUtil.checkPermissions(this, getFullPermissionsList());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public LvgBaseSplashActivity getActivity() {
        return this;
    }
}
