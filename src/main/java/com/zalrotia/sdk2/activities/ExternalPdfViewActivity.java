/*
 * Downloads a PDF from a URL and displays it. starter stores the URL and title in static fields
 * before launching, and onStart reads them, so starter must be called first. onStart derives a
 * cache file from the URL's last path segment and hands it to a PdfLoadHelper loader. Download
 * progress, result and error arrive as EventUpdateUI events, and only a result with an existing
 * file makes the PDFView visible.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.PdfLoadHelper;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExternalPdfViewActivity extends LvgAbstractActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = "ExternalPdfViewActivity";
    private static final int HELPER_ID = 1;
    /**
     * Static fields are shared by every instance, and a later starter call overwrites them.
     */
    private static String title;
    private static String externalUrl;
    private PDFView pdfView;
    private File cachedPdfFile;
    private TextView downloadProgress;
    private ProgressBar progressBar;
    private TextView toolbarTitle;

    public static void starter(AppCompatActivity activity, String title, String url){
        ExternalPdfViewActivity.externalUrl = url;
        ExternalPdfViewActivity.title = title;
        activity.startActivity(new Intent(activity, ExternalPdfViewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_pdf_view_activity);
        pdfView = findViewById(R.id.pdf_view);
        downloadProgress = findViewById(R.id.download_progress);
        progressBar = findViewById(R.id.progress_bar);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, downloadProgress);
        findViewById(R.id.ivNavigationIcon).setOnClickListener(v -> onBackPressed());
        toolbarTitle = findViewById(R.id.toolbarTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The viewer stays hidden until a download result arrives.
        pdfView.setVisibility(View.GONE);
        if (externalUrl == null){
            finish();
            return;
        }
        // A URL whose path ends in docs/report.pdf gives report.pdf; without a segment the screen
        // closes.
        String filename = Uri.parse(ExternalPdfViewActivity.externalUrl).getLastPathSegment();
        if (filename == null){
            finish();
            return;
        }
        if(title == null){
            // The fallback is written to the static field, so it remains until starter is called
            // again.
            title = filename;
        }
        setTitle(title);
        cachedPdfFile = new File(FileUtils.getCacheDir() , filename);
        PdfLoadHelper.Callback callback = new PdfLoadHelper.Callback(getApplicationContext(), cachedPdfFile, ExternalPdfViewActivity.externalUrl);
        // The fixed id means initLoader reuses an existing loader, and forceLoad starts the
        // download on each onStart.
        getLoaderManager().initLoader(HELPER_ID, null, callback).forceLoad();

    }

    /**
     * Titles go to the custom toolbar text view rather than the window title.
     */
    @Override public void setTitle(CharSequence title) {
        toolbarTitle.setText(title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event){
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_RESULT) {
            // The file must exist before it is shown, since the result event alone does not prove
            // a download.
            if (cachedPdfFile != null && cachedPdfFile.exists()) {
                showPdfContent(cachedPdfFile);
            }
        }
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_PROGRESS){
            // A progress of 42 displays as "42 %", with %% producing the literal sign.
            downloadProgress.setText(String.format("%s %%", event.progress));
        }
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_ERROR){
            // On error the spinner is hidden and a fixed message replaces the progress text.
            progressBar.setVisibility(View.GONE);
            downloadProgress.setText("Can't load this Document");
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void loadComplete(int nbPages) {

    }

    private void showPdfContent(File file) {
        // Guards against the view not having been found.
        if (pdfView == null){
            return;
        }
        pdfView.setVisibility(View.VISIBLE);
        // Opens at page 0 with annotations rendered and a scroll handle attached.
        pdfView.fromFile(file)
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
