package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.fragments.LvgShareWithFragment;
import com.zalrotia.sdk2.fragments.LvgSharesFragment;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import java.util.ArrayList;

import restmodule.models.NetMetaData;

/**
 * Shares a ticket by e-mail: the form (LvgShareWithFragment) on top, the current shares
 * (LvgSharesFragment) below. Send posts the typed addresses with request id 17 and reloads the
 * list when the reply comes.
 */
public class LvgShareActivity extends LvgToolbarActivity {

    private static final String TAG = LvgShareActivity.class.getSimpleName();
    private static final String KEY_TICKET_ID = "KEY_TICKET_ID";
    private static final String SHARES_TAG = "shares";
    private static final String SHARE_WITH_TAG = "share_with";

    private int ticketId;

    public static void starter(AppCompatActivity activity, int ticketId) {
        Intent intent = new Intent(activity, LvgShareActivity.class);
        intent.putExtra(KEY_TICKET_ID, ticketId);
        activity.startActivity(intent);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_share_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.share);
        ticketId = getIntent().getIntExtra(KEY_TICKET_ID, 0);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.share_with_container, LvgShareWithFragment.newInstance(), SHARE_WITH_TAG)
                    .replace(R.id.shares_container, LvgSharesFragment.newInstance(ticketId), SHARES_TAG)
                    .commit();
        }
    }

    public int getTicketId() {
        return ticketId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lvg_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuShare) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The e-mail field may hold several addresses separated by commas, semicolons or spaces; each
     * must be valid before anything is sent.
     */
    private void send() {
        LvgShareWithFragment form = (LvgShareWithFragment) getSupportFragmentManager().findFragmentByTag(SHARE_WITH_TAG);
        if (form == null || form.getEmailEt() == null) {
            return;
        }
        ArrayList<String> emails = new ArrayList<>();
        for (String email : form.getEmailEt().getText().toString().split("[,;\\s]+")) {
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            }
        }
        if (emails.isEmpty()) {
            form.getEmailEt().setError(getString(R.string.error_please_input_email));
            return;
        }
        for (String email : emails) {
            if (!LvgCommonUtils.isCheckValidEmail(email)) {
                form.getEmailEt().setError(getString(R.string.error_please_input_valid_email));
                return;
            }
        }
        KeyboardUtils.hideKeyboardIfShown(this);
        showSpinnerDialog();
        getNet().createTicketShares(new NetMetaData(17, hashCode), ticketId, emails,
                form.getMessageEt().getText().toString());
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // ticket shared
        if (event.getMetaData().getRequestId() == 17) {
            dismissSpinnerDialog();
            LvgShareWithFragment form = (LvgShareWithFragment) getSupportFragmentManager().findFragmentByTag(SHARE_WITH_TAG);
            if (form != null && form.getEmailEt() != null) {
                form.getEmailEt().setText("");
                form.getMessageEt().setText("");
            }
            Toast.makeText(this, R.string.shared, Toast.LENGTH_SHORT).show();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shares_container, LvgSharesFragment.newInstance(ticketId), SHARES_TAG)
                    .commit();
        }
    }

    /**
     * The global observer shows no dialog for this screen: the spinners of the screen and of the
     * list are closed and the error is shown here.
     */
    @Override
    public void processErrorAfterMessage(EventAlert alert) {
        dismissSpinnerDialog();
        LvgSharesFragment shares = (LvgSharesFragment) getSupportFragmentManager().findFragmentByTag(SHARES_TAG);
        if (shares != null) {
            shares.dismissSpinnerDialog();
        }
        if (alert.errorCode == 401) {
            super.processErrorAfterMessage(alert);
            return;
        }
        String message = alert.message;
        if (message == null && EventAlert.ErrorType.CONNECTION == alert.errorType) {
            message = getString(R.string.error_no_network);
        }
        LvgDialogs.showErrorAlert(this, TAG, alert.title != null ? alert.title : "", message, null);
    }
}
