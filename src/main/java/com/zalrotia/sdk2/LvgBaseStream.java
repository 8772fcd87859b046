/*
 * Entry points of the SDK's self-service flow. init stores the configuration in a static field and
 * sets up shared singletons, REST, VoIP and the database; it must precede run, which otherwise
 * throws. run records the app's package and version, then routes to one of several screens: the
 * backup screen, the terms disclaimer, the auth screen, the main claims list, or, for a deep link,
 * a claim's details. Most paths finish the launching activity. A deep link may carry credentials
 * that replace the stored session, after confirmation when they belong to a different user.
 */
package com.zalrotia.sdk2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgMainActivity;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

import restmodule.deeplink.ActionViewObject;
import restmodule.deeplink.AssignmentAcceptObject;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.NoteViewObject;
import restmodule.models.Session;
import restmodule.net.Rest;

/**
 * Base implementation of stream.
 */
public abstract class LvgBaseStream {

    // TODO Change to Resourse id
    public static final String CONFIGURATION_NOT_SET_EXCEPTION = "Configuration value is null, call init() before call run()";
    public static final String INCORRECT_API_TOKEN_EXCEPTION = "Incorrect api token. Perhaps value is null or empty.";
    public static final String INCORRECT_FIREBASE_CONFIGURATION = "Firebase configuration is not correct. Set correct value to projectId, applicationId and apiKey in LvgConf";
    public static final String ANDROID_OS_VERSION_EXCEPTION = "Our app is optimized for devices running Android 4.1 or higher. Experience will vary for devices with prior versions.";

    /**
     * Set by init and read by run and runStreamScreen; it is null until init has been called.
     */
    protected static LvgConf sLvgConf;

    /**
     * Start self service stream
     *
     * @param appCompatActivity - activity form data transfer from this context
     * @throws LvgConfException - if configuration value by {@link #init(LvgConf)}  not set
     */
    public static void run(AppCompatActivity appCompatActivity) throws LvgConfException {
        // Same as the two-argument form with no deep link, so the normal routing is taken.
        run(appCompatActivity, null);
    }

    /**
     * Start self service stream
     *
     * @param appCompatActivity - activity form data transfer from this context
     * @throws LvgConfException - if configuration value by {@link #init(LvgConf)}  not set
     */
    public static void run(AppCompatActivity appCompatActivity, BaseDeepLink baseDeepLink) throws LvgConfException {

        if (sLvgConf == null) {
            throw new LvgConfException(CONFIGURATION_NOT_SET_EXCEPTION);
        }

        // A failed package lookup is only printed, and the package name and version in
        // CommonSingleton are then left as they were.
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

        // Devices below API level 21 are rejected with an exception, after the package info has
        // already been stored.
        if (CommonUtils.getAndroidAPILevel() < 21) {
            throw new LvgConfException(ANDROID_OS_VERSION_EXCEPTION);
        }

        // A backup that is in progress or has failed takes priority over both normal and deep-link
        // routing.
        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()
                || CommonSingleton.getInstance().getAppSetting().isBackupFailed()) {
            LvgBackupActivity.start(appCompatActivity, false);
        } else {
            if (baseDeepLink == null) {
                // Without terms accepted, the disclaimer opens and continues to the auth activity.
                // With terms accepted, an existing session registers the FCM token and opens the
                // claims list; otherwise the auth screen opens.
                if (TermsHelper.isZalrotiaTermsAccepted()) {
                    if (SessionPrefs.isSession()) {

                        FCM.registerFirebaseDatabaseByToken(appCompatActivity.getApplicationContext(), null);
                        runSelectClaimsScreen(appCompatActivity);
                    } else {
                        runAuthScreen(appCompatActivity);
                    }
                } else {
                    LvgDisclaimerActivity.startActivityNoHistory(appCompatActivity, StartAuthActivity.getAuthActivityClass());
                }

            } else {
                LvgBaseStream.deepLinkFlow(baseDeepLink, appCompatActivity);
            }
        }
    }

    /**
     * Reads the ticket id from the deep link's payload for its action type. It then decides
     * whether the link's credentials should replace the current login before the claim is opened.
     */
    private static void deepLinkFlow(final BaseDeepLink baseDeepLink, final AppCompatActivity appCompatActivity) {
        // -1 marks an unrecognised action. For example, "ticket_view" reads the id from an
        // ActionViewObject, while any other string leaves -1 and throws below. A null action
        // string throws a NullPointerException at the switch.
        int action = -1;
        switch (baseDeepLink.action) {
            case "assignment_accept":
                AssignmentAcceptObject assignmentAccept = baseDeepLink.createObject(AssignmentAcceptObject.class);
                action = assignmentAccept.id;
                break;
            case "ticket_view":
                ActionViewObject template1 = baseDeepLink.createObject(ActionViewObject.class);
                action = template1.id;
                break;
            case "note_view":
                NoteViewObject noteViewObject = baseDeepLink.createObject(NoteViewObject.class);
                action = noteViewObject.getTicketID();
                break;

        }
        if (action == -1) {
            throw new RuntimeException("Not found action from deeplink");
        }
        boolean isChangeSession = true;

        // The current session is kept when the link has no auth key, nobody is logged in, the
        // current user has no email, or that email equals the link's auth key. Only a different,
        // non-empty email opens the change-session dialog.
        if (TextUtils.isEmpty(baseDeepLink.authKey) || Users.getCurrentUserLogin() == null || TextUtils.isEmpty(Users.getCurrentUserLogin().getEmail()) || Users.getCurrentUserLogin().getEmail().equals(baseDeepLink.authKey)) {
            isChangeSession = false;
        }

        if (isChangeSession) {
            final int finalAction = action;
            // OK replaces the stored session with the link's credentials and opens the claim.
            // Cancel keeps the current session and opens the main screen as a new task, or the
            // auth screen if no session exists.
            LvgDialogs.changeSessionDialog(appCompatActivity,
                    new LvgDialogs.OnOkAndCancel() {
                        @Override
                        public void ok() {
                            LvgBaseStream.saveNewSession(baseDeepLink.authKey, baseDeepLink.authToken, baseDeepLink.authUserId);
                            LvgBaseStream.runClaimDetailsActivity(baseDeepLink, finalAction, appCompatActivity);
                        }

                        @Override
                        public void cancel() {
                            if (SessionPrefs.isSession()) {
                                appCompatActivity.startActivity(LvgMainActivity.getIntentNewTask(appCompatActivity));
                                appCompatActivity.finish();
                            } else {
                                LvgBaseStream.runAuthScreen(appCompatActivity);
                            }
                        }
                    }, Users.getCurrentUserLogin().getEmail(), baseDeepLink.authKey);
        } else {
            LvgBaseStream.runClaimDetailsActivity(baseDeepLink, action, appCompatActivity);
        }
    }

    /**
     * Opens the claim for the given ticket id when a session is valid, or when one can be created
     * from the link's key, token and user id because all three are non-empty. Otherwise it falls
     * back to the auth screen.
     */
    private static void runClaimDetailsActivity(BaseDeepLink baseDeepLink, int action, AppCompatActivity appCompatActivity) {
        boolean isSession = Session.sessionValidation();
        String authKey = baseDeepLink.authKey;
        String authToken = baseDeepLink.authToken;
        String authUserId = baseDeepLink.authUserId;
        if (!isSession && !TextUtils.isEmpty(authKey) && !TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(authUserId)) {
            LvgBaseStream.saveNewSession(baseDeepLink.authKey, baseDeepLink.authToken, baseDeepLink.authUserId);
            isSession = true;
        }
        if (isSession) {
            // Stored as the current ticket before either screen starts. If terms are still
            // pending, the disclaimer opens first and continues to the claim details activity.
            Claims.setSelectCurrentTicketId(action);
            if (!TermsHelper.isZalrotiaTermsAccepted()) {
                LvgDisclaimerActivity.startActivity(appCompatActivity, StartClaimDetailActivity.getClaimDetailActivityClass());
            } else {
                StartClaimDetailActivity.starter(appCompatActivity, action, baseDeepLink);
            }
            // Finishes the launching activity whichever of the two screens was started.
            appCompatActivity.finish();
        } else {
            LvgBaseStream.runAuthScreen(appCompatActivity);
        }
    }

    /**
     * Starts authentication and finishes the calling activity, removing it from the back stack.
     */
    protected static void runAuthScreen(AppCompatActivity appCompatActivity) {
        StartAuthActivity.run(appCompatActivity);
        appCompatActivity.finish();
    }

    protected static void runSelectClaimsScreen(AppCompatActivity appCompatActivity) {
        Intent intent = LvgMainActivity.getIntent(appCompatActivity);
        appCompatActivity.startActivity(intent);
        appCompatActivity.finish();
    }

    /**
     * Opens the stream activity and keeps the caller on the back stack only when the configured
     * back button is enabled. It reads sLvgConf directly, so init must have run first.
     */
    public static void runStreamScreen(AppCompatActivity appCompatActivity) {
        Intent streamActivityPROIntent = new Intent(appCompatActivity, LvgStreamActivityPRO.class);
        appCompatActivity.startActivity(streamActivityPROIntent);

        if (!sLvgConf.isBackBtnEnabled()) {
            appCompatActivity.finish();
        }
    }

    /**
     * Init self service library.
     * Must be called before {@link #run(AppCompatActivity)}
     *
     * @param lvgConf - configuration
     * @throws LvgConfException if the api key of the configuration is null or empty
     */
    public static void init(LvgConf lvgConf) throws LvgConfException {
        // Sets application type 2; App sets its own type again after this returns.
        ApplicationType.setApplicationType(2);
        // The configuration is stored and the singletons, REST and VoIP are set up before the API
        // key is checked. An empty or null key therefore throws after these steps have run,
        // leaving the database uninitialised.
        sLvgConf = lvgConf;
        CommonSingleton.getInstance().init();
        CommonSingleton.getInstance().setLvgConf(sLvgConf);
        CommonSingleton.getInstance().setProduction(sLvgConf.isProduction());
        Rest.init();
        VoipController.init(LvgStreamActivityPRO.class, false);

        String apiKey = sLvgConf.getApiKey();
        if (apiKey == null || apiKey.isEmpty()) {
            throw new LvgConfException(INCORRECT_API_TOKEN_EXCEPTION);
        }
        // Only a non-empty API key reaches this point, and it is saved to app settings before the
        // database is initialised.
        CommonSingleton.getInstance().getAppSetting().setApiToken(apiKey);
        DBConfiguration.init();
    }

    /**
     * Release resource and DB instances
     */
    public static void dispose() {
        ActiveAndroid.dispose();
    }

    /**
     * Builds a session from the link's email, token and numeric user id. It removes the user of
     * any previously stored session, saves the new session and updates the user record from it.
     */
    private static void saveNewSession(String email, String authToken, String authUserId) {
        Session session = new Session();

        session.setEmail(email);
        session.setToken(authToken);
        session.setId(CommonUtils.parseInt(authUserId, 0));
        Session session2 = SessionPrefs.getSession();
        if (session2 != null) {
            Users.removeUser(session2);
        }
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);
    }

}
