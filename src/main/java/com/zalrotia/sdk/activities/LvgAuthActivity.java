/*
 * Runs the sign-in screen, which has two modes chosen from whether a session is saved. When a
 * session exists, it shows the stored email in locked fields and offers Continue or Sign Out;
 * otherwise it takes an email and password. Signing in first validates the input. When online, it
 * shows a spinner, checks Google Play Services, waits for a Firebase token, logs in over REST,
 * stores the session and the credentials locally, fetches user settings and opens claim selection
 * if the terms are accepted. When offline, it matches the input against locally stored users and
 * the settings cached earlier.
 */
package com.zalrotia.sdk.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartChangePassword;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgResetPasswordActivity;

import java.util.Objects;

import restmodule.models.ChangePasswordResponse;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The submit button's behaviour depends on mCurrentAuthMode, so every mode switch must go through
 * initIsAuth or initIsNotAuth, which set the mode together with the matching widget state.
 */
@Deprecated
public class LvgAuthActivity extends LvgBaseActivity {

    private Button mSignOutBtn;
    private Button mContinueBtn;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private Button mSubmit;
    /**
     * Set only by initIsAuth and initIsNotAuth, and read by SubmitClickListener to choose between
     * signing out and signing in.
     */
    private AuthMode mCurrentAuthMode;
    private TextView mForgotPassword;
    private TextView mLvgCorp;
    private TextView tvTermsAndConditions;
    private TextView tvPrivatePolicy;
    private RelativeLayout rlPrivatePolicy;
    private RelativeLayout rlTermsAndConditions;
    /**
     * Holds the last validation alert so that showAlert can dismiss a still-visible one before
     * building the next, keeping at most one on screen.
     */
    private AlertDialog mCommonAlert;
    private TextView tvDebugFeatures;

    /**
     * Taken from the shared singleton in onCreate before init runs, because initIsNotAuth reads
     * the remembered email from it.
     */
    private AppSettingPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this and
        // the fullscreen flags must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_auth_screen);

        prefs = CommonSingleton.getInstance().getAppSetting();

        // The order matters: initViews fills the view fields, initListeners attaches handlers to
        // them, and init then reads both the views and prefs.
        initViews();
        initListeners();
        init();

    }

    @Override
    protected void initViews() {
        mSubmit = (Button) findViewById(R.id.send);
        mSignOutBtn = (Button) findViewById(R.id.sign_out_btn);
        mContinueBtn = (Button) findViewById(R.id.continue_btn);
        mEmailInput = (EditText) findViewById(R.id.title);
        mPasswordInput = (EditText) findViewById(R.id.email_input);
        mForgotPassword = (TextView) findViewById(R.id.sign_in_txt);
        mLvgCorp = (TextView) findViewById(R.id.zalrotia_corp);
        rlPrivatePolicy = (RelativeLayout) findViewById(R.id.rlPrivacyPolicy);
        rlTermsAndConditions = (RelativeLayout) findViewById(R.id.rlTermsAndConditions);
        tvPrivatePolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvTermsAndConditions = (TextView) findViewById(R.id.tvTermsAndConditions);
        tvDebugFeatures = (TextView) findViewById(R.id.tvDebugFeatures);
    }

    @Override
    protected void init() {
        // A saved session puts the screen into signed-in mode with the stored email; without one
        // the editable sign-in form is shown.
        if (SessionPrefs.isSession()) {
            initIsAuth(SessionPrefs.getSession().getEmail());
        } else {
            initIsNotAuth();
        }

        // Each call loads a new Typeface from the asset path named in the string resources; a
        // missing asset makes createFromAsset throw.
        Typeface mTypeFaceDemiBold = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_demi));
        Typeface mTypeFaceRegular = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_regular));
        Typeface mTypeFaceMedium = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));

        mEmailInput.setTypeface(mTypeFaceRegular);
        mPasswordInput.setTypeface(mTypeFaceRegular);
        // Pressing the keyboard action on the password field signs in without tapping the button;
        // see EditorActionListener.
        mPasswordInput.setOnEditorActionListener(new EditorActionListener());

        mForgotPassword.setTypeface(mTypeFaceDemiBold);
        tvPrivatePolicy.setTypeface(mTypeFaceDemiBold);
        tvTermsAndConditions.setTypeface(mTypeFaceDemiBold);
        mSubmit.setTypeface(mTypeFaceDemiBold);
        mLvgCorp.setTypeface(mTypeFaceMedium);

        // Outside debug mode the debug link keeps whatever visibility the layout gives it and has
        // no click handler.
        if (CommonUtils.isDebugMode()) {
            tvDebugFeatures.setVisibility(View.VISIBLE);
            tvDebugFeatures.setOnClickListener(v -> LvgDebugActivity.starter(LvgAuthActivity.this));
        }
    }

    @Override
    protected void initListeners() {
        // Each key is passed on to LvgTermsActivity with its title; ClickToLinkListener ignores
        // clicks only when the key is null or empty.
        rlPrivatePolicy.setOnClickListener(new ClickToLinkListener(getString(R.string.sdk_privacy_policy),"ZALROTIA_PRIVACY"));
        rlTermsAndConditions.setOnClickListener(new ClickToLinkListener(getString(R.string.sdk_terms_and_conditions),"ZALROTIA_TERMS"));
        mSubmit.setOnClickListener(new SubmitClickListener());
        mSignOutBtn.setOnClickListener(new SignOutClickListener());
        mContinueBtn.setOnClickListener(new ContinueClickListener());
    }

    /**
     * Finishing after starting claim selection removes this screen, so Back from the next screen
     * does not return here.
     */
    private void selectRecordMode() {
        startActivity(StartSelectClaimActivity.getIntent(this));
        finish();
    }

    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP brings an existing
     * instance forward by closing the activities above it.
     */
    public static Intent getIntent(final Context context) {
        final Intent intent = new Intent(context, LvgAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The real password is never shown; a fixed eight-asterisk placeholder fills the disabled
     * field. Sign Out is re-enabled here in case it was disabled earlier.
     */
    private void initIsAuth(String name) {
        mCurrentAuthMode = AuthMode.IS_AUTH;
        mEmailInput.setText(name);
        mPasswordInput.setText("********");
        mEmailInput.setEnabled(false);
        mPasswordInput.setEnabled(false);
        mSubmit.setVisibility(View.GONE);
        mContinueBtn.setVisibility(View.VISIBLE);
        mSignOutBtn.setVisibility(View.VISIBLE);
        mSignOutBtn.setEnabled(true);
        mForgotPassword.setVisibility(View.GONE);
    }

    /**
     * Also used after sign-out. The forgot-password handler is attached here rather than in
     * initListeners, so it is set each time this mode is entered. When an email was remembered
     * from an earlier attempt, it is prefilled and focus moves to the password field; otherwise
     * the email field gets focus.
     */
    private void initIsNotAuth() {
        mCurrentAuthMode = AuthMode.IS_NOT_AUTH;
        mSubmit.setText(getString(R.string.sign_in_caps));
        mPasswordInput.setText("");
        mForgotPassword.setOnClickListener(new ForgotClickListener());
        mEmailInput.setEnabled(true);
        mPasswordInput.setEnabled(true);
        if (!TextUtils.isEmpty(prefs.getEnteredEmail())) {
            mEmailInput.setText(prefs.getEnteredEmail());
            mPasswordInput.requestFocus();
        } else {
            mEmailInput.requestFocus();
        }
        mSubmit.setVisibility(View.VISIBLE);
        mContinueBtn.setVisibility(View.GONE);
        mSignOutBtn.setVisibility(View.GONE);
        mForgotPassword.setVisibility(View.VISIBLE);
    }

    /**
     * The alert cannot be cancelled by Back or an outside touch; only its OK button closes it.
     */
    private void showAlert(String message) {
        if (mCommonAlert != null && mCommonAlert.isShowing()) {
            mCommonAlert.dismiss();
            mCommonAlert = null;
        }

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setCancelable(false);
        mAlertBuilder.setMessage(message);
        mAlertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        mCommonAlert = mAlertBuilder.create();
        mCommonAlert.setCanceledOnTouchOutside(false);
        mCommonAlert.show();
    }

    /**
     * The checks run in order and stop at the first failure: empty email, then email format, then
     * empty password. Neither value is trimmed, so a password of three spaces passes the empty
     * check.
     */
    private void signInAction() {
        String email = mEmailInput.getText().toString();
        String password = mPasswordInput.getText().toString();

        if (email.isEmpty()) {
            showAlert(getString(R.string.error_please_input_email));
            return;
        }

        if (!CommonUtils.isCheckValidEmail(email)) {
            showAlert(getString(R.string.error_please_input_valid_email));
            return;
        }

        if (password.isEmpty()) {
            showAlert(getString(R.string.error_please_input_password));
            return;
        }

        // Only the online branch contacts the server and shows the spinner; the offline branch
        // finishes synchronously.
        if (CommonUtils.isHasInternetConnection()) {
            runAuthRequest(email, password);
        } else {
            // Offline: sign in against locally stored credentials
            Session findSession = Users.checkUser(email, password);

            // A match applies the settings cached under the same "user" key and id that
            // getSettings writes, saves the session, clears any demonstration and opens claim
            // selection.
            if (findSession != null) {
                LvgSettings settings = Settings.findSettings("user", findSession.getId());
                if (settings != null) {
                    CommonSingleton.getInstance().setServerSetting(settings);
                }
                SessionPrefs.saveSession(findSession);
                CommonSingleton.getInstance().setDemonstration(null);
                selectRecordMode();
            } else {
                // No stored user matched these credentials, so the alert says that sign-in is
                // needed before offline use.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(false);
                alert.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
                alert.setTitle(getString(R.string.header_no_internet_connection));
                alert.setMessage(getString(R.string.need_sign_in_to_use_offline));
                AlertDialog alter = alert.create();
                alter.setCanceledOnTouchOutside(false);
                alter.show();
            }
        }
    }

    /**
     * A field not attached to a window has a null token, so each field is checked before the
     * keyboard is hidden through it.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mEmailInput.getWindowToken() != null) {
            Objects.requireNonNull(mgr).hideSoftInputFromWindow(mEmailInput.getWindowToken(), 0);
        }
        if (mPasswordInput.getWindowToken() != null) {
            Objects.requireNonNull(mgr).hideSoftInputFromWindow(mPasswordInput.getWindowToken(), 0);
        }
    }

    private void showVersionsAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
        alertDialogBuilder.setMessage(getApplicationContext().getString(R.string.error_update_app));
        alertDialogBuilder.setPositiveButton(getApplicationContext().getString(R.string.update), (dialog, which) -> {
            dialog.dismiss();

            String link = getString(R.string.link_on_google_play_base);

            if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
                link = getString(R.string.link_on_google_play_pro);
            }

            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            getApplicationContext().startActivity(i);
        });
        alertDialogBuilder.setNegativeButton(getApplicationContext().getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            ((AppCompatActivity) getApplicationContext()).finish();
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The spinner shown here stays up through the whole chain; it is dismissed on each error
     * branch or when the terms are not accepted, and otherwise stays until claim selection opens.
     */
    public void runAuthRequest(final String email, final String password) {
        showSpinnerDialog();
        login(email, password);
    }

    private void login(final String email, final String password) {
        // Without Play Services no token can be requested, so the error is recorded and a
        // dedicated alert is shown instead of starting the login.
        if (!FCM.isPlayServicesAvailable()) {
            dismissSpinnerDialog();
            ErrorHandler.getInstance().setError(new Exception("VoIP - Google Play Services are not installed"), "VoIP - Google Play Services are not installed");
            LvgDialogs.showNoGooglePlayServicesAlert(this);
            return;
        }

        // The REST login starts only after a token arrives; on either error branch the spinner
        // shown by runAuthRequest is dismissed here.
        FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
            @Override
            public void onSuccess(String token) {
                getLogin(email, password);
            }

            @Override
            public void onError(Throwable throwable) {
                // The listener may run off the main thread, so the dialog is dismissed through
                // runOnUiThread. The token value itself is not used; its success only gates the
                // login call.
                runOnUiThread(() -> dismissSpinnerDialog());
                // A missing connection raises the generic connection event; any other token
                // failure is recorded with the error handler and shown as a registration message.
                if (throwable instanceof FCM.FCMNoInternetException) {
                    EventAlert.connectionError();
                } else {
                    ErrorHandler.getInstance().setError(new Exception(throwable), "VoIP - GCM registration error");
                    EventAlert.message(getString(R.string.voip_gcm_registration_error));
                }
            }
        });
    }

    private void getLogin(final String email, final String password) {
        // On success, the user record is stored with the entered password so that Users.checkUser
        // can match it offline later. The session is saved before getSettings runs because
        // getSettings uses its id. getSettings returns without waiting for the request, so the
        // email is remembered right away.
        RestManager.getPublic().login(email, password, new Callback<Session>() {
            @Override
            public void success(final Session session, final Response response) {
                Users.updateUserBySession(session, password);
                SessionPrefs.saveSession(session);
                CommonSingleton.getInstance().setDemonstration(null);
                getSettings(session);
                prefs.setEnteredEmail(email);
            }

            @Override
            public void failure(final RetrofitError error) {
                // The email is remembered even on failure, so initIsNotAuth can prefill it on the
                // next visit.
                runOnUiThread(() -> {
                    prefs.setEnteredEmail(email);
                    dismissSpinnerDialog();

                    // The error is checked for null before it is converted. A "password_expired"
                    // key opens a dialog with the server's title and message, and confirming it
                    // starts the password change with the same email, password and requirements.
                    // All other errors go to the shared UI error handling.
                    if (error != null && "password_expired".equals(Rest.toRestError(error).getErrorKey())) {
                        ChangePasswordResponse response = ChangePasswordResponse.byError(error);
                        LvgDialogs.showChangePasswordRequiredDialog(
                                LvgAuthActivity.this,
                                response.getTitle(),
                                response.getMessage(),
                                () -> StartChangePassword.start(LvgAuthActivity.this, email, password, response.getRequirements())
                        );
                    } else {
                        Rest.processUIError(error);
                    }
                });
            }
        });
    }

    /**
     * The settings are kept both in the singleton for this run and in the local database under
     * "user" and the session id, which is where the offline path looks them up.
     */
    private void getSettings(final Session session) {
        RestManager.getPublic().getSettings("user", session.getId(), new Callback<LvgSettings>() {
            @Override
            public void success(final LvgSettings lvgSettings, final Response response) {
                CommonSingleton.getInstance().setServerSetting(lvgSettings);
                Settings.updateSetting("user", session.getId(), lvgSettings);
                // Navigation happens only when the terms are accepted; otherwise the activity
                // stays open and the spinner is dismissed here.
                if(TermsHelper.isZalrotiaTermsAccepted()){
                    selectRecordMode();
                } else {
                    runOnUiThread(() -> dismissSpinnerDialog());
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                runOnUiThread(() -> {
                    dismissSpinnerDialog();
                    Rest.processUIError(error);
                });
            }
        });
    }

    /**
     * Clears the saved session and any demonstration, then returns the form to sign-in mode. The
     * user records written by getLogin are not touched here.
     */
    public void runRemoveAuth() {
        SessionPrefs.getSession();
        SessionPrefs.clear();
        CommonSingleton.getInstance().setDemonstration(null);
        initIsNotAuth();
    }

    /**
     * Fires for any editor action on the password field. Returning false leaves the event
     * unconsumed, so the system's default handling still runs after the sign-in attempt.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            hideKeyboard();
            signInAction();
            return false;
        }
    }

    /**
     * In signed-in mode the placeholder password is cleared before signing out; in any other mode
     * this starts sign-in.
     */
    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (mCurrentAuthMode == AuthMode.IS_AUTH) {
                mPasswordInput.setText("");
                runRemoveAuth();
            } else {
                signInAction();
            }
        }
    }

    private class ForgotClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            LvgResetPasswordActivity.run(LvgAuthActivity.this);
        }
    }

    private class SignOutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            runRemoveAuth();
        }
    }

    /**
     * Does the same as selectRecordMode: opens claim selection and closes this screen.
     */
    private class ContinueClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(StartSelectClaimActivity.getIntent(LvgAuthActivity.this));
            finish();
        }
    }

    private enum AuthMode {IS_AUTH, IS_NOT_AUTH}


    /**
     * Opens LvgTermsActivity with the title shown on that screen and the key used for its content.
     */
    private class ClickToLinkListener implements View.OnClickListener {

        private String title;

        private String key;

        ClickToLinkListener(String title, String key) {
            this.key = key;
            this.title = title;
        }

        @Override
        public void onClick(View view) {
            if(key != null && !key.isEmpty()) {
                Intent intent = LvgTermsActivity.getIntent(title, key);
                startActivity(intent);
            }
        }
    }
}
