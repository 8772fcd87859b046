/*
 * Runs email-and-password sign-in through a fixed chain of server requests, with each sticky net
 * event triggering the next one. The online path looks up the enterprise endpoint (32) and may
 * wipe local data. It then checks API versions (2), logs in (3), loads settings (4), optionally
 * loads report settings (28) and loads the user profile (1) before opening the main screen. When
 * there is no connection, credentials are checked locally and the main screen opens without any
 * requests. The email and password fields set by signInAction are shared across this chain,
 * because apiVersionsResult and updateUser read them later. The last entered email is kept in the
 * app settings and shown again on the next launch.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.deeplink.LvgBaseLinkActivity;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.helpers.Sdk3GlobalErrorObserver;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.utils.LvgViewUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import restmodule.models.AuthService;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.ValidApi;
import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.net.Rest;
import restmodule.net.RestManager;

public class LvgBaseAuthActivity extends LvgAbstractActivity {
    private static final String TAG = "LvgBaseAuthActivity";

    private AppSettingPrefs prefs;
    /**
     * Set by signInAction and read later by apiVersionsResult when it sends the login request.
     */
    private String email;
    /**
     * Kept after signInAction, because both loginRequest and updateUser read it once the earlier
     * responses arrive.
     */
    private String password;

    // form
    private Button mSubmit;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private TextView mForgotPassword;

    private View rlPrivatePolicy;
    private View rlTermsAndConditions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk2_auth_screen);
        prefs = CommonSingleton.getInstance().getAppSetting();

        // The order matters because initListeners and init both use the views that initViews
        // finds.
        initViews();
        initListeners();
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String enteredEmail = mEmailInput.getText().toString();
        // Only a non-empty value is stored, so clearing the field does not wipe the previously
        // saved email.
        if (!TextUtils.isEmpty(enteredEmail)) {
            prefs.setEnteredEmail(enteredEmail);
        }
    }

    @Override
    protected void initViews() {
        mSubmit = (Button) findViewById(R.id.send);
        mEmailInput = (EditText) findViewById(R.id.email_input);
        mPasswordInput = (EditText) findViewById(R.id.password_input);
        mForgotPassword = (TextView) findViewById(R.id.back_to_sign_in);
        rlPrivatePolicy = findViewById(R.id.privacy_policy);
        rlTermsAndConditions = findViewById(R.id.terms_and);
    }

    @Override
    protected void init() {
        // Called before the email is restored, so the password field is cleared and the
        // forgot-password link is wired on every create.
        initIsNotAuth();

        String enteredEmail = prefs.getEnteredEmail();
        mEmailInput.setText(enteredEmail);
        LvgViewUtils.cursorToEnd(mEmailInput);

        mPasswordInput.setOnEditorActionListener(new EditorActionListener());

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, new TextView[]{mEmailInput, mPasswordInput});
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_demi, new TextView[]{mForgotPassword, mSubmit});
    }

    @Override
    protected void initListeners() {
        // The constructor takes the title first and the link value second.
        rlPrivatePolicy.setOnClickListener(new ClickToLinkListener(getString(R.string.sdk_privacy_policy), "ZALROTIA_PRIVACY"));
        rlTermsAndConditions.setOnClickListener(new ClickToLinkListener(getString(R.string.sdk_terms_and_conditions), "ZALROTIA_TERMS"));
        mSubmit.setOnClickListener(new SubmitClickListener());
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // The cases form one chain, 32 → 2 → 3 → 4 → (28) → 1, and each handler sends the next
        // request. Other ids are ignored.
        switch (event.getMetaData().getRequestId()) {
            case 3: {
                loginResult((Session) event.getPayload());
                break;
            }

            case 4: {
                settingsResult((LvgSettings) event.getPayload());
                break;
            }

            case 28: {
                reportSettingsResult();
                break;
            }

            case 1: {
                userProfileResult((UserProfile) event.getPayload());
                break;
            }

            case 2: {
                apiVersionsResult((List<ValidApi>) event.getPayload());
                break;
            }

            case 32: {
                final AuthService data = (AuthService) event.getPayload();
                if (data.isNeedResetData()) {
                    String label;
                    try {
                        // Any exception while reading the ticket label falls back to "account" in
                        // the warning text.
                        label = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
                    } catch (Exception e) {
                        e.printStackTrace();
                        label = "account";
                    }
                    LvgDialogs.showErrorAlert(this,
                            "warningClearDialog",
                            "Warning",
                            String.format(Locale.getDefault(), getString(R.string.switching_claims_warning), label),
                            R.string.new_endpoint_continue,
                            R.string.cancel,
                            new LvgDialogs.OnOkAndCancel() {
                                @Override
                                public void ok() {
                                    if (DBConfiguration.clearData(getApplicationContext())) {
                                        // The local reset goes beyond clearing the database. It
                                        // also clears upload statistics, notifications, session
                                        // prefs, AWS and camera settings, and the FCM, gallery and
                                        // attachment registrations, all before the endpoint
                                        // changes.
                                        UploadStatistic.getInstance().forceClean();
                                        LvgUploadJobService.startImmediately(TAG);
                                        Notification.cancelAll();
                                        SessionPrefs.clear(); // clear all pref then use updateEndPoint
                                        LvgApplication.clearAwsSettings();
                                        LvgApplication.clearCameraSettings();
                                        FCM.unregister();
                                        GalleryPresenter.unregister();
                                        AttachmentHelper.unregister();
                                        Rest.updateEndPoint(data.getEnv().getWorkUrl(), data.getEnv().getRootUrl());
                                        // The REST service is reset after updateEndPoint, so the
                                        // reset happens once the new URLs are already set.
                                        RestManager.resetRestService();
                                        // After the reset, the chain resumes at the API version
                                        // check, just as it does when no reset is needed.
                                        getNet().getApiVersions(new NetMetaData(2, hashCode));
                                    } else {
                                        dismissSpinnerDialog();
                                        LvgDialogs.showErrorAlert(
                                                LvgBaseAuthActivity.this,
                                                "errorClearDialog",
                                                "",
                                                getString(R.string.error_clear_data),
                                                null);
                                    }
                                }

                                @Override
                                public void cancel() {
                                    // Cancelling only hides the spinner, so the user stays on this
                                    // screen and no data is cleared.
                                    dismissSpinnerDialog();
                                }
                            });
                } else {
                    getNet().getApiVersions(new NetMetaData(2, hashCode));
                }
                break;
            }
        }
    }

    private void reportSettingsResult() {
        // Also called directly from settingsResult when report settings are skipped. Without a
        // saved session the chain stops and only the spinner is dismissed.
        Session session = SessionPrefs.getSession();
        if (session != null) {
            getNet().getUserProfile(getApplicationContext(), new NetMetaData(1, hashCode), session);
        } else {
            dismissSpinnerDialog();
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert ev) {
        dismissSpinnerDialog();
    }

    @Override
    public void processErrorAfterMessage(EventAlert ev) {
        // A 401 clears the password and focuses it for another try, without the parent's default
        // handling. Other errors go to the parent.
        if (ev.errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            mPasswordInput.setText("");
            mPasswordInput.requestFocus();
            return;
        }

        super.processErrorAfterMessage(ev);
    }

    private void settingsResult(LvgSettings settingsResponse) {
        // The settings are stored even when null, and the null check below then skips the
        // report-settings request.
        CommonSingleton.getInstance().setServerSetting(settingsResponse);
        Session session = SessionPrefs.getSession();
        if (session != null) {
            // An audit entry for the sign-in is recorded only when a session was saved by
            // loginResult.
            Audit.add(JSONAudit.create()
                    .eventStatus("success")
                    .eventType("sign_in")
                    .level("tenant")
                    .objectType("user")
                    .objectId(String.valueOf(session.getId())));
        }

        // When ticket reports are enabled, the chain waits for request 28, and its handler calls
        // reportSettingsResult. Otherwise it continues right away.
        if (settingsResponse != null && settingsResponse.isTicketReportEnabled()) {
            getNet().getReportSettings(new NetMetaData(28, hashCode));
        } else {
            reportSettingsResult();
        }
    }

    private void userProfileResult(UserProfile userProfile) {
        // The profile is attached to the current logged-in user before the main screen starts.
        Users.getCurrentUserLogin().setUserProfile(userProfile);

        Intent intent = LvgMainActivity.getIntentNewTask(LvgBaseAuthActivity.this);
        intent.putExtra("isRegistrationComplete", userProfile.getIsMobileRegistrationComplete());
        // The main screen opens only if checkLink returns false and the terms are accepted. This
        // screen finishes in every case, including when no screen is started.
        if (!LvgBaseLinkActivity.checkLink(getApplicationContext())) {
            if (TermsHelper.isZalrotiaTermsAccepted()) {
                startActivity(intent);
            }
        }

        finish();
    }

    private void apiVersionsResult(List<ValidApi> apiList) {
        // An empty list counts as acceptable and goes on to login. Only a non-empty list that
        // fails isValidApiVersion stops the chain with the versions dialog.
        if (!apiList.isEmpty() && !CommonUtils.isValidApiVersion(apiList)) {
            Sdk3GlobalErrorObserver.showVersionsAlertDialog(LvgBaseAuthActivity.this);
            dismissSpinnerDialog();
        } else {
            loginRequest(email, password);
        }
    }

    public void loginRequest(String userName, String password) {
        // Uses the email and password captured by signInAction. Its response comes back as request
        // 3 and goes to loginResult.
        getNet().login(new NetMetaData(3, hashCode), userName, password);
    }

    public void loginResult(Session session) {
        updateUser(session);

        // With no session, settings are requested with null type and id. With a session, they are
        // requested as "user" with the session id.
        if (session == null) {
            getNet().getSettings(new NetMetaData(4, hashCode), null, null);
        } else {
            getNet().getSettings(new NetMetaData(4, hashCode), "user", session.getId());
        }
    }

    protected void updateUser(Session session) {
        // The password is passed with the session here, and offlineLogin later checks credentials
        // through Users.checkUser.
        Users.updateUserBySession(session, password);
        SessionPrefs.saveSession(session);

        CommonSingleton.getInstance().setDemonstration(null);
        // Demonstration mode is cleared and the FCM token registration runs for the signed-in
        // user.
        FCM.registerFirebaseDatabaseByToken(getApplicationContext(), null);
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            signInAction();
        }
    }

    private class ForgotClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            LvgResetPasswordActivity.run(LvgBaseAuthActivity.this);
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            KeyboardUtils.hideKeyboard(v);
            signInAction();
            // Returning false leaves the editor action unconsumed after the keyboard is hidden and
            // sign-in starts.
            return false;
        }
    }

    private void initIsNotAuth() {
        mSubmit.setText(getString(R.string.sign_in_caps));
        mPasswordInput.setText("");
        mForgotPassword.setOnClickListener(new ForgotClickListener());
        mSubmit.setVisibility(View.VISIBLE);
        mForgotPassword.setVisibility(View.VISIBLE);
    }

    private void showAlert(String message) {
        LvgDialogs.showErrorAlert(LvgBaseAuthActivity.this, TAG, "", message, null);
    }

    /**
     * The checks run in this order: empty email, then email format, then empty password. The first
     * one that fails shows its alert and stops without any request.
     */
    private void signInAction() {
        email = mEmailInput.getText().toString();
        password = mPasswordInput.getText().toString();

        if (email.isEmpty()) {
            showAlert(getString(R.string.error_please_input_email));
            return;
        }

        // The email is saved after the empty check but before the format check, so even an invalid
        // value is kept for the next launch.
        prefs.setEnteredEmail(email);

        if (!CommonUtils.isCheckValidEmail(email)) {
            showAlert(getString(R.string.error_please_input_valid_email));
            return;
        }

        if (password.isEmpty()) {
            showAlert(getString(R.string.error_please_input_password));
            return;
        }

        // With a connection the server chain starts at request 32. Without one, credentials are
        // checked against locally stored users instead.
        if (CommonUtils.isHasInternetConnection()) {
            showSpinnerDialog();
            getNet().getEnterpriseEndPoint(new NetMetaData(32, hashCode), email);
        } else {
            offlineLogin();
        }
    }

    private void offlineLogin() {
        // A null result from the local check means the credentials do not match, and the
        // no-network alert is shown.
        Session session = Users.checkUser(email, password);
        if (session != null) {
            SessionPrefs.saveSession(session);
            LvgApplication.clearCameraSettings();
            // When stored upload files belong to different accounts, the main screen opens only
            // from the alert's callback.
            if (UploadFiles.isHasUploadFilesForDifferentAccounts()) {
                LvgDialogs.showSyncedFilesAlert(this,
                        TAG,
                        () -> goToMainActivity());
            } else {
                goToMainActivity();
            }
        } else {
            LvgDialogs.showErrorAlert(
                    this,
                    "NetworkErrorAlert",
                    null,
                    getString(R.string.error_no_network),
                    null);
        }
    }

    private void goToMainActivity() {
        startActivity(LvgMainActivity.getIntentNewTask(LvgBaseAuthActivity.this));
    }

    private class ClickToLinkListener implements View.OnClickListener {
        private String url;
        private String title;

        ClickToLinkListener(String title, String url) {
            this.url = url;
            this.title = title;
        }

        @Override
        public void onClick(View view) {
            // A null or empty link value skips the click and starts nothing.
            if (url != null && !url.isEmpty()) {
                Intent intent = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(title, url);
                startActivity(intent);
            }
        }
    }
}
