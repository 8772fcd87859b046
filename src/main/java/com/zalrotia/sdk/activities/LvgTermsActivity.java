/*
 * Shows a full-screen page with a title and a document that TermsHelper loads into a WebView,
 * chosen by a key passed in the launch intent, plus a Done button that closes it. getIntent builds
 * that intent, and init reads its extras. A custom WebViewClient shows a progress bar while a page
 * loads. It also catches links: the two sdk: links open this activity again with another document,
 * mailto: opens a mail app, and tel: places a call once the CALL_PHONE permission is granted. The
 * call intent is kept in a field so a call can go ahead after the permission result comes back.
 */
package com.zalrotia.sdk.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk2.R;

public class LvgTermsActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to resume a pending call.
     */
    public static final int PERMISSIONS_REQUEST_PHONE_CALL = 100;

    private static final String TITLE_SCREEN_KEY = "TITLE_SCREEN_KEY";
    private static final String FILE_KEY = "FILE_KEY";

    private TextView tvTitle;
    private TextView tvDone;
    private View btnDone;
    private WebView webView;
    private ProgressBar progress;

    /**
     * Kept across the permission request so the call can be placed after the user grants it.
     */
    private Intent callIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, so this comes before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        initViews();
        initListeners();
        init();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.title);
        tvDone = findViewById(R.id.done);
        btnDone = findViewById(R.id.done_box);
        webView = findViewById(R.id.web_view);
        progress = findViewById(R.id.progress_bar);
    }

    private void initListeners() {
        btnDone.setOnClickListener(new DoneClickListener());
    }

    private void init() {

        // Both typefaces are loaded from asset paths held in string resources.
        Typeface typefaceBold = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.typeface_avenir_next_ltpro_bold));
        Typeface typefaceMedium = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));
        tvDone.setTypeface(typefaceBold);
        tvTitle.setTypeface(typefaceMedium);

        Bundle bundle = getIntent().getExtras();
        // With no extras the title stays as laid out and no document loads; a missing title extra
        // becomes an empty title.
        if (bundle != null) {
            String titleScreen = bundle.getString(TITLE_SCREEN_KEY);
            tvTitle.setText((titleScreen == null ? "" : titleScreen));

            String keyFile = bundle.getString(FILE_KEY);
            if (keyFile != null) {
                // The client is set before loading so the first page already drives the progress
                // bar and has its links caught.
                webView.setWebViewClient(new CustomWebViewClient());
                TermsHelper.showFile(keyFile, webView);
            }
        }
    }

    private class DoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // endsWith matches the marker after any prefix; the document opens as a new activity
            // on top, and returning true stops the WebView from loading the URL itself.
            if (url.endsWith("sdk:zalrotia_terms")) {
                Intent intent = getIntent(getString(R.string.sdk_terms_and_conditions), "ZALROTIA_TERMS");
                startActivity(intent);
                return true;

            } else if (url.endsWith("sdk:zalrotia_privacy")) {
                Intent intent = getIntent(getString(R.string.sdk_privacy_policy), "ZALROTIA_PRIVACY");
                startActivity(intent);
                return true;

            } else if (url.startsWith("mailto:")) {
                // If no app handles the mail intent, the exception is caught, and the link is
                // still consumed and not loaded.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;

            } else if (url.startsWith("tel:")) {
                // A null intent makes makeCall build a new call intent from the tel: URL.
                makeCall(null, url);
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
     * A null intent means a new ACTION_CALL intent is built from uri; otherwise the stored
     * callIntent is used. Without the permission it only sends the request, and the result later
     * comes back here through onRequestPermissionsResult. Any exception is printed and the call is
     * dropped.
     */
    private void makeCall(Intent intent, String uri) {
        try {

            if (intent == null) {
                callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(uri));
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_PHONE_CALL);

            } else {
                startActivity(callIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so callers can launch the screen without an instance, using the application context;
     * a null argument leaves out its extra, which init treats as an empty title or no document.
     */
    public static Intent getIntent(String titleScreen, String keyFile) {

        Intent intent = new Intent(LvgApplication.getContext(), LvgTermsActivity.class);

        if (titleScreen != null) {
            intent.putExtra(TITLE_SCREEN_KEY, titleScreen);
        }

        if (keyFile != null) {
            intent.putExtra(FILE_KEY, keyFile);
        }

        return intent;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_PHONE_CALL) {

            // An empty result array, as when the request is interrupted, counts as denied.
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (permissionGranted) {
                // A non-null intent makes makeCall reuse the callIntent stored before the request.
                makeCall(callIntent, null);

            } else {
                String main_message = getString(R.string.permission_not_granted);
                // A denial shows an error alert whose OK action does nothing.
                LvgDialogs.showErrorAlert(this, "lvg_terms_activity_show_error", "", main_message, new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {

                    }
                });
            }
        }
    }

}
