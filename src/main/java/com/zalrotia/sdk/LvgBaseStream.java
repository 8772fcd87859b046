/*
 * Checks SDK setup before a stream starts. initValidate rejects a null configuration, or one whose
 * API key is null or empty. run then requires a stored configuration, Android KitKat or newer, and
 * readable package info, throwing LvgConfException with a fixed message at the first check that
 * fails. Last, it records the app's package name and version name in CommonSingleton.
 */
package com.zalrotia.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

public class LvgBaseStream {

    private static final String CONFIGURATION_NOT_SET_CONF = "Configuration value is null";
    private static final String CONFIGURATION_NOT_SET_EXCEPTION = "Configuration value is null, call init() before call run()";
    private static final String CONFIGURATION_NOT_SET_CONTEXT = "Context is null";
    private static final String INCORRECT_API_TOKEN_EXCEPTION = "Incorrect api token. Perhaps value is null or empty.";
    private static final String APPLICATION_PACKAGE_NAME_NOT_FOUND = "Application package name not found. Please reinstall application.";
    private static final String ANDROID_OS_VERSION_EXCEPTION = "Our app is optimized for devices running Android 4.4 or higher. Experience will vary for devices with prior versions.";

    // Validates the configuration and stores the app's package name and version
    protected void run(AppCompatActivity activity) throws LvgConfException {

        // Reads the configuration stored in CommonSingleton, not the one passed to initValidate,
        // so the caller must have saved it there beforehand.
        if (CommonSingleton.getInstance().getLvgConf() == null) {
            throw new LvgConfException(CONFIGURATION_NOT_SET_EXCEPTION);
        }

        // KITKAT is API level 19, so level 18 or lower stops here.
        if (CommonUtils.getAndroidAPILevel() < Build.VERSION_CODES.KITKAT) {
            throw new LvgConfException(ANDROID_OS_VERSION_EXCEPTION);
        }

        String versionName;
        String packageCode;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
            packageCode = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new LvgConfException(APPLICATION_PACKAGE_NAME_NOT_FOUND);
        }

        // Written only after every check passes, so a failed run leaves the singleton's package
        // and version untouched. The version name string is what goes to setVersionCode.
        CommonSingleton.getInstance().setPackageName(packageCode);
        CommonSingleton.getInstance().setVersionCode(versionName);
    }

    protected static void initValidate(LvgConf lvgConf) throws LvgConfException {
        if (lvgConf == null) {
            throw new LvgConfException(CONFIGURATION_NOT_SET_CONF);
        } else if (TextUtils.isEmpty(lvgConf.getApiKey())) {
            throw new LvgConfException(INCORRECT_API_TOKEN_EXCEPTION);
        }
    }
}
