/*
 * Terms and policy screen built on the SDK base class, adding a static intent builder and one
 * extra in-page link rule.
 */
package com.zalrotia.rsig.activities;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.zalrotia.rsig.R;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.activities.LvgTermsPolicyActivity;

public class TermsPolicyActivity extends LvgTermsPolicyActivity {
    private static final String TAG = TermsPolicyActivity.class.getSimpleName();

    /**
     * Builds the intent from the application context, so callers need no Context of their own; a
     * null title or file key just leaves that extra out.
     */
    public static Intent getTermsPolicyIntent(final String titleScreen, final String fileKey) {
        Intent intent = new Intent(LvgApplication.getContext(), TermsPolicyActivity.class);
        if (titleScreen != null) {
            intent.putExtra("TITLE_SCREEN_KEY", titleScreen);
        }
        if (fileKey != null) {
            intent.putExtra("FILE_KEY", fileKey);
        }
        return intent;
    }

    @Override
    protected boolean processingUrl(WebView view, String url) {
        Log.d(TAG, "processingUrl " + url);
        // A URL ending with this marker reopens this screen on the terms file and returns true to
        // consume it; any other URL goes to the base handling.
        if (url.endsWith("sdk:rsig_term")) {
            Intent intent = TermsPolicyActivity.getTermsPolicyIntent(getString(R.string.rsig_terms_and_condition), InfoActivity.RSIG_TERMS);
            startActivity(intent);
            return true;
        }
        return super.processingUrl(view, url);
    }
}
