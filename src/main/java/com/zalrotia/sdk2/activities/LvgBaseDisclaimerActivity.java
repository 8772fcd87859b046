/*
 * Shows a full-screen disclaimer whose text links to the terms and privacy screens, and records
 * acceptance when the agree box is tapped. Callers use the static starters, which store the screen
 * to return to in a static field and open whichever agreement screen the configuration names.
 * onCreate fills the licence text and sets the agree label and listener. It then turns the first
 * "Terms of Service" and "Privacy Policy" phrases into clickable spans. Subclasses may override
 * these protected steps.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

public class LvgBaseDisclaimerActivity extends LvgBaseActivity {

    /**
     * Read by the agree listener after acceptance. Being static, the last starter call sets it for
     * every instance, and null means the screen just closes.
     */
    public static Class backToActivity;
    private TextView tvAgree;
    private TextView tvLicence;
    protected View vAgreeView;

    /**
     * The return target is stored before launching, so it is in place when the agree listener
     * runs.
     */
    public static void startActivity(Context context, Class backToActivity) {
        LvgDisclaimerActivity.backToActivity = backToActivity;
        context.startActivity(new Intent(context, CommonSingleton.getInstance().getLvgConf().getAgreementScreen()));
    }

    public static void startActivityNoHistory(Context context, Class backToActivity) {
        LvgDisclaimerActivity.backToActivity = backToActivity;
        Intent intent = new Intent(context, CommonSingleton.getInstance().getLvgConf().getAgreementScreen());
        // With no history, the agreement screen is left off the back stack once the user leaves
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature and full-screen flags come before super.onCreate and setContentView,
        // because window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        tvAgree = (TextView) findViewById(R.id.agree);
        tvLicence = (TextView) findViewById(R.id.licence_txt);
        vAgreeView = findViewById(R.id.agree_box);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, tvLicence, tvAgree);
        // setupLinks below reads this text back, so the licence text must be set first.
        setLicenseText(getString(R.string.sdk_disclaimer), false, null);
        setAgreeButtonText();
        setAgreeListener(onAgreeClickListener);
        setupLinks();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On displays 500 pixels wide or narrower, the licence text drops to 12sp.
        if (metrics.widthPixels <= 500) {
            tvLicence.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }

    protected void setAgreeButtonText(){
        // Once terms have been accepted, the label switches to the ok string; otherwise the
        // layout's own text stays.
        if (TermsHelper.isZalrotiaTermsAccepted())
            tvAgree.setText(R.string.ok);
    }

    protected void setAgreeListener(View.OnClickListener onClickListener){
        // Clearing first leaves exactly one listener on the agree box.
        vAgreeView.setOnClickListener(null);
        vAgreeView.setOnClickListener(onClickListener);
    }

    /**
     * Html text may carry URL spans, which stripUnderlines then redraws bold with no underline. A
     * null movement method falls back to the shared LinkMovementMethod so links stay tappable.
     */
    protected void setLicenseText(String licenseText, boolean isHtml, LinkMovementMethod linkMovementMethod) {
        if (isHtml)
            tvLicence.setText(Html.fromHtml(licenseText));
        else
            tvLicence.setText(licenseText);
        tvLicence.setLinkTextColor(getResources().getColor(R.color.disclaimer_color));
        if (linkMovementMethod != null) {
            tvLicence.setMovementMethod(linkMovementMethod);
        } else {
            tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        }
        stripUnderlines(tvLicence);
    }

    protected void setupLinks() {
        // Going through toString drops every span set earlier, including the URL spans from
        // setLicenseText, so only the two phrases found here end up clickable.
        String licenseText = tvLicence.getText().toString();
        int startIndex_t_n_c = licenseText.indexOf("Terms of Service");
        int startIndex_privacy_policy = licenseText.indexOf("Privacy Policy");
        Spannable wordToSpan = new SpannableString(licenseText);
        if (startIndex_t_n_c != -1) {
            // 16 is the length of "Terms of Service", so the spans cover exactly its first
            // occurrence; later occurrences get no span.
            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.disclaimer_color)), startIndex_t_n_c, startIndex_t_n_c + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), startIndex_t_n_c, startIndex_t_n_c + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new TextClickListener("http://www.sdkvendor.example/terms"), startIndex_t_n_c, startIndex_t_n_c + 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        }
        if (startIndex_privacy_policy != -1) {
            // 14 is the length of "Privacy Policy"; for example, a match at index 40 is styled
            // over characters 40 to 53.
            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.disclaimer_color)), startIndex_privacy_policy, startIndex_privacy_policy + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), startIndex_privacy_policy, startIndex_privacy_policy + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new TextClickListener("http://www.sdkvendor.example/privacy"), startIndex_privacy_policy, startIndex_privacy_policy + 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicence.setText(wordToSpan);
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, LvgInfoActivity.class);
    }

    /**
     * Acceptance is stored before navigating, so setAgreeButtonText shows ok next time. With a
     * return target other than the stream screen, a pending deep link opens the current claim's
     * detail instead of that target. The disclaimer finishes in every case.
     */
    private View.OnClickListener onAgreeClickListener = view -> {
        TermsHelper.setZalrotiaTermsAccepted();
        if (backToActivity != null && backToActivity != LvgStreamActivityPRO.class) {
            if (CommonSingleton.getInstance().getBaseDeepLink() == null) {
                startActivity(new Intent(LvgBaseDisclaimerActivity.this, backToActivity));
            } else {
                StartClaimDetailActivity.starter(LvgBaseDisclaimerActivity.this, CommonSingleton.getInstance().getCurrentTicketId().intValue(), CommonSingleton.getInstance().getBaseDeepLink());
            }
        }
        finish();
    };

    /**
     * Click span whose URL string only selects which in-app terms screen opens; no browser is
     * launched.
     */
    public class TextClickListener extends ClickableSpan {
        private String mUrl;

        public TextClickListener(String url) {
            this.mUrl = url;
        }

        public void onClick(View widget) {

            // Matching ignores case. A URL matching neither string opens nothing but still clears
            // focusability below.
            if (mUrl.equalsIgnoreCase("http://www.sdkvendor.example/terms")) {
                Intent intent = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(getString(R.string.sdk_terms_and_conditions), "ZALROTIA_TERMS");
                startActivity(intent);
            } else if (mUrl.equalsIgnoreCase("http://www.sdkvendor.example/privacy")) {
                Intent intent1 = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(getString(R.string.sdk_privacy_policy), "ZALROTIA_PRIVACY");
                startActivity(intent1);
            }
            // After any tap the licence view can no longer take focus, by key or by touch.
            tvLicence.setFocusable(false);
            tvLicence.setFocusableInTouchMode(false);
        }

        /**
         * Draws the phrase in the disclaimer colour, fake bold and without underline, with a white
         * shadow of radius 10 offset by 1 pixel each way.
         */
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(LvgBaseDisclaimerActivity.this, R.color.disclaimer_color));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10, 1, 1, Color.WHITE);
        }

    }

    /**
     * Keeps the URLSpan click behaviour and link colour, but turns the underline off and the text
     * bold.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setFakeBoldText(true);
        }
    }

    private void stripUnderlines(TextView textView) {
        // Works on a copy of the text. Each URL span is removed and replaced by a no-underline
        // span with the same URL over the same start and end. The copy then replaces the view's
        // text.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Matches only lower-case endings, so "FILE.PDF" returns false; a null url throws a
     * NullPointerException.
     */
    public static boolean isDocument(String url) {
        return (url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls") || url.endsWith(".xlsx"));
    }
}
