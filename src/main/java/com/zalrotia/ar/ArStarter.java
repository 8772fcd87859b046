/*
 * Launches ArActivity only after a chain of checks pass. A tap must come while the activity is
 * resumed and on Android N or later. ARCore device support is then polled asynchronously, and
 * install is requested, with the launch only on INSTALLED. Each later step checks again that the
 * activity is RESUMED and otherwise drops the flow silently. ARCore unavailability exceptions map
 * to a small error code that picks one of four dialogs, two of which link to the ARCore store
 * page.
 */
package com.zalrotia.ar;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.async.AsyncResultCallback;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

public class ArStarter {

    /**
     * Taps are ignored unless the activity exists and is RESUMED; below API 24 an OS error dialog
     * is shown instead of checking ARCore.
     */
    public static void onMeasurementsClick(AppCompatActivity activity, WorkStatus workStatus,
                                           StreamActivityConf streamActivityConf) {
        if (activity != null && activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startMeasurements(activity, workStatus, streamActivityConf);
            } else {
                LvgDialogs.showArError(activity, LvgApplication.getContext().getString(R.string.ar_error_os), null);
            }
        }
    }

    private static void startMeasurements(AppCompatActivity activity, WorkStatus workStatus,
                                          StreamActivityConf streamActivityConf) {
        // The answer can arrive after several 200 ms retries, so the activity state is checked
        // again here; a null answer counts as unsupported.
        checkDeviceSupportAr(isDeviceSupportedAr -> {
            if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (isDeviceSupportedAr != null && isDeviceSupportedAr) {
                startIfArInstalled(activity, workStatus, streamActivityConf);
            }
            else {
                LvgDialogs.showArError(activity, LvgApplication.getContext().getString(R.string.ar_error_phone), null);
            }
        });
    }

    /**
     * Reports ARCore support through the callback; API 23 and lower are reported unsupported at
     * once, and a null callback simply receives nothing.
     */
    public static void checkDeviceSupportAr(final AsyncResultCallback<Boolean> onResponse) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (onResponse != null) {
                onResponse.onResultReceived(false);
            }
            return;
        }

        final ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(LvgApplication.getContext());
        //if still checking, wait for readiness recursively
        if (availability.isTransient()) {
            // Retries on the current thread's looper with no retry limit until ARCore gives a
            // non-transient answer.
            new Handler().postDelayed(() -> {
                checkDeviceSupportAr(onResponse);
            }, 200);
        } else {
            if (onResponse != null) {
                onResponse.onResultReceived(availability.isSupported());
            }
        }
    }

    private static void startIfArInstalled(AppCompatActivity activity, WorkStatus workStatus, StreamActivityConf
            streamActivityConf) {
        try {
            // INSTALL_REQUESTED is turned into a not-installed exception so it reaches the catch
            // below and shows the install dialog (code 1).
            switch (ArCoreApk.getInstance().requestInstall(activity, true)) {
                case INSTALL_REQUESTED:
                    throw new UnavailableArcoreNotInstalledException();
                case INSTALLED:
                    CommonSingleton.getInstance().setDemonstration(null);
                    ArActivity.starter(activity, workStatus, streamActivityConf);
                    break;
            }
        } catch (UnavailableException ueException) {
            if (activity == null || activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }

            // Codes are 1 not installed, 2 ARCore too old, 3 SDK too old or incompatible device, 0
            // anything else; e.g. UnavailableApkTooOldException gives 2 and the Update/Cancel
            // dialog.
            final byte errorCode;
            if (ueException instanceof UnavailableArcoreNotInstalledException) {
                errorCode = 1;
            } else if (ueException instanceof UnavailableApkTooOldException) {
                errorCode = 2;
            } else if (ueException instanceof UnavailableSdkTooOldException ||
                    ueException instanceof UnavailableDeviceNotCompatibleException) {
                errorCode = 3;
            } else {
                errorCode = 0;
            }

            final String alert = activity.getString(R.string.alert);
            // Used by codes 0 and 3, where OK closes the calling activity.
            final LvgDialogs.OnOk finishActivity = () -> activity.finish();
            // Shared by codes 1 and 2: OK opens the store page, Cancel only shows a toast and
            // leaves the activity open.
            final LvgDialogs.OnOkAndCancel installLink = new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    goToArCorePlayMarket(activity);

                }

                @Override
                public void cancel() {
                    Toast.makeText(activity, "ARCore software is required", Toast.LENGTH_LONG).show();
                }
            };

            switch (errorCode) {
                case 0:
                    LvgDialogs.showArError(activity, "Something went wrong. Please retry.", finishActivity);
                    break;
                case 1:
                    LvgDialogs.showArError(activity, alert, "ARCore software is required for this function. Proceed with the install?",
                            activity.getString(R.string.install), activity.getString(R.string.cancel), installLink);
                    break;
                case 2:
                    LvgDialogs.showArError(activity, alert, "Please update ARCore to the latest version.",
                            activity.getString(R.string.update), activity.getString(R.string.cancel), installLink);

                    break;
                case 3:
                    LvgDialogs.showArError(activity, "This device does not support AR", finishActivity);
                    break;
            }
        }
    }

    /**
     * Opens the store URL from resources with an ACTION_VIEW intent, only while the activity is
     * resumed.
     */
    private static void goToArCorePlayMarket(AppCompatActivity activity) {
        if (activity == null || activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        String arcoreApkPlayStoreUrl = activity.getString(R.string.ar_core_in_google_play);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arcoreApkPlayStoreUrl));
        activity.startActivity(browserIntent);
    }
}
