/*
 * Shows a full-screen page with a title and a Done control, loading into a WebView either an item
 * handed to TermsHelper.showFile or a web URL, as chosen by the extras that the two static intent
 * factories build. init reads the extras, and when a page is loaded, CustomWebViewClient toggles
 * the progress bar and sends each link through processingUrl first. Links handled there open
 * another copy of this screen, a mail app, a phone call, a PDF viewer or a no-connection dialog
 * instead of navigating. Phone calls go through makeCall and, when CALL_PHONE is missing, resume
 * in onRequestPermissionsResult using the intent kept in the callIntent field.
 */
package com.zalrotia.sdk2.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

/**
 * Activity for show terms and policy, such as in local file or url
 */
public class LvgTermsPolicyActivity extends AppCompatActivity {

    /**
     * Extra keys: FILE_KEY holds the value given to TermsHelper.showFile, and WEB_URL holds a link
     * for loadUrl.
     */
    private static final String FILE_KEY = "FILE_KEY";
    private static final String WEB_URL = "WEB_URL";
    private static final String TITLE_SCREEN_KEY = "TITLE_SCREEN_KEY";

    /**
     * Request code matched in onRequestPermissionsResult for the CALL_PHONE request.
     */
    public static final int PERMISSIONS_REQUEST_PHONE_CALL = 100;

    private View btnDone;
    private TextView tvDone, tvTitle;
    private WebView webView;
    private ProgressBar progress;
    /**
     * Call intent built by makeCall and kept so it can be started once the permission result
     * arrives.
     */
    private Intent callIntent;

    /**
     * Title from the extras, reused as the title of a PDF opened from a link.
     */
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before super.onCreate and setContentView,
        // since requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // initViews must run first, because the listeners and init use the view fields it fills.
        initViews();
        initListeners();
        init();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.title);
        tvDone =  findViewById(R.id.done);
        btnDone = findViewById(R.id.done_box);
        webView =  findViewById(R.id.web_view);
        progress = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void initListeners(){
        btnDone.setOnClickListener(new DoneClickListener());
    }

    private void init() {
        final AssetManager assets = getResources().getAssets();
        final Typeface doneFont = Typeface.createFromAsset(assets, getString(R.string.typeface_avenir_next_ltpro_bold));
        final Typeface titleFont = Typeface.createFromAsset(assets, getString(R.string.typeface_avenir_next_ltpro_medium));
        tvDone.setTypeface(doneFont);
        tvTitle.setTypeface(titleFont);

        Bundle bundle = getIntent().getExtras();

        // Without extras nothing is loaded and the title stays as the layout has it. A file key
        // wins over a URL if both are present; with neither, the WebView stays empty and no client
        // is installed, so the progress bar is never toggled.
        if (bundle != null) {
            title = bundle.getString(TITLE_SCREEN_KEY);
            // A missing title is shown as empty text.
            tvTitle.setText(title == null ? "" : title);
            String filePath = bundle.getString(FILE_KEY);
            if (filePath != null) {
                TermsHelper.showFile(filePath, webView);
                webView.setWebViewClient(new CustomWebViewClient());
            } else {
                String webPageLink = bundle.getString(WEB_URL);
                if (webPageLink != null) {
                    webView.loadUrl(webPageLink);
                    webView.setWebViewClient(new CustomWebViewClient());
                }
            }
        }
    }

    protected boolean processingUrl(final WebView view, final String url) {
        boolean processed = false;
        if (url.endsWith("sdk:zalrotia_terms")) {
            Intent intent = getLvgTermsPolicyIntent(getString(R.string.sdk_terms_and_conditions), "ZALROTIA_TERMS");
            startActivity(intent);
            processed = true;
        } else if (url.endsWith("sdk:zalrotia_privacy")) {
            Intent intent = getLvgTermsPolicyIntent(getString(R.string.sdk_privacy_policy), "ZALROTIA_PRIVACY");
            startActivity(intent);
            processed = true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            processed = true;
        } else if (url.startsWith("tel:")){
            makeCall(null, url);
            processed = true;
        } else if(isDocument(url)) {
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showInternetProblemDialog(this, null);
                processed = true;
            }else if(url.endsWith(".pdf")) {
                    ExternalPdfViewActivity.starter(this, title,  url);
                    processed = true;
                }
        }
        return processed;
    }

    /**
     * When callIntent is null, a new ACTION_CALL intent is built from url into the field; a
     * non-null argument only marks a retry, and the field is what gets started. Without CALL_PHONE
     * the call waits for the permission callback; any exception, such as no dialer, is only
     * logged.
     */
    protected void makeCall(Intent callIntent, String url){
        try {
            if(callIntent == null){
                this.callIntent = new Intent(Intent.ACTION_CALL);
                this.callIntent.setData(Uri.parse(url));
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_PHONE_CALL);
            } else {
                startActivity(this.callIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class DoneClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * Shows the progress bar from page start to page finish and lets processingUrl intercept links
     * before default handling.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (processingUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an intent whose key goes under FILE_KEY; null arguments are left out, so init skips
     * them.
     */
    public static Intent getLvgTermsPolicyIntent(String title, String key) {
        Intent intent = new Intent(LvgApplication.getContext(), LvgTermsPolicyActivity.class);
        if (title != null) {
            intent.putExtra(TITLE_SCREEN_KEY, title);
        }
        if (key != null) {
            intent.putExtra(FILE_KEY, key);
        }
        return intent;
    }

    /**
     * Same as above, but the link goes under WEB_URL, which init uses only when no file key is
     * present.
     */
    public static Intent getIntentOpenUrl(String title, String link) {
        Intent intent = new Intent(LvgApplication.getContext(), LvgTermsPolicyActivity.class);
        if (title != null) {
            intent.putExtra(TITLE_SCREEN_KEY, title);
        }
        if (link != null) {
            intent.putExtra(WEB_URL, link);
        }
        return intent;
    }

    /**
     * Back always closes the screen rather than stepping back through the WebView history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_PHONE_CALL: {
                // An empty grantResults, as when the request is interrupted, counts as a refusal
                // and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall(callIntent, null);
                } else {
                    Toast.makeText(getApplicationContext(),"Permission not granted", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    /**
     * Case-sensitive suffix test on the whole URL, so "a.PDF" or "a.pdf?x=1" do not count as
     * documents.
     */
    public boolean isDocument(String url){
        return url.endsWith(".pdf")||url.endsWith(".doc")||url.endsWith(".docx")||url.endsWith(".xls")||url.endsWith(".xlsx") ;
    }
}
