/*
 * Shows how many claims were found for an email or phone and lets the user resend a deep link to
 * it. The static starter packs the contact and count into intent extras, which onCreate reads back
 * before setData fills the two text views, so initViews has to run before setData. A resend tap
 * shows a spinner and sends a request tagged with request id 25. onNewNetEvent matches that same
 * id to dismiss the spinner and confirm with a toast. Cancel behaves like the back button.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgViewUtils;

import restmodule.models.NetMetaData;

public class SearchResultsActivity extends LvgToolbarActivity {

    private static final String EMAIL_OR_PHONE_BUNDLE = "emailOrPhoneBundle";
    private static final String TICKETS_COUNT_BUNDLE = "ticketsCountBundle";

    private String emailOrPhone;
    private int ticketsCount;

    private TextView tvClaimsWereFound;
    private TextView tvSearchResults;

    public static void starter(AppCompatActivity activity, String emailOrPhone, int availableTicketsCount) {
        starter(activity, emailOrPhone, availableTicketsCount, false);
    }

    /**
     * When isNickname is true, FLAG_ACTIVITY_NO_HISTORY keeps this screen out of the back stack
     * once the user leaves it.
     */
    public static void starter(AppCompatActivity activity, String emailOrPhone, int availableTicketsCount, boolean isNickname) {
        Intent intent = new Intent(activity, SearchResultsActivity.class);
        Bundle bundle = new Bundle(2);
        bundle.putString(EMAIL_OR_PHONE_BUNDLE, emailOrPhone);
        bundle.putInt(TICKETS_COUNT_BUNDLE, availableTicketsCount);
        intent.putExtras(bundle);
        if (isNickname)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        activity.startActivity(intent);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.activity_search_results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableBackArrow();
        setTitle(R.string.search);
        Bundle bundle = getIntent().getExtras();
        // Relies on the extras written by starter; Bundle.getInt returns 0 if the count key is
        // absent.
        emailOrPhone = bundle.getString(EMAIL_OR_PHONE_BUNDLE);
        ticketsCount = bundle.getInt(TICKETS_COUNT_BUNDLE);
        initViews();

        View.OnClickListener resendButtonListener = view -> {
            showSpinnerDialog();
            // Request id 25 must match the check in onNewNetEvent, or the spinner is never
            // dismissed.
            getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
        };

        findViewById(R.id.tvResend).setOnClickListener(resendButtonListener);
        findViewById(R.id.btCancel).setOnClickListener(view -> onBackPressed());
        setData();
    }

    @Override
    public void onNewNetEvent(NetEvent netEvent) {
        super.onNewNetEvent(netEvent);
        // Responses with any other request id are left to the superclass alone.
        if (netEvent.getMetaData().getRequestId() == 25) {
            dismissSpinnerDialog();
            Toast.makeText(this, "Deep link was resent", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void initViews() {
        tvClaimsWereFound = findViewById(R.id.tvClaimsWereFound);
        tvSearchResults = findViewById(R.id.tvSearchResults);
    }

    private void setData() {
        // ticketsCount is passed twice: once to pick the plural form and once as the format
        // argument, so a count of 1 selects the singular text containing "1".
        tvClaimsWereFound.setText(getResources().getQuantityString(R.plurals.numberOfClaimsAvailable, ticketsCount, ticketsCount));
        // The contact is formatted into the string resource first, and the result is then rendered
        // as HTML.
        LvgViewUtils.htmlToTextView(tvSearchResults, getString(R.string.link_was_sent, emailOrPhone));
    }
}
