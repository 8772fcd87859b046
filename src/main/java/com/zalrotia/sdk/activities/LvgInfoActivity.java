/*
 * Shows a full-screen disclaimer screen with a single agree button, and then sends the user on to
 * a destination activity held in a static field. The destination defaults by library variant when
 * the class loads, and callers can change it through the static setters before the screen opens.
 * Pressing agree records acceptance, picks how to launch the destination by comparing it with the
 * variant's default stream activity, and closes this screen. The screen also styles the "Terms of
 * Service" and "Privacy Policy" phrases in the disclaimer as tappable spans that open in-app terms
 * screens, and offers backup and manual log-report actions.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk2.R;

import java.io.IOException;

import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;

import restmodule.models.Email;

public class LvgInfoActivity extends LvgBaseActivity {

    private View vAgreeView;
    private TextView tvAgree;
    private TextView tvAppVersion;
    private TextView tvSentBackup;
    private TextView tvSentLog;
    private AutofitTextView tvLicence;
    /**
     * Static and shared by every instance, so the last value set by the static block,
     * setStartActivity or startActivity is the one the agree button uses.
     */
    private static Class startActivity;

    static {
        // Gives the destination its default before any caller can set it: StreamActivityBASE for
        // the BASE variant, otherwise LvgStreamActivityPRO.
        if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE)
            startActivity = StreamActivityBASE.class;
        else
            startActivity = LvgStreamActivityPRO.class;
    }

    /**
     * Only changes the destination; nothing is launched.
     */
    public static void setStartActivity(Class clazz) {
        startActivity = clazz;
    }

    /**
     * Records the destination first, then opens whatever agreement screen the configuration names,
     * which need not be this class.
     */
    public static void startActivity(Context context, Class clazz) {
        startActivity = clazz;
        Intent intent = new Intent(context, CommonSingleton.getInstance().getLvgConf().getAgreementScreen());
        context.startActivity(intent);
    }

    /**
     * Builds a plain intent for this screen and leaves the stored destination unchanged.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, LvgInfoActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this and the fullscreen
        // flag come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        vAgreeView = findViewById(R.id.agree_box);

        // The asset path of the font comes from a string resource, and the same Typeface is shared
        // by the licence, agree, backup and log views.
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_regular));

        tvLicence = (AutofitTextView) findViewById(R.id.licence_txt);
        tvLicence.setTypeface(font);
        tvLicence.setText(R.string.sdk_disclaimer);
        // Lets the autofit helper shrink the disclaimer text to fit its view.
        AutofitHelper.create(tvLicence);

        tvAgree = (TextView) findViewById(R.id.agree);
        tvAgree.setTypeface(font);
        // When the terms were already accepted, the button reads OK instead of its layout default.
        if (TermsHelper.isZalrotiaTermsAccepted())
            tvAgree.setText(R.string.ok);

        vAgreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is saved before any navigation, so it is stored whichever branch runs
                // below.
                TermsHelper.setZalrotiaTermsAccepted();

                // The variant's default stream activity, used to tell whether the stored
                // destination was changed from its default.
                Class toStart =
                        (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE)?
                            StreamActivityBASE.class:
                            LvgStreamActivityPRO.class;

                // Destination still equals the default, so it is started through its own start
                // method with the configured back-button return screen.
                if (toStart == startActivity) {
                    if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE)
                        StreamActivityBASE.start(LvgInfoActivity.this,
                            CommonSingleton.getInstance().getLvgConf().getBackBtnReturnScreen());
                    else
                        LvgStreamActivityPRO.start(LvgInfoActivity.this,
                                CommonSingleton.getInstance().getLvgConf().getBackBtnReturnScreen());
                }
                else if(LvgStreamActivityPRO.class == startActivity)
                    LvgStreamActivityPRO.start(LvgInfoActivity.this, StartSelectClaimActivity.getStartSelectClaimActivity());
                else {
                    // Any other destination is launched in a fresh task that clears the existing
                    // task stack.
                    Intent newIntent = new Intent(LvgInfoActivity.this, startActivity);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(newIntent);
                }

                // Finishes this screen so back navigation does not return to the disclaimer.
                finish();
            }
        });

        // Must run after the disclaimer text is set above, because setupLinks reads that text to
        // find the phrases.
        setupLinks();

        String appName = getResources().getString(R.string.app_name);
        // Stays empty if the package lookup fails; a null versionName would be printed as "null"
        // by String.format.
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvAppVersion = (TextView) findViewById(R.id.sdk_app_version);
        tvAppVersion.setText(String.format(getString(R.string.sdk_app_version), appName, appVersion));

        tvSentBackup = (TextView) findViewById(R.id.sdk_sent_backup);
        tvSentBackup.setTypeface(font);
        tvSentBackup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LvgBackupActivity.start(LvgInfoActivity.this, true);
            }
        });

        tvSentLog = (TextView) findViewById(R.id.sdk_sent_log);
        tvSentLog.setTypeface(font);
        tvSentLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a connection an error dialog is shown instead; with one, an IOException
                // while collecting the log file is only printed, and the report is still sent.
                if (CommonUtils.isHasInternetConnection()) {
                    Toast.makeText(getApplicationContext(), "Sending log...", Toast.LENGTH_SHORT).show();
                    try {
                        CommonUtils.getSystemLogFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Email.sendManualReport("Log report (manual sending)");
                }
                else
                    LvgDialogs.showErrorAlert(LvgInfoActivity.this,
                            "InternetErrorAlert",
                            getString(R.string.warning),
                            getString(R.string.no_internet_connection),
                            null);
            }
        });
    }

    private void setupLinks() {
        // Reads the text as displayed, so the two phrases are found only if the string resource
        // contains them with exactly this spelling and case.
        final String agrementTermsString = tvLicence.getText().toString();
        final String privacyPolicyString = "Privacy Policy";
        // indexOf finds only the first occurrence; -1 means the phrase is absent and its spans are
        // skipped.
        int agreementStartIndex = agrementTermsString.indexOf("Terms of Service");
        int privacyStartIndex = agrementTermsString.indexOf(privacyPolicyString);
        Spannable styledText = new SpannableString(agrementTermsString);
        if (agreementStartIndex != -1) {
            // 16 is the length of "Terms of Service"; if the phrase starts at index 40, the span
            // covers characters 40 to 55, with 56 as the exclusive end.
            styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange)),
                    agreementStartIndex,
                    agreementStartIndex + 16,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    agreementStartIndex,
                    agreementStartIndex + 16,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The clickable span covers the same range as the colour spans; the URL is only a key
            // that TextClickListener matches and is never loaded.
            styledText.setSpan(new TextClickListener("http://www.vendor.example/terms"),
                    agreementStartIndex,
                    agreementStartIndex + 16,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (privacyStartIndex != -1) {
            // 14 is the length of "Privacy Policy", so for a start index of 100 the spans end at
            // 114.
            styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange)),
                    privacyStartIndex,
                    privacyStartIndex + 14,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    privacyStartIndex,
                    privacyStartIndex + 14,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextClickListener("http://www.vendor.example/privacy"),
                    privacyStartIndex,
                    privacyStartIndex + 14,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan objects.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicence.setText(styledText);
    }

    /**
     * Maps each tapped phrase to an in-app LvgTermsActivity screen by matching its URL string.
     */
    private class TextClickListener extends ClickableSpan {
        private String mUrl;

        public TextClickListener(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // The match ignores case; a URL that matches neither branch opens nothing but still
            // clears focus below.
            if(mUrl.equalsIgnoreCase("http://www.vendor.example/terms")) {
                Intent intent = LvgTermsActivity.getIntent(getString(R.string.sdk_terms_and_conditions),
                        "ZALROTIA_TERMS");
                startActivity(intent);
            }
            else if(mUrl.equalsIgnoreCase("http://www.vendor.example/privacy")) {
                Intent intent = LvgTermsActivity.getIntent(getString(R.string.sdk_privacy_policy),
                        "ZALROTIA_PRIVACY");
                startActivity(intent);
            }
            // Turns off focus on the licence view after each tap, whether or not a screen was
            // opened.
            tvLicence.setFocusable(false);
            tvLicence.setFocusableInTouchMode(false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link in orange, bold and without an underline, with a white shadow of
            // radius 10 offset by one pixel on each axis.
            ds.setColor(ContextCompat.getColor(LvgInfoActivity.this, R.color.orange));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10, 1, 1, Color.WHITE);
        }
    }

    /**
     * Left empty because all view setup is done in onCreate; the same holds for initListeners and
     * init below.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void init() {

    }
}
