/*
 * Sets up the SDK once per process when the application starts. onCreate registers an error
 * observer, resolves server settings for the environment held in CurrentEnvironment, and logs a
 * Firebase Analytics init event. It then builds one LvgConf that wires this app's splash,
 * agreement, claims and call screens together with its feature flags, and passes it to
 * LvgStream.init. onTerminate releases LvgStream before the base teardown.
 */
package com.zalrotia.rsig;

import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.zalrotia.rsig.activities.InfoActivity;
import com.zalrotia.rsig.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.ErrorObserver;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.activities.IncomingCallActivity;
import com.zalrotia.sdk2.activities.LvgClaimsActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.LvgBaseApplication;

public class App extends LvgBaseApplication {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Sets the application type in the constructor, before onCreate runs, so it is in place before
     * any of the SDK setup in onCreate.
     */
    public App() {
        ApplicationType.setApplicationType(5);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before the rest of the setup, so any error ErrorHandler reports during that
        // setup already has an observer attached.
        ErrorHandler.getInstance().registerObserver(new ErrorObserver());
        LvgConf.Environment environment = CurrentEnvironment.environment;
        // Both the API key and the server configuration passed to the builder below come from this
        // one lookup, keyed by the same environment that is later passed to setEnvironment.
        APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(getApplicationContext(), "token", CurrentEnvironment.environment);


        // The event name is the prefix Init_ followed by the escaped app name, and no parameters
        // are attached.
        String appName = TextFormatterUtils.escapeAppName();
        FirebaseAnalytics.getInstance(this).logEvent("Init_" + appName, null);

        // Logs the database reference taken from the string resource and the one from the default
        // FirebaseDatabase instance side by side, under the same label.
        Log.d(TAG, "db ref: " + LvgApplication.toString(R.string.db_ref));
        Log.d(TAG, "db ref: " + FirebaseDatabase.getInstance().getReference().toString());

        // setValidationAttachmentSizeEnabled receives 1500 * 1024 * 1024 = 1,572,864,000, computed
        // in int; this stays below Integer.MAX_VALUE (2,147,483,647), but raising the 1500 to 2048
        // or more would overflow to a negative number.
        LvgConf lvgConf = new LvgConf.Builder()
                .setApiKey(serverEnvironment.token)
                .setOpenLinkActivity(LvgOpenLinkActivity.class)
                .setCompanyLogoResource(R.drawable.ic_launcher_rsig)
                .setCopyright(getString(R.string.copyright))
                .setBackBtnEnabled(true, LvgClaimsActivity.class)
                .setShowPoweredByZalrotia(false)
                .setShowDisclaimerScreen(true)
                .setVOIPEnabled(true)
                .setIncomingCallEnabled(true, IncomingCallActivity.class)
                .setSplashActivityClass(SplashActivity.class)
                .setEnvironment(environment)
                .setAgreementScreen(InfoActivity.class)
                .setAppName(getString(R.string.app_name_long))
                .setForceManualSwitchRecordMode(true)
                .setForceProductionMode(true)
                .setAPIServerConf(serverEnvironment.serverConf)
                .setForceHideRecordMode(true)
                .setEnablePitchGaugeFeature(false)
                .setAuthEnabled(false)
                .setAntiFraudEnabled(true)
                .setTipsFeatureEnabled(true)
                .setBackUpEnabled(true, SplashActivity.class)
                .setHangUpButtonEnabledOnCameraScreen(true)
                .isFocusUiEnabled(true)
                .isNewSearchScreenEnabled(true)
                .isClosedTicketsFeatureEnabled(true)
                .setDefaultPhoneCountryCode("US,AU")
                .isRenameBackButtonEnabled(true)
                .setTwilio2Enabled(true)
                .setValidationAttachmentSizeEnabled(1500 * 1024 * 1024, true)
                .setAuthority(getPackageName())
                .build();

        // If init throws LvgConfException, the stack trace is printed, the application type is not
        // set a second time, and onCreate still returns normally.
        try {
            LvgStream.init(lvgConf);
            ApplicationType.setApplicationType(5);
        } catch (LvgConfException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        // LvgStream is disposed before the base class tears down. Android calls onTerminate only
        // in emulated processes, never on production devices, so this is not a general shutdown
        // hook.
        LvgStream.dispose();
        super.onTerminate();
    }

}
