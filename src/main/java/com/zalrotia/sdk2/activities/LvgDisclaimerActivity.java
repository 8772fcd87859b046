/*
 * Runs the agreement screen as a chain of agree-button handlers chosen in setupLinks. The choice
 * depends on whether the Zalrotia terms are accepted and whether a custom EULA is enabled for
 * claim 0. Each path ends in the default handler, which records the terms, opens backToActivity or
 * the claims list, and finishes. The screen also routes license links to a PDF viewer or a terms
 * page. It closes on a 500 error, going to authentication after the error message.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.HtmlLinkClickListener;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;
import com.zalrotia.sdk2.utils.CustomEulaHelper;

/**
 * Agreement screen: Zalrotia terms first, then an optional custom EULA for claim 0, before moving
 * on to claims or to backToActivity.
 */
public class LvgDisclaimerActivity extends LvgBaseDisclaimerActivity
        implements HtmlLinkClickListener.EventCallback {

    private static final String TAG = LvgDisclaimerActivity.class.getSimpleName();

    public static void startActivity(Context context) {
        // Cleared so that agreeing from a fresh start opens the claims list; the screen class
        // comes from configuration.
        backToActivity = null;
        Class<?> disclaimerScreen = CommonSingleton.getInstance().getLvgConf().getAgreementScreen();
        context.startActivity(new Intent(context, disclaimerScreen));
    }

    @Override
    public void onBackPressed() {
        // With several self-service claims, go back to the claim selection screen
        if (Claims.getSelfServiceFlowClaimsCount() > 1) {
            StartClaimsActivity.start(this, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Also called with a null view by the other handlers as their last step; terms are marked
     * accepted only here.
     */
    private View.OnClickListener defaultAgreeClickListener = v -> {
        TermsHelper.setZalrotiaTermsAccepted();

        if (backToActivity != null) {
            Intent intent = new Intent(this, backToActivity);
            startActivity(intent);
        } else {
            StartClaimsActivity.start(this);
        }
        finish();
    };

    @Override
    protected void setupLinks() {
        super.setupLinks();

        setAgreeListener(defaultAgreeClickListener);

        // No EULA and terms not yet accepted keeps the default handler; no EULA with terms
        // accepted proceeds at once. With a EULA, the terms are shown first if they are not yet
        // accepted, otherwise the EULA text is shown immediately.
        if (CustomEulaHelper.isCustomEulaEnabledForClaim(0) || TermsHelper.isZalrotiaTermsAccepted()) {
            if (!CustomEulaHelper.isCustomEulaEnabledForClaim(0)) {
                defaultAgreeClickListener.onClick(null);
                return;
            }

            if (!TermsHelper.isZalrotiaTermsAccepted()) {
                setAgreeListener(toEulaAfterTerms);
            } else {
                setLicenseText(getTextOfCustomEula(), true, new HtmlLinkClickListener(this));
                setAgreeListener(getAfterEULA());
            }
        }
    }

    /**
     * After the terms are agreed, an empty EULA text skips straight to the default handler;
     * otherwise the EULA replaces the terms text and gets its own handler.
     */
    private View.OnClickListener toEulaAfterTerms = v -> {
        if (TextUtils.isEmpty(getTextOfCustomEula())) {
            defaultAgreeClickListener.onClick(null);
        } else {
            setLicenseText(getTextOfCustomEula(), true, new HtmlLinkClickListener(this));
            setAgreeListener(getAfterEULA());
        }
    };

    /**
     * Records the EULA for claim 0, then the default handler records the terms and moves on.
     */
    private View.OnClickListener afterEula = (view) -> {
        CustomEulaHelper.setCustomEulaForClaimAsAccepted(0);
        defaultAgreeClickListener.onClick(null);
    };

    private View.OnClickListener getAfterEULA() {
        return afterEula;
    }

    @Override
    protected void setAgreeButtonText() {
        // keeps the default button text
    }

    @Override
    public void linkClicked(URLSpan span, String title, TextView view) {
        // Without a connection only the dialog is shown and no link is opened.
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showInternetProblemDialog(this, null);
            return;
        }
        String url = span.getURL();

        // Only document URLs ending in ".pdf" go to the PDF viewer; every other link opens in the
        // terms and policy screen.
        if (isDocument(url) && url.endsWith(".pdf")) {
            ExternalPdfViewActivity.starter(LvgDisclaimerActivity.this, title, url);
        } else {
            startActivity(LvgTermsPolicyActivity.getIntentOpenUrl(title, url));
        }
    }

    private String getTextOfCustomEula() {
        return CustomEulaHelper.getTextOfCustomEula(0);
    }

    /**
     * Set when a 500 error arrives before its message, so the next onResume closes the screen.
     */
    private boolean needToBeForceClosedAfter500 = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (needToBeForceClosedAfter500)
            finish();
    }

    public void processErrorBeforeMessage(EventAlert event) {
        if (event.errorCode == 500) {
            needToBeForceClosedAfter500 = true;
        }
    }

    @Override
    public void processErrorAfterMessage(EventAlert event) {
        // After the 500 message is shown, the user is sent to authentication and this screen is
        // closed.
        if (500 == event.errorCode) {
            Log.e(TAG + " processErrorAfterMessage " + event.errorCode + " " + event.message);
            StartAuthActivity.run(this);
            finish();
        }
    }
}
