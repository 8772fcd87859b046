package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.ResetPassword;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Password reset for the older sign-in screen: sends the entered e-mail to the server, which mails
 * a link to set a new password.
 */
@Deprecated
public class LvgForgotPasswordActivity extends LvgBaseActivity {

    private EditText mEmailInput;

    public static Intent getIntent(Context context) {
        return new Intent(context, LvgForgotPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_reset_password_activity);
        initViews();
        initListeners();
        init();
    }

    @Override
    protected void initViews() {
        mEmailInput = findViewById(R.id.email_input);
    }

    @Override
    protected void init() {
        mEmailInput.setText(CommonSingleton.getInstance().getAppSetting().getEnteredEmail());
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.send).setOnClickListener(v -> resetAction());
        findViewById(R.id.back_to_sign_in).setOnClickListener(v -> finish());
    }

    private void resetAction() {
        String email = mEmailInput.getText().toString().trim();
        if (email.isEmpty()) {
            showAlert(getString(R.string.error_please_input_email));
            return;
        }
        if (!CommonUtils.isCheckValidEmail(email)) {
            showAlert(getString(R.string.error_please_input_valid_email));
            return;
        }
        showSpinnerDialog();
        RestManager.getPublic().resetPassword(email, new Callback<ResetPassword>() {
            @Override
            public void success(ResetPassword reply, Response response) {
                runOnUiThread(() -> {
                    dismissSpinnerDialog();
                    String notice = reply == null ? null : reply.getNotice();
                    LvgDialogs.showSuccessfulDialog(LvgForgotPasswordActivity.this, getString(R.string.success),
                            TextUtils.isEmpty(notice) ? getString(R.string.reset_password_sent) : notice,
                            LvgForgotPasswordActivity.this::finish);
                });
            }

            @Override
            public void failure(RetrofitError error) {
                runOnUiThread(() -> {
                    dismissSpinnerDialog();
                    Rest.processUIError(error);
                });
            }
        });
    }

    private void showAlert(String message) {
        LvgDialogs.showErrorAlert(this, "forgot_password_activity", getString(R.string.alert), message, null);
    }
}
