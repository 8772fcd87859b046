/*
 * Splash step that, once permissions are granted, registers the FCM token on a background task and
 * starts LvgStream; a LvgConfException is shown as a long toast and passed to ErrorHandler. The
 * requested permissions are the injected list, plus calendar read and write for appraisal builds,
 * each added only when not already present.
 */
package com.zalrotia.sdk2.activities;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LvgBaseSplashActivity extends com.zalrotia.sdk.activities.LvgBaseSplashActivity {

    @Override
    protected void onPermissionGranted() {
        try {
            new LvgAsyncTask<>(() -> {
                FCM.registerFirebaseDatabaseByToken(getApplicationContext(), null);
                return null;
            }).execute();
            LvgStream.run(LvgBaseSplashActivity.this);
        } catch (LvgConfException e) {
            Context context = getApplicationContext();
            String errorText = e.getMessage();
            Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(e, errorText);
        }
    }

    @Override
    public String[] getFullPermissionsList() {
        // The injected array is copied into a growable list so that entries can be appended.
        List<String> perms = new ArrayList<>(Arrays.asList(Injection.injectPermissions()));

        if (SystemUtils.isAppraisals()) {
            if (!perms.contains(Manifest.permission.READ_CALENDAR)) {
                perms.add(Manifest.permission.READ_CALENDAR);
            }
            if (!perms.contains(Manifest.permission.WRITE_CALENDAR)) {
                perms.add(Manifest.permission.WRITE_CALENDAR);
            }
        }

        return perms.toArray(new String[perms.size()]);
    }
}
