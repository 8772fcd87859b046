/*
 * Transparent progress dialog that opens an attachment in an external viewer. onStart registers
 * with EventBus and picks the attachment, either by position in the ticket's document list or as
 * passed in. downloadPDFContent then copies an HLS-sourced file to app storage, opens an already
 * downloaded file, or starts a DownloadTask. Progress, result and error arrive as EventUpdateUI
 * events matched by attachment id. A shown file triggers a close 500 ms later, and onStop
 * unregisters.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DownloadTask;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;

public class LoadDocumentDialog extends Dialog {
    public static final String TAG = "LoadDocumentDialog";
    private Claims claim;
    /**
     * Download record of the chosen attachment; it is set only on the non-HLS branch of
     * downloadPDFContent.
     */
    private DownloadFiles downloadFile;
    private Attachment attachment;
    private TicketDetailed ticketDetailed;
    /**
     * Index into the ticket's document attachments; it is only used when the ticket constructor
     * was chosen.
     */
    private int selectedPosition;
    private TextView downloadProgress;
    private ProgressBar progressBar;

    public LoadDocumentDialog(Context context, Claims claim, TicketDetailed ticketDetailed, int selectedPosition) {
        super(context);
        this.claim = claim;
        this.ticketDetailed = ticketDetailed;
        this.selectedPosition = selectedPosition;
    }

    public LoadDocumentDialog(Context context, Claims claim, Attachment attachment) {
        super(context);
        this.claim = claim;
        this.attachment = attachment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_load_document);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        downloadProgress = findViewById(R.id.download_progress);
        progressBar = findViewById(R.id.progress_bar);

        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, downloadProgress);
    }

    @Override
    protected void onStart() {
        // Guarded because EventBus throws when an already registered subscriber registers again,
        // and onStart can run more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onStart();

        // A ticket with the position in range wins; for example, position 2 needs at least 3
        // documents. Otherwise the directly passed attachment is used. Otherwise a toast appears
        // and the dialog stays open.
        if (ticketDetailed != null && ticketDetailed.getDocumentAttachmentsCollection().size() > selectedPosition) {
            attachment = ticketDetailed.getDocumentAttachmentsCollection().get(selectedPosition);
            downloadPDFContent(attachment);
        } else if (attachment != null) {
            downloadPDFContent(attachment);
        } else {
            Toast.makeText(getContext(), "Some problem occurred while viewing this Attachment", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here stops events from updating the views of a stopped dialog.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(final EventUpdateUI event) {
        // Events that arrive before an attachment is chosen are ignored.
        if (attachment == null) {
            return;
        }
        // Every branch also matches this attachment's id, so events for other downloads are
        // ignored. On a result, the record is fetched again to get the saved file path.
        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_RESULT && attachment.getId().intValue() == event.attachmentId) {
            showDocumentContent(DownloadFiles.getDownloadFileByAttachmentId(getContext(), claim, attachment, false));
        }

        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_PROGRESS && attachment.getId().intValue() == event.attachmentId) {
            // Progress 42 shows as "42 %"; the %% produces a literal percent sign.
            downloadProgress.setText(String.format("%s %%", event.progress));
        }

        if (event.element == EventUpdateUI.UI.DOWNLOAD_FILE_ERROR && attachment.getId().intValue() == event.attachmentId) {
            progressBar.setVisibility(View.GONE);
            // The spinner is hidden and the error text stays, but the dialog is not closed.
            downloadProgress.setText(LvgApplication.getContext().getString(R.string.cant_load_this_attachment));
        }
    }

    private void downloadPDFContent(Attachment attachment) {
        DownloadFiles file;
        // Not ready but with an HLS URL: the content is copied into app storage under
        // title.extension (e.g. "Report.pdf"), the path is saved on the record, and the file opens
        // at once without waiting for events.
        if (!attachment.isReady() && attachment.hasHlsUrl()) {
            String filePath = FileUtils.copyDocumentToAppStorage(getContext(), attachment.getContent().getPlayback().getHlsUrl(),
                    attachment.getTitle() + "." + attachment.getFileExtension());
            if (filePath != null) {
                file = DownloadFiles.getDownloadFileByAttachmentId(getContext(), claim, attachment, true);
                file.setFilePath(filePath);
                file.save();
                showDocumentContent(filePath);
            } else {
                Toast.makeText(getContext(), "Some problem occurred while viewing this Attachment.", Toast.LENGTH_LONG).show();
            }
        } else {
            downloadFile = DownloadFiles.getDownloadFileByAttachmentId(getContext(), claim, attachment, false);

            // status 1: already downloaded; -1 or 2: (re)start the download
            if (downloadFile.getStatus() == 1) {
                showDocumentContent(downloadFile);
            }

            else if (downloadFile.getStatus() == -1 || downloadFile.getStatus() == 2) {
                String url = attachment.getContent().getDownload().getUrl();
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's serial
                // default executor.
                if (url != null) new DownloadTask(downloadFile).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, "https://" + url);
            }
        }
    }

    /**
     * Opens a file path in an external viewer. FileProvider, with the package name as authority,
     * gives a content URI, and the read grant lets the viewer open it. NEW_TASK allows starting
     * the viewer from a non-activity context.
     */
    private void showDocumentContent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uriForFile = FileProvider
                .getUriForFile(getContext(), getContext().getPackageName(), file);

        intent.setDataAndType(uriForFile, attachment.getMimeType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.no_handler_type), Toast.LENGTH_LONG).show();
        }

        // The delayed close happens whether or not a viewer was found.
        delayedCloseDialog();
    }

    /**
     * Same as the path overload, but the path comes from the download record, and when no viewer
     * exists the dialog is dismissed immediately before the delayed close also fires.
     */
    private void showDocumentContent(DownloadFiles downloadFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(downloadFile.getFilePath());
        Uri uriForFile = FileProvider.getUriForFile(getContext(), getContext().getPackageName(), file);

        intent.setDataAndType(uriForFile, attachment.getMimeType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.no_handler_type), Toast.LENGTH_LONG).show();
            dismiss();
        }

        delayedCloseDialog();
    }

    public void closeDialog() {
        dismiss();
    }

    public void delayedCloseDialog() {
        // new Handler() binds to the calling thread's looper. Callers here run on the main thread,
        // from onStart or from MAIN-mode events, so the close happens on the UI thread 500 ms
        // later.
        new Handler().postDelayed(() -> closeDialog(), 500);
    }
}
