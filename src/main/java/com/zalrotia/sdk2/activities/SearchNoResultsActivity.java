/*
 * Shows a "no results" screen for the email or phone value that was searched, which arrives in the
 * intent extras, and offers a button that goes back.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.LvgViewUtils;

public class SearchNoResultsActivity extends LvgToolbarActivity {

    private static final String EMAIL_OR_PHONE_BUNDLE = "emailOrPhoneBundle";

    private String emailOrPhone;
    private TextView tvNoResults;

    public static void starter(@NonNull AppCompatActivity activity, String emailOrPhone) {
        starter(activity, emailOrPhone, false);
    }

    /**
     * With noHistory set, the screen is dropped from the back stack as soon as the user leaves it.
     */
    public static void starter(@NonNull AppCompatActivity activity, String emailOrPhone, boolean noHistory) {
        Intent intent = new Intent(activity, SearchNoResultsActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putString(EMAIL_OR_PHONE_BUNDLE, emailOrPhone);
        intent.putExtras(bundle);

        if (noHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        activity.startActivity(intent);
    }

    /**
     * The base toolbar activity inflates this layout.
     */
    @Override
    protected int obtainResLayoutId() {
        return R.layout.activity_search_no_results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableBackArrow();
        setTitle(R.string.search_result);


        // The starters always add this extra, and getExtras is read without a null check, so the
        // screen expects to be launched through them.
        emailOrPhone = getIntent().getExtras().getString(EMAIL_OR_PHONE_BUNDLE);
        tvNoResults = findViewById(R.id.tvNoResults);

        // The on-screen button acts the same as the system back action.
        findViewById(R.id.btBack).setOnClickListener(v -> onBackPressed());

        setData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The searched value is placed into the no_results string, and the result is rendered as HTML
     * in the text view.
     */
    private void setData() {
        LvgViewUtils.htmlToTextView(tvNoResults, getString(R.string.no_results, emailOrPhone));
    }

}
