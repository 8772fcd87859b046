package com.zalrotia.sdk2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.managers.HardwareStateManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

/**
 * Self service stream.
 * It's work with starter activity {@link StartClaimsActivity}
 *
 */
public class LvgStream extends LvgBaseStream {

    /**
     * Init self service library.
     * Must be called before {@link #run(AppCompatActivity)}
     *
     * @param lvgConf - configuration
     * @throws LvgConfException if the api key of the configuration is null or empty
     */
    public static void init(LvgConf lvgConf) throws LvgConfException {
        // Same as the base init, with no extra setup.
        LvgBaseStream.init(lvgConf);
    }

    /**
     * Start self service stream
     *
     * @param appCompatActivity - activity form data transfer from this context
     * @throws LvgConfException - if configuration value by {@link #init(LvgConf)}  not set
     */
    public static void run(AppCompatActivity appCompatActivity) throws LvgConfException {
        // Hides the base one-argument run. Deep links are handled only by the two-argument base
        // overload.
        if (sLvgConf == null) {
            throw new LvgConfException(CONFIGURATION_NOT_SET_EXCEPTION);
        }
        // Hardware state is subscribed only on API 24 and above.
        if (Build.VERSION.SDK_INT>=24) {
            HardwareStateManager.subscribe(2);
        }
        PackageInfo pInfo = null;
        try {
            String packageName = appCompatActivity.getPackageName();
            pInfo = appCompatActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            String versionName = pInfo.versionName;
            String packageName = pInfo.packageName;
            CommonSingleton.getInstance().setPackageName(packageName);
            CommonSingleton.getInstance().setVersionCode(versionName);
        }
        if (CommonUtils.getAndroidAPILevel() < 16) {
            throw new LvgConfException(ANDROID_OS_VERSION_EXCEPTION);
        }
        // A backup in progress or a failed backup wins over every other start screen.
        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress() ||
                CommonSingleton.getInstance().getAppSetting().isBackupFailed()) {
            LvgBackupActivity.start(appCompatActivity, false);
        } else {
            // With stored self-service claims, the claims list opens. Otherwise session
            // preferences are cleared before the auth screen opens.
            if (Claims.isContainedSelfServiceClaims()) {
                StartClaimsActivity.start(appCompatActivity);
            } else {
                SessionPrefs.clear();
                runAuthScreen(appCompatActivity);
            }
        }
    }
}
