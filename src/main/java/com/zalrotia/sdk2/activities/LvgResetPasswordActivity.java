package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.net.ReqId;

import restmodule.models.NetMetaData;
import restmodule.models.ResetPassword;

/**
 * Asks for the account's e-mail and sends it to the server, which mails a link to set a new
 * password. The e-mail last entered on the sign-in screen is filled in.
 */
public class LvgResetPasswordActivity extends LvgAbstractActivity {
    private static final String TAG = LvgResetPasswordActivity.class.getSimpleName();

    private EditText mEmailInput;

    public static void run(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgResetPasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_reset_password_activity);

        mEmailInput = findViewById(R.id.email_input);
        mEmailInput.setText(CommonSingleton.getInstance().getAppSetting().getEnteredEmail());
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
        getNet().resetPassword(new NetMetaData(ReqId.RESET_PASSWORD, hashCode), email);
    }

    /**
     * The server's notice is shown when it sends one; the screen closes once it is read.
     */
    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        if (event.getMetaData().getRequestId() == ReqId.RESET_PASSWORD) {
            dismissSpinnerDialog();
            ResetPassword reply = (ResetPassword) event.getPayload();
            String notice = reply == null ? null : reply.getNotice();
            LvgDialogs.showSuccessfulDialog(this, getString(R.string.success),
                    TextUtils.isEmpty(notice) ? getString(R.string.reset_password_sent) : notice, this::finish);
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert alert) {
        dismissSpinnerDialog();
    }

    private void showAlert(String message) {
        LvgDialogs.showErrorAlert(this, TAG, "", message, null);
    }
}
