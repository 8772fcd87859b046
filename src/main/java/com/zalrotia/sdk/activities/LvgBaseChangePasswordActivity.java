/*
 * Replaces the user's password and then signs in again with the new one. The screen reads the
 * current password, email and requirement text from the launching intent, checks the three fields
 * locally, and sends a change request. On success it puts the returned token on the stored
 * session, logs in with the new password, loads server settings, records a sign-in audit event and
 * shows a success dialog that opens the claim selection screen. Every network failure in this
 * chain dismisses the spinner and reports the error on the UI thread. Subclasses can swap the
 * layout through obtainResLayout as long as it keeps the same view ids.
 */
package com.zalrotia.sdk.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import restmodule.models.ChangePasswordResponse;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LvgBaseChangePasswordActivity extends LvgBaseActivity {

    /**
     * Intent extra keys read in init: the prefilled current password, the account email, and free
     * text describing the password rules.
     */
    public static final String INTENT_PASSWORD      = "INTENT_PASSWORD";
    public static final String INTENT_EMAIL         = "INTENT_EMAIL";
    public static final String INTENT_REQUIREMENTS  = "INTENT_REQUIREMENTS";

    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etPasswordConfirmation;

    private TextView tvRequirements;

    private Button btnSend;

    private LinearLayout btnBack;
    private TextView tvBtnBack;

    private String mEmail;
    private String mRequirements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the title and going full screen must happen before super.onCreate and
        // setContentView, because requesting a window feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(obtainResLayout());
        // Order matters: the listeners need the views to be found first, and init writes the
        // extras into those same views.
        initViews();
        initListeners();
        init();
    }

    /**
     * Overridable so a subclass can supply its own layout; that layout must still contain every id
     * looked up in initViews, except the optional back button views.
     */
    public int obtainResLayout() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void initViews() {
        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etPasswordConfirmation = findViewById(R.id.etPasswordConfirmation);
        btnSend = findViewById(R.id.btnSend);
        tvRequirements = findViewById(R.id.tvRequirements);

        btnBack = findViewById(R.id.btnBack);
        tvBtnBack = findViewById(R.id.tvBtnBack);
    }

    @Override
    protected void initListeners() {
        btnSend.setOnClickListener(v -> {
            String currentPassword = etCurrentPassword.getText().toString();
            String password = etNewPassword.getText().toString();
            String passwordConfirmation = etPasswordConfirmation.getText().toString();
            // Nothing is sent unless every local check passes; validatePassword shows its own
            // alert on failure, so no spinner appears in that case.
            if (validatePassword(currentPassword, password, passwordConfirmation)) {
                showSpinnerDialog();
                sendPassword(currentPassword, password, passwordConfirmation);
            }
        });

        // The back button is optional in the layout; when it is present, tvBtnBack is assumed to
        // exist too and gets the demi-bold asset font.
        if (btnBack != null) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(v -> {
                onBackPressed();
        });

            Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_demi));
            tvBtnBack.setTypeface(typeface);
        }
    }

    @Override
    protected void init() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String password = extras.getString(INTENT_PASSWORD);
            etCurrentPassword.setText(password);
            // Puts the cursor after the prefilled text; a missing extra gives null, so the
            // selection falls back to 0 instead of dereferencing null.
            etCurrentPassword.setSelection(password == null ? 0 : password.length());

            mEmail = extras.getString(INTENT_EMAIL);

            // Focus moves to the new password field because the current one may already be
            // prefilled.
            etNewPassword.requestFocus();

            mRequirements = extras.getString(INTENT_REQUIREMENTS);

            // The requirements label becomes visible only when text was passed; otherwise it keeps
            // whatever visibility the layout gives it.
            if (!TextUtils.isEmpty(mRequirements)) {
                tvRequirements.setText(mRequirements);
                tvRequirements.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing one alert. A missing email
     * gets the same message as empty fields. Example: current abc, new xyz, confirmation xyz
     * passes; new abc with confirmation abc fails the last check because it equals the current
     * password.
     */
    public boolean validatePassword(String currentPassword, String password, String passwordConfirmation) {
        if (TextUtils.isEmpty(mEmail)) {
            showAlert(getString(R.string.please_input_all_fields));
            return false;
        }
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirmation)) {
            showAlert(getString(R.string.please_input_all_fields));
            return false;
        }

        // Objects.equal tolerates nulls, though after the emptiness check all three values are
        // non-empty.
        if (!Objects.equal(password, passwordConfirmation)) {
            showAlert(getString(R.string.invalid_password_confirmation));
            return false;
        }

        if (Objects.equal(currentPassword, password)) {
            showAlert(getString(R.string.error_set_current_password));
            return false;
        }
        return true;
    }

    /**
     * The callbacks move their work onto the UI thread because they touch dialogs and views.
     */
    public void sendPassword(String currentPassword, String password, String passwordConfirmation) {
        RestManager.getPublic().changePassword(
                mEmail,
                currentPassword,
                password,
                passwordConfirmation,
                new Callback<ChangePasswordResponse>() {
                @Override
                public void success(ChangePasswordResponse changePasswordResponse, Response httpResponse) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The token is parsed from the raw HTTP response rather than the
                            // deserialized body. It is written onto the stored session only if one
                            // exists; with no stored session it is dropped, and the login below
                            // saves a fresh session.
                            ChangePasswordResponse response = ChangePasswordResponse.byRest(httpResponse);
                            String token = response.getAuthenticationToken();
                            Session session = SessionPrefs.getSession();
                            if (session != null) {
                                session.setToken(token);
                            }
                            // The spinner stays visible while the login and settings requests
                            // continue.
                            getLogin(mEmail, password);
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissSpinnerDialog();
                            // The error text comes from the failure mapped into a
                            // ChangePasswordResponse and localized through the app resources.
                            showAlert(ChangePasswordResponse.byError(error).getErrorMessage(getResources()));
                        }
                    });
                }
            });
    }

    public void showAlert(String message) {
        LvgDialogs.showErrorAlert(this, "change_password_activity", getString(R.string.alert), message, null);
    }

    /**
     * Second step of the chain. On success it updates the local user record with the new password,
     * persists the session, clears any demonstration mode and requests settings. The entered email
     * is stored after getSettings is called, because that call only starts a request that finishes
     * in its own callback.
     */
    public void getLogin(final String email, final String password) {
        final AppSettingPrefs setting = CommonSingleton.getInstance().getAppSetting();
        RestManager.getPublic().login(email, password, new Callback<Session>() {
            @Override
            public void success(Session session, Response response) {
                Users.updateUserBySession(session, password);
                SessionPrefs.saveSession(session);

                CommonSingleton.getInstance().setDemonstration(null);

                getSettings(session);

                setting.setEnteredEmail(email);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(retrofitError);
            }
        });
    }

    /**
     * Final step: it stores the server settings globally, logs a successful tenant-level sign_in
     * audit for the session's id, and then shows success. The session is used here only for that
     * id.
     */
    public void getSettings(final Session session) {
        RestManager.getPublic().getSettings(null, null, new Callback<LvgSettings>() {
            @Override
            public void success(LvgSettings settings, Response response) {
                CommonSingleton.getInstance().setServerSetting(settings);
                Audit.add(JSONAudit.create()
                        .eventType("sign_in")
                        .objectType("user")
                        .objectId(String.valueOf(session.getId()))
                        .eventStatus("success")
                        .level("tenant"));
                handleSuccessful();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(retrofitError);
            }
        });
    }

    /**
     * Shared failure path for both login and settings. It always dismisses the spinner on the UI
     * thread and skips error processing when no error object is given.
     */
    public void handleFailure(final RetrofitError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissSpinnerDialog();
                if (error != null) {
                    Rest.processUIError(error);
                }
            }
        });
    }

    /**
     * The only exit on success: the dialog's OK opens the claim selection screen and finishes this
     * activity so that back does not return here.
     */
    public void handleSuccessful() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LvgDialogs.showSuccessfulDialog(
                        LvgBaseChangePasswordActivity.this,
                        getString(R.string.success),
                        getString(R.string.password_update_successful),
                        new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {
                        startActivity(StartSelectClaimActivity.getIntent(LvgBaseChangePasswordActivity.this));
                        finish();
                    }
                });
            }
        });
    }
}
