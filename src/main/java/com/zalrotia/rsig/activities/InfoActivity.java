/*
 * Shows a two-page disclaimer that the user must accept before entering the claims flow. onCreate
 * registers two raw text files with TermsHelper and shows page one. If the agreement flag in the
 * shared app settings is already set, it hands off to LvgDisclaimerActivity and finishes.
 * Otherwise it turns key phrases in both page texts into tappable spans, whose TextClickListener
 * opens TermsPolicyActivity with a title and file key. Next fades page one out and swaps in page
 * two, and Done stores the agreement and starts either backToActivity or the claims screen.
 */
package com.zalrotia.rsig.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.rsig.R;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.activities.LvgBaseDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

public class InfoActivity extends LvgBaseDisclaimerActivity {

    /**
     * When non-null, Done opens this class instead of the claims screen; because it is static, the
     * value is shared by every instance until reassigned.
     */
    public static Class backToActivity;

    /**
     * Each key is used three ways: as the TermsHelper storage key, as the span key matched in
     * TextClickListener, and as the file key passed to TermsPolicyActivity.
     */
    public static final String RSIG_PRIVACY = "rsig_privacy_policy";
    public static final String RSIG_TERMS = "rsig_terms_and_conditions";

    // Span keys for the vendor terms and privacy links on the second screen
    private static final String VENDOR_TERMS_URL = "http://www.vendor.example/terms";
    private static final String VENDOR_PRIVACY_URL = "http://www.vendor.example/privacy";

    /**
     * A color resource id, not a color value; each use resolves it with ContextCompat.getColor.
     */
    final int color = R.color.colorPrimary;
    RelativeLayout rlLicenceScreenOne;
    TextView tvLicenceTextScreenOne;
    ImageView ivButtonNext;
    TextView tvButtonNext;
    RelativeLayout rlLicenceScreenTwo;
    TextView tvLicenceTextScreenTwo;
    TextView tvButonDone;
    LinearLayout llButtonNext;
    LinearLayout llButtonDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window settings come before setContentView, because requestWindowFeature throws
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer_rsig);
        // Registered before any link exists, under the same keys that TextClickListener later
        // sends as the file key.
        TermsHelper.addCustomFileToStorage(RSIG_PRIVACY, R.raw.rsig_privacy_policy);
        TermsHelper.addCustomFileToStorage(RSIG_TERMS, R.raw.terms_and_conditions);

        rlLicenceScreenOne = (RelativeLayout) findViewById(R.id.rlLicenceScreenOne);
        tvLicenceTextScreenOne = (TextView) findViewById(R.id.tvLicenceTextScreenOne);
        ivButtonNext = (ImageView) findViewById(R.id.ivButtonNext);
        tvButtonNext = (TextView) findViewById(R.id.tvButtonNext);
        rlLicenceScreenTwo = (RelativeLayout) findViewById(R.id.rlLicenceScreenTwo);
        tvLicenceTextScreenTwo = (TextView) findViewById(R.id.tvLicenceTextScreenTwo);
        tvButonDone = (TextView) findViewById(R.id.tvButonDone);
        llButtonNext = (LinearLayout) findViewById(R.id.llButtonNext);
        llButtonDone = (LinearLayout) findViewById(R.id.llButtonDone);

        // Initial state: page one and Next are shown, and page two and Done are hidden; the Next
        // animation inverts all four.
        rlLicenceScreenOne.setVisibility(View.VISIBLE);
        llButtonNext.setVisibility(View.VISIBLE);
        rlLicenceScreenTwo.setVisibility(View.GONE);
        llButtonDone.setVisibility(View.GONE);

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, tvLicenceTextScreenOne, tvButtonNext, tvLicenceTextScreenTwo, tvButonDone);

        AppSettingPrefs settingPrefs = CommonSingleton.getInstance().getAppSetting();
        boolean isDisclaimerAccepted = settingPrefs.getAgree();
        // This is the flag that Done sets, so after one acceptance every later launch skips both
        // pages.
        if (isDisclaimerAccepted) {
            tvButonDone.setText(R.string.ok);
            goToSelfServiceDisclaimerScreenAndFinish();
            // Returning here skips span setup and listener wiring, since the activity is already
            // finishing.
            return;
        }

        setupLinksScreenOne();
        setupLinksScreenTwo();

        llButtonNext.setOnClickListener(v -> {

            // translationY(0) leaves the position unchanged, so this is only a fade to
            // transparent; the page swap waits for onAnimationEnd, so page two appears only after
            // the fade completes.
            rlLicenceScreenOne.animate().translationY(0).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            rlLicenceScreenOne.setVisibility(View.GONE);
                            llButtonNext.setVisibility(View.GONE);
                            rlLicenceScreenTwo.setVisibility(View.VISIBLE);
                            llButtonDone.setVisibility(View.VISIBLE);
                        }
                    });

        });

        llButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before navigating, so the agreement check in onCreate sees it on the
                // next launch.
                CommonSingleton.getInstance().getAppSetting().setAgree(true);

                if (backToActivity != null) {
                    startActivity(new Intent(InfoActivity.this, backToActivity));
                }
                else {
                    // A ticket id of 0 means no chat is in progress; any other value, for example
                    // 42, passes true.
                    final boolean isChatPreStarted = CommonSingleton.getInstance().getCurrentTicketId() != 0;
                    StartClaimsActivity.start(InfoActivity.this, isChatPreStarted);
                }
                // Finishing removes the disclaimer from the back stack for both destinations.
                finish();
            }
        });
    }

    private void goToSelfServiceDisclaimerScreenAndFinish() {
        startActivity(new Intent(this, LvgDisclaimerActivity.class));
        finish();
    }

    /**
     * Links the first occurrence of each of two fixed phrases in the layout text; a missing phrase
     * makes indexOf return -1 and gets no span. The span end is the start plus the phrase length,
     * so the 19-character privacy phrase found at index 40 covers characters 40 to 58.
     */
    private void setupLinksScreenOne() {
        String disclamer = tvLicenceTextScreenOne.getText().toString();

        int indexPrivacy = disclamer.indexOf("RSIG Privacy Policy");
        int indexTerms = disclamer.indexOf("RSIG Terms and Conditions");

        Spannable spans = new SpannableString(disclamer);

        if (indexPrivacy != -1) {
            final String textPrivacy = "RSIG Privacy Policy";
            int index = indexPrivacy;

            // Each link gets three spans over the same range: the text color, a fully transparent
            // background, and the click handler.
            spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), index, index + textPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new BackgroundColorSpan(0x00000000), index, index + textPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new TextClickListener(RSIG_PRIVACY), index, index + textPrivacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (indexTerms != -1) {
            final String textTerms = "RSIG Terms and Conditions";
            int index = indexTerms;

            spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), index, index + textTerms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new BackgroundColorSpan(0x00000000), index, index + textTerms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new TextClickListener(RSIG_TERMS), index, index + textTerms.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan, so the
        // links would not respond.
        tvLicenceTextScreenOne.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicenceTextScreenOne.setText(spans);
    }

    private void setupLinksScreenTwo() {
        String disclamer = tvLicenceTextScreenTwo.getText().toString();

        // The terms phrase comes from a string resource and is linked only where that exact text
        // appears; the privacy phrase is a fixed literal, matched at its first occurrence.
        String textTerm = getString(R.string.lvg_terms_and_conditions);

        int indexTrm = disclamer.indexOf(textTerm);

        int indexPrivacy = disclamer.indexOf("Privacy Policy");

        Spannable spans = new SpannableString(disclamer);

        if (indexTrm != -1) {
            int index = indexTrm;

            spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), index, index + textTerm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new BackgroundColorSpan(0x00000000), index, index + textTerm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span stores a key constant, not an address to open; onClick maps it to a
            // TermsPolicyActivity intent.
            spans.setSpan(new TextClickListener(VENDOR_TERMS_URL), index, index + textTerm.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (indexPrivacy != -1) {
            final String textPrivacy = "Privacy Policy";
            int index = indexPrivacy;

            spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), index, index + textPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new BackgroundColorSpan(0x00000000), index, index + textPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new TextClickListener(VENDOR_PRIVACY_URL), index, index + textPrivacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        tvLicenceTextScreenTwo.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicenceTextScreenTwo.setText(spans);
    }


    /**
     * Dispatches on the key it was built with. The two page-one keys open their registered files
     * and clear focusability of page one's text, while the two vendor keys open
     * TermsPolicyActivity with other file keys and clear focusability of page two's text.
     */
    private class TextClickListener extends ClickableSpan {

        private String url;

        public TextClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            if (RSIG_PRIVACY.equalsIgnoreCase(url)) {
                Intent intent = TermsPolicyActivity.getTermsPolicyIntent(getString(R.string.rsig_privacy_policy), RSIG_PRIVACY);
                startActivity(intent);
                tvLicenceTextScreenOne.setFocusable(false);
                tvLicenceTextScreenOne.setFocusableInTouchMode(false);
            }
            else if (RSIG_TERMS.equalsIgnoreCase(url)) {
                Intent intent = TermsPolicyActivity.getTermsPolicyIntent(getString(R.string.rsig_terms_and_condition), RSIG_TERMS);
                startActivity(intent);
                tvLicenceTextScreenOne.setFocusable(false);
                tvLicenceTextScreenOne.setFocusableInTouchMode(false);
            }
            else {
                // A key that matches neither vendor constant starts nothing but still clears page
                // two's focusability.
                if (VENDOR_TERMS_URL.equalsIgnoreCase(url)) {
                    Intent intent = TermsPolicyActivity.getTermsPolicyIntent(getString(R.string.lvg_terms_and_conditions), "ZALROTIA_TERMS");
                    startActivity(intent);
                }
                else if (VENDOR_PRIVACY_URL.equalsIgnoreCase(url)) {
                    Intent intent = TermsPolicyActivity.getTermsPolicyIntent(getString(R.string.lvg_privacy_policy), "ZALROTIA_PRIVACY");
                    startActivity(intent);
                }
                tvLicenceTextScreenTwo.setFocusable(false);
                tvLicenceTextScreenTwo.setFocusableInTouchMode(false);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default ClickableSpan look: the primary color instead of the theme link
            // color, fake bold, no underline, and a white shadow of radius 10 offset one pixel
            // right and one down.
            ds.setColor(ContextCompat.getColor(InfoActivity.this, color));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10, 1, 1, Color.WHITE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
