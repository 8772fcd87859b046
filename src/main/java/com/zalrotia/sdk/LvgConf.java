/*
 * Holds every option the SDK reads at run time, from the server and API key to feature switches
 * and the activity classes it opens. Callers build one through the nested Builder, which writes
 * straight into a single LvgConf created with defaults and returns that same object from build;
 * the getters are the read side. The nested enums and ServerConf describe environments, share and
 * speed-test modes, server addresses and API media types. Among the getters, only
 * getBackBtnReturnScreen, getDefaultPhoneCountryCode and isProduction do more than return a field.
 */
package com.zalrotia.sdk;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.zalrotia.sdk.activities.LvgInfoActivity;

import java.io.Serializable;
import java.util.Locale;

/**
 * Main settings class for configuring the LVG library.
 **/

public class LvgConf implements Serializable {
    /**
     * Set only through the Builder and never derived from environment; it stays null unless
     * setAPIServerConf is called.
     */
    private ServerConf APIServerConf;
    /**
     * Null until setEnvironment is called; until then, isProduction depends only on
     * forceProductionMode.
     */
    private Environment environment;
    private String apiKey;
    private String copyright;
    private String defaultPhoneCountryCode;
    private String appName;
    private boolean isBackBtnEnabled;
    private boolean isVOIPEnabled;
    private boolean isAntiFraudEnabled;
    private boolean isShowDisclaimerScreen;
    private boolean isHangUpButtonEnabledOnCameraScreen;
    private boolean isShowPoweredByLvg;
    private boolean forceHideRecordMode;
    private boolean forceManualSwitchRecordMode;
    private boolean isEnablePitchGaugeFeature;
    private boolean isIncomingCallEnabled;
    private boolean isBackUpEnabled;
    private boolean isAuthEnabled;
    /**
     * Set through setAuthority and read by getAuthority, apart from the separate isAuthEnabled
     * flag.
     */
    private String authority;
    private boolean isInspectorAvailable;
    /**
     * When true, isProduction reports production for any environment, including none.
     */
    private boolean forceProductionMode;
    //used back btn return screen only if isBackBtnEnabled = true
    private Class backBtnReturnScreen;
    /**
     * The constructor sets this to LvgInfoActivity; the Builder can replace it, even with null.
     */
    private Class agreementScreen;
    private Class incomingCallClass;
    private Class splashActivityClass;
    private Class openLinkActivity;
    private Class backupReturnActivity;
    private WorkMode speedTestWorkMode;
    private WorkMode shareWorkMode;
    private boolean isNewSearchScreenEnabled;
    private boolean isFocusUiEnabled;
    private boolean isClosedTicketsFeatureEnabled;
    private boolean isCustomEulaHandlingEnabled;
    private boolean isRenameBackButtonEnabled;
    /**
     * Read together with the validation flag; the Builder sets both in one call.
     */
    private long maxAttachmentSizeInBytes;

    private boolean isTwilio2Enabled;
    private boolean setValidationAttachmentSizeEnabled;

    private boolean isTipsFeatureEnabled;

    //resource id
    private int companyLogoResource;

    public LvgConf() {
        // -1 is what getCompanyLogoResource returns until setCompanyLogoResource supplies a
        // drawable id.
        this.companyLogoResource = -1;
        // disable VOIP feature
        this.isVOIPEnabled = false;
        this.isEnablePitchGaugeFeature = false;
        this.isAntiFraudEnabled = false;
        this.isHangUpButtonEnabledOnCameraScreen = false;
        this.isTipsFeatureEnabled = false;

        this.speedTestWorkMode = WorkMode.ALL;
        this.shareWorkMode = WorkMode.ALL;
        this.isCustomEulaHandlingEnabled = true;

        this.isRenameBackButtonEnabled = false;
        this.appName = null;
        this.agreementScreen = LvgInfoActivity.class;
        this.openLinkActivity = null;
        this.backBtnReturnScreen = null;
        this.backupReturnActivity = null;
        // 1024L makes the arithmetic long: 1024 × 1024 × 1500 = 1,572,864,000 bytes, which is 1500
        // MiB.
        this.maxAttachmentSizeInBytes = 1024L * 1024 * 1500;
        this.setValidationAttachmentSizeEnabled = true;

        this.isTwilio2Enabled = false;
        this.forceHideRecordMode = false;
        this.forceManualSwitchRecordMode = false;
        this.forceProductionMode = false;
        this.isIncomingCallEnabled = false;
        this.isBackUpEnabled = false;
        this.isAuthEnabled = false;
        this.authority = "";
        this.isInspectorAvailable = false;
        this.isNewSearchScreenEnabled = false;
        this.isFocusUiEnabled = false;
    }

    public boolean isIncomingCallEnabled() {
        return isIncomingCallEnabled;
    }

    /**
     * True if forced, or if the environment is PRODUCTION or LIVELOGIK. STAGING without the force
     * gives false, LIVELOGIK gives true, and a null environment gives the force flag's value.
     */
    public boolean isProduction() {
        return forceProductionMode || environment == Environment.PRODUCTION || environment == Environment.LIVELOGIK;
    }

    public boolean isBackBtnEnabled() {
        return isBackBtnEnabled;
    }

    public Class getBackBtnReturnScreen() {
        // The return target stays hidden while the back button is disabled, even if
        // setBackBtnEnabled stored a class along with false.
        if (!isBackBtnEnabled) {
            return null;
        }
        return backBtnReturnScreen;
    }

    public boolean isVOIPEnabled() {
        return isVOIPEnabled;
    }

    public Class getIncomingCallClass() {
        return incomingCallClass;
    }

    @Nullable
    public String getApiKey() {
        return apiKey;
    }

    public String getCopyright() {
        return copyright;
    }

    @DrawableRes
    public int getCompanyLogoResource() {
        return companyLogoResource;
    }

    public boolean isShowDisclaimerScreen() {
        return isShowDisclaimerScreen;
    }

    public boolean isShowPoweredByLvg() {
        return isShowPoweredByLvg;
    }

    @SuppressWarnings("SameReturnValue")
    public Class getAgreementScreen() {
        return agreementScreen;
    }

    public String getAppName() {
        return appName;
    }

    public ServerConf getAPIServerConf() {
        return APIServerConf;
    }

    public boolean isForceHideRecordMode() {
        return forceHideRecordMode;
    }

    public boolean isForceManualSwitchRecordMode() {
        return forceManualSwitchRecordMode;
    }

    public boolean isEnablePitchGaugeFeature() {
        return isEnablePitchGaugeFeature;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Null unless setOpenLinkActivity supplies a class, because the constructor sets it to null.
     */
    public Class getOpenLinkActivity() {
        return openLinkActivity;
    }

    public WorkMode getSpeedTestWorkMode() {
        return speedTestWorkMode;
    }

    public WorkMode getShareWorkMode() {
        return shareWorkMode;
    }

    public String getAuthority() {
        return authority;
    }

    public boolean isAuthEnabled() {
        return isAuthEnabled;
    }

    public Class getSplashActivityClass() {
        return splashActivityClass;
    }

    public boolean isAntiFraudEnabled() {
        return isAntiFraudEnabled;
    }

    public boolean isHangUpButtonEnabledOnCameraScreen() {
        return isHangUpButtonEnabledOnCameraScreen;
    }

    public boolean isTipsFeatureEnabled() {
        return isTipsFeatureEnabled;
    }

    public boolean isBackUpEnabled() {
        return isBackUpEnabled;
    }

    public boolean isNewSearchScreenEnabled() {
        return isNewSearchScreenEnabled;
    }

    public boolean isInspectorAvailableEnable() {
        return isInspectorAvailable;
    }

    public boolean isFocusUiEnabled() {
        return isFocusUiEnabled;
    }

    public boolean isClosedTicketsFeatureEnabled() {
        return isClosedTicketsFeatureEnabled;
    }

    public Class getBackupReturnActivity() {
        return backupReturnActivity;
    }

    public String getDefaultPhoneCountryCode() {
        // TextUtils.isEmpty catches both null and an empty code, and the locale's country is
        // stored back. So a default locale of en_US yields US and keeps it for later calls even if
        // the locale changes. If the locale has no country, the lookup repeats on each call.
        if (TextUtils.isEmpty(defaultPhoneCountryCode)) {
            defaultPhoneCountryCode = Locale.getDefault().getCountry();
        }
        return defaultPhoneCountryCode;
    }

    public boolean isCustomEulaHandlingEnabled() {
        return isCustomEulaHandlingEnabled;
    }

    /**
     * The only setter on LvgConf itself, so this one option can change after build without the
     * Builder.
     */
    public void setCustomEulaHandlingEnabled(boolean customEulaHandlingEnabled) {
        isCustomEulaHandlingEnabled = customEulaHandlingEnabled;
    }

    public boolean isRenameBackButtonEnabled() {
        return isRenameBackButtonEnabled;
    }

    public boolean isTwilio2Enabled() {
        return isTwilio2Enabled;
    }

    public boolean isValidationAttachmentSizeEnabled() {
        // Returns the flag that the Builder's setValidationAttachmentSizeEnabled sets together
        // with the size limit.
        return setValidationAttachmentSizeEnabled;
    }

    /**
     * @return maximum attachment size in bytes;
     */
    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    /**
     * Every setter writes into the single LvgConf made in the constructor and returns this for
     * chaining. build hands back that same object, not a copy, so setters called after build still
     * change it, and repeated build calls share one instance.
     */
    public static class Builder {

        LvgConf lvgConf;

        public Builder() {
            lvgConf = new LvgConf();
        }

        /**
         * @param agreementScreen - agreement screen activity
         */
        public Builder setAgreementScreen(Class agreementScreen) {
            // Replaces the default LvgInfoActivity; passing null makes getAgreementScreen return
            // null.
            lvgConf.agreementScreen = agreementScreen;
            return this;
        }

        public Builder setOpenLinkActivity(Class openLinkActivity) {
            lvgConf.openLinkActivity = openLinkActivity;
            return this;
        }


        /**
         * @param apiKey - required
         */
        public Builder setApiKey(String apiKey) {
            // Stored as given: build does not check it, and initValidate treats null and empty
            // alike as an incorrect token.
            lvgConf.apiKey = apiKey;
            return this;
        }


        /**
         * @param copyright - copyright text. optional
         */
        public Builder setCopyright(String copyright) {
            lvgConf.copyright = copyright;
            return this;
        }

        /**
         * @param companyLogoResource - drawable resource of the company logo. optional
         */
        public Builder setCompanyLogoResource(int companyLogoResource) {
            // Replaces the -1 default; the getter marks the value as a drawable resource id with
            // @DrawableRes.
            lvgConf.companyLogoResource = companyLogoResource;
            return this;
        }

        /**
         * @param environment - environment, where get setting from.
         */
        public Builder setEnvironment(Environment environment) {
            // Only picks the environment; the server configuration still comes from
            // setAPIServerConf.
            lvgConf.environment = environment;
            return this;
        }

        /**
         * @param isEnabled         -  do you want to enable back button or not
         * @param backBtnReturnTarget - target class, where you want to back
         */
        public Builder setBackBtnEnabled(boolean isEnabled, Class backBtnReturnTarget) {
            // The class is stored even when isEnabled is false, but getBackBtnReturnScreen returns
            // it only while the back button is enabled.
            lvgConf.isBackBtnEnabled = isEnabled;
            lvgConf.backBtnReturnScreen = backBtnReturnTarget;
            return this;
        }

        /**
         * @param isEnabled - enable or disable VOIP communication
         */
        @Deprecated
        public Builder setVOIPEnabled(boolean isEnabled, String incomingCallClass) {
            lvgConf.isVOIPEnabled = isEnabled;
            return this;
        }

        public Builder setVOIPEnabled(boolean isEnabled) {
            lvgConf.isVOIPEnabled = isEnabled;
            return this;
        }

        /**
         * @param isShowPoweredByLvg - show or not the "powered by" label.
         */
        public Builder setShowPoweredByZalrotia(boolean isShowPoweredByLvg) {
            lvgConf.isShowPoweredByLvg = isShowPoweredByLvg;
            return this;
        }

        public Builder setShowDisclaimerScreen(boolean isShowDisclaimerScreen) {
            lvgConf.isShowDisclaimerScreen = isShowDisclaimerScreen;
            return this;
        }

        /**
         * @param appName - application name
         */
        public Builder setAppName(String appName) {
            lvgConf.appName = appName;
            return this;
        }

        /**
         * Independent of setEnvironment; the serverConf of a ServerEnvironment from
         * APIServerConfiguration has the matching type.
         */
        public Builder setAPIServerConf(ServerConf serverConf) {
            lvgConf.APIServerConf = serverConf;
            return this;
        }

        /**
         * Used for hide record mode
         */
        public Builder setForceHideRecordMode(boolean forceHideRecordMode) {
            lvgConf.forceHideRecordMode = forceHideRecordMode;
            return this;
        }

        public Builder setForceManualSwitchRecordMode(boolean forceManualSwitchRecordMode) {
            lvgConf.forceManualSwitchRecordMode = forceManualSwitchRecordMode;
            return this;
        }

        /**
         * Makes isProduction() return true regardless of the environment
         */
        public Builder setForceProductionMode(boolean forceProductionMode) {
            lvgConf.forceProductionMode = forceProductionMode;
            return this;
        }

        public Builder setEnablePitchGaugeFeature(boolean isEnablePitchGaugeFeature) {
            lvgConf.isEnablePitchGaugeFeature = isEnablePitchGaugeFeature;
            return this;
        }

        /**
         * Restrict share mode
         */
        public Builder setShareWorkMode(WorkMode workMode) {
            // Replaces the ALL default for share features.
            lvgConf.shareWorkMode = workMode;
            return this;
        }

        /**
         * Restrict speed test mode
         */
        public Builder setSpeedTestWorkMode(WorkMode workMode) {
            // Replaces the ALL default for the speed test.
            lvgConf.speedTestWorkMode = workMode;
            return this;
        }

        public Builder setAuthEnabled(boolean authEnabled) {
            lvgConf.isAuthEnabled = authEnabled;
            return this;
        }

        public Builder setAuthority(String authority) {
            // Replaces the constructor default; nothing here ties it to isAuthEnabled.
            lvgConf.authority = authority;
            return this;
        }

        public Builder setBackUpEnabled(boolean backUpEnabled, Class backUpReturnActivity) {
            // Stores the return activity and the flag together. getBackupReturnActivity returns
            // the class whatever the flag is, unlike the back-button pair.
            lvgConf.backupReturnActivity = backUpReturnActivity;
            lvgConf.isBackUpEnabled = backUpEnabled;
            return this;
        }

        /**
         * No validation here; LvgBaseStream.initValidate is what rejects a missing API key.
         */
        public LvgConf build() {
            return lvgConf;
        }

        public Builder setIncomingCallEnabled(boolean isIncomingCallEnabled, Class incomingCallClass) {
            // Stores the flag and class as given; isIncomingCallEnabled and getIncomingCallClass
            // read them separately.
            lvgConf.isIncomingCallEnabled = isIncomingCallEnabled;
            lvgConf.incomingCallClass = incomingCallClass;
            return this;
        }

        public Builder setSplashActivityClass(Class splashActivityClass) {
            lvgConf.splashActivityClass = splashActivityClass;
            return this;
        }

        /**
         * Enable/disable anti fraud feature
         *
         * @param antiFraudEnabled - enable or disable
         * @return this builder.
         */
        public Builder setAntiFraudEnabled(boolean antiFraudEnabled) {
            lvgConf.isAntiFraudEnabled = antiFraudEnabled;
            return this;
        }

        /**
         * @param hangUpButtonEnabledOnCameraScreen default false
         */
        public Builder setHangUpButtonEnabledOnCameraScreen(boolean hangUpButtonEnabledOnCameraScreen) {
            lvgConf.isHangUpButtonEnabledOnCameraScreen = hangUpButtonEnabledOnCameraScreen;
            return this;
        }

        public Builder setTipsFeatureEnabled(boolean tipsFeatureEnabled) {
            lvgConf.isTipsFeatureEnabled = tipsFeatureEnabled;
            return this;
        }

        public Builder setInspectorAvailableEnable(boolean isInspectorAvailable) {
            lvgConf.isInspectorAvailable = isInspectorAvailable;
            return this;
        }

        /**
         * Named like a getter but is a chaining setter, as are isNewSearchScreenEnabled,
         * isClosedTicketsFeatureEnabled and isRenameBackButtonEnabled on this Builder.
         */
        public Builder isFocusUiEnabled(boolean isFocusUiEnabled) {
            lvgConf.isFocusUiEnabled = isFocusUiEnabled;
            return this;
        }

        public Builder isNewSearchScreenEnabled(boolean newSearchScreenEnabled) {
            lvgConf.isNewSearchScreenEnabled = newSearchScreenEnabled;
            return this;
        }

        public Builder isClosedTicketsFeatureEnabled(boolean closedTicketsFeatureEnabled) {
            lvgConf.isClosedTicketsFeatureEnabled = closedTicketsFeatureEnabled;
            return this;
        }

        public Builder setDefaultPhoneCountryCode(String defaultPhoneCountryCode) {
            // A null or empty code here makes getDefaultPhoneCountryCode fall back to the device
            // locale.
            lvgConf.defaultPhoneCountryCode = defaultPhoneCountryCode;
            return this;
        }

        /**
         * @param customEulaHandling - default is true.
         *                           Enables or disables custom EULA handling.
         * @return builder
         */
        public Builder setCustomEulaHandling(boolean customEulaHandling) {
            // Writes the same field as LvgConf.setCustomEulaHandlingEnabled, so a later call on
            // the built object overrides this one.
            lvgConf.isCustomEulaHandlingEnabled = customEulaHandling;
            return this;
        }

        public Builder isRenameBackButtonEnabled(boolean renameBackButtonEnabled) {
            lvgConf.isRenameBackButtonEnabled = renameBackButtonEnabled;
            return this;
        }

        public Builder setTwilio2Enabled(boolean twilio2Enabled) {
            lvgConf.isTwilio2Enabled = twilio2Enabled;
            return this;
        }

        public Builder setValidationAttachmentSizeEnabled(long maxAttachmentSizeInBytes, boolean setValidationAttachmentSizeEnabled) {
            // Sets the limit and the flag together; for example, 10 * 1024 * 1024 with true makes
            // getMaxAttachmentSizeInBytes report 10,485,760.
            lvgConf.maxAttachmentSizeInBytes = maxAttachmentSizeInBytes;
            lvgConf.setValidationAttachmentSizeEnabled = setValidationAttachmentSizeEnabled;
            return this;
        }
    }

    /**
     * Environments covered by the switch in APIServerConfiguration; PRODUCTION and LIVELOGIK also
     * count as production in isProduction.
     */
    public enum Environment {
        PRODUCTION, STAGING, BETA, HELLOLIVE, LIVELOGIK
    }

    /**
     * Immutable server address, optional port and API version; the private constructor leaves
     * build as the only way to make one.
     */
    public static class ServerConf {
        public final String server;
        /**
         * Boxed so it can be null, which is what every configuration in APIServerConfiguration
         * passes.
         */
        public final Integer port;
        public final APIVersion apiVersion;

        private ServerConf(String server, Integer port, APIVersion apiVersion) {
            this.server = server;
            this.port = port;
            this.apiVersion = apiVersion;
        }

        /**
         * Plain factory with no checks: a null server or version is stored as it is.
         */
        public static ServerConf build(String server, Integer port, APIVersion apiVersion) {
            return new ServerConf(server, port, apiVersion);
        }
    }

    /**
     * Modes for the share and speed-test features; both default to ALL.
     */
    public enum WorkMode {
        OFFLINE, ONLINE, ALL, DISABLE
    }

    /**
     * Each version carries the media-type string returned by getAPIValue; V1 and V2 differ only in
     * the version suffix.
     */
    public enum APIVersion {
        API_V1("application/vnd.sdk-vendor-v1+json"), API_V2("application/vnd.sdk-vendor-v2+json");

        private String apiVersion;

        public String getAPIValue() {
            return apiVersion;
        }

        APIVersion(String apiVersion) {
            this.apiVersion = apiVersion;
        }
    }
}
