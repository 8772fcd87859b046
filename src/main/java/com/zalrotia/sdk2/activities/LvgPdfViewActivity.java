package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.PdfLoadHelper;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;

/**
 * Shows a PDF attachment of a claim: a file not uploaded yet from the device, a server one once
 * downloaded into the claim's downloads (DownloadFiles). Claim and attachment are handed over
 * through static fields, as ExternalPdfViewActivity does; without them the screen closes.
 */
public class LvgPdfViewActivity extends LvgAbstractActivity {
    private static final int HELPER_ID = 1;
    private static Claims claim;
    private static Attachment attachment;
    private PDFView pdfView;
    private TextView downloadProgress;
    private ProgressBar progressBar;
    private TextView toolbarTitle;
    private DownloadFiles downloadFile;

    /**
     * position indexes the claim's document attachments, as its attachment list shows them.
     */
    public static void starter(AppCompatActivity activity, Claims claim, TicketDetailed ticketDetailed, int position) {
        starter(activity, claim, ticketDetailed.getDocumentAttachmentsCollection().get(position));
    }

    public static void starter(AppCompatActivity activity, Claims claim, Attachment attachment) {
        LvgPdfViewActivity.claim = claim;
        LvgPdfViewActivity.attachment = attachment;
        activity.startActivity(new Intent(activity, LvgPdfViewActivity.class));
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
        if (attachment == null) {
            finish();
            return;
        }
        toolbarTitle.setText(attachment.getTitle());
        // An attachment made on this device carries its file path as the playback URL.
        if (!attachment.isReady() && attachment.hasHlsUrl()) {
            showPdfContent(new File(attachment.getContent().getPlayback().getHlsUrl()));
            return;
        }
        pdfView.setVisibility(View.GONE);
        downloadFile = DownloadFiles.getDownloadFileByAttachmentId(this, claim, attachment, false);
        if (downloadFile.getStatus() == DownloadFiles.STATUS_DOWNLOAD_SUCCESS) {
            showPdfContent(new File(downloadFile.getFilePath()));
        } else if (downloadFile.getStatus() == DownloadFiles.STATUS_PREPARE
                || downloadFile.getStatus() == DownloadFiles.STATUS_DOWNLOAD_ERROR) {
            String url = Attachment.ifExistGetDownloadUrl(attachment);
            if (url != null) {
                PdfLoadHelper.Callback callback = new PdfLoadHelper.Callback(getApplicationContext(), downloadFile, "https://" + url);
                getLoaderManager().initLoader(HELPER_ID, null, callback).forceLoad();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // Downloads of other attachments report on the same bus.
        if (downloadFile == null || event.attachmentId != downloadFile.getAttachmentId()) {
            return;
        }
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_RESULT) {
            downloadFile = DownloadFiles.getDownloadFileByAttachmentId(this, claim, attachment, false);
            if (downloadFile.getStatus() == DownloadFiles.STATUS_DOWNLOAD_SUCCESS) {
                showPdfContent(new File(downloadFile.getFilePath()));
            }
        }
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_PROGRESS) {
            downloadProgress.setText(String.format("%s %%", event.progress));
        }
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_ERROR) {
            progressBar.setVisibility(View.GONE);
            downloadProgress.setText(R.string.cant_load_this_attachment);
        }
    }

    private void showPdfContent(File file) {
        progressBar.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        pdfView.setVisibility(View.VISIBLE);
        pdfView.fromFile(file)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }
}
