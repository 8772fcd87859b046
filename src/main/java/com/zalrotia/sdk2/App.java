/*
 * Application subclass that sets up the SDK at startup. On create it registers a
 * Crashlytics-backed error observer, resolves the server environment and API token for the current
 * build environment, and logs a Firebase init event. It then builds the SDK configuration and
 * passes it to LvgStream.init; an init failure is shown as a toast and passed to the error handler
 * instead of crashing the app. On terminate the SDK's database is disposed before the base
 * teardown.
 */
package com.zalrotia.sdk2;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrotia.CurrentEnvironment;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.activities.IncomingCallActivity;
import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.LvgBaseApplication;

public class App extends LvgBaseApplication {

    public App() {
        // Application type 5 is set as soon as the application object is constructed, before
        // onCreate runs.
        ApplicationType.setApplicationType(5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before init, so errors reported while configuring the SDK reach Crashlytics.
        ErrorHandler.getInstance().registerObserver(new ErrorObserver());

        LvgConf.Environment environment = CurrentEnvironment.environment;
        // The returned environment supplies both the API key and the server configuration used by
        // the builder below.
        APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(getApplicationContext(), "token", environment);


        // Any exception from Firebase here is caught and only logged, so startup continues.
        try {
            String appName = TextFormatterUtils.escapeAppName();
            FirebaseAnalytics.getInstance(this).logEvent("Init_" + appName, null);
        } catch (Exception ex) {
            Log.d("Firebase", "The app is already initialized!");
        }

        // Auth is enabled only for the production environment. The attachment size limit is 1024 ×
        // 1024 × 1500 = 1,572,864,000 bytes (1500 MiB), and the authority is the app's package
        // name.
        LvgConf conf = new LvgConf.Builder()
                .setApiKey(serverEnvironment.token)
                .setOpenLinkActivity(LvgOpenLinkActivity.class)
            .setCompanyLogoResource(R.drawable.ic_launcher)
            .setCopyright(getString(R.string.copyright))
            .setBackBtnEnabled(true, null)
            .setShowPoweredByZalrotia(false)
            .setShowDisclaimerScreen(false)
            .setVOIPEnabled(true)
            .setIncomingCallEnabled(true, IncomingCallActivity.class)
            .setSplashActivityClass(LvgBaseSplashActivity.class)
            .setEnvironment(environment)
            .setAgreementScreen(LvgDisclaimerActivity.class)
                .setAppName("myClaim")
                .setForceManualSwitchRecordMode(true)

                .setForceProductionMode(true)
                .setAPIServerConf(serverEnvironment.serverConf)
                    .setForceHideRecordMode(true)

            .setEnablePitchGaugeFeature(false)
            .setAuthEnabled(LvgConf.Environment.PRODUCTION == environment)
            .setAntiFraudEnabled(true)
            .setTipsFeatureEnabled(true)
            .setBackUpEnabled(true, LvgBaseSplashActivity.class)
            .setHangUpButtonEnabledOnCameraScreen(true)
            .isFocusUiEnabled(true)
            .isNewSearchScreenEnabled(true)
            .isClosedTicketsFeatureEnabled(true)
            .setDefaultPhoneCountryCode("US,AU")
            .isRenameBackButtonEnabled(true)
            .setTwilio2Enabled(true)
                .setValidationAttachmentSizeEnabled(1024L * 1024L * 1500L, true)
                .setAuthority(getPackageName())
            .build();



        try {
            LvgStream.init(conf);
            // LvgBaseStream.init sets application type 2, so type 5 is set again after a
            // successful init; when init throws, this line is skipped.
            ApplicationType.setApplicationType(5);
        } catch (LvgConfException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(e, e.getMessage());
        }


    }

    @Override
    public void onTerminate() {
        // Releases the ActiveAndroid database before the base class tears the application down.
        LvgStream.dispose();
        super.onTerminate();
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

}
