/*
 * Shows the finished report as a PDF once the shared ReportPresenter has a result for it. onResume
 * shows the spinner and starts onPostResume, which polls every 500 ms until presenter.reportResult
 * is set. It then either renders the stored pdfFilePath or asks ReportDownloadHelper for the
 * report by resultId; the helper is given this fragment as its ReportCallback, so pdfReady and
 * showAlert are where that request can finish. A STATUS_WAITING alert re-enters the same polling
 * path after two seconds, a bounded number of times. repeatHandler and alertDialog are shared
 * state, and onPause clears both so no retry or dialog outlives the pause.
 */
package com.zalrotia.sdk2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.view.CustomAlertView;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.helpers.ReportDownloadHelper;

import java.io.File;

public class ReportShareScreen extends Fragment implements ReportDownloadHelper.ReportCallback {

    /**
     * Delay in milliseconds before onPostResume is retried after a STATUS_WAITING status.
     */
    private static final int REPEAT_DELAY = 2000;
    /**
     * Because showAlert tests awaitingAttempts <= this value, counts 0 through 5 each schedule a
     * retry, so six retries happen before the waiting message is shown.
     */
    private static final int MAX_REPEAT_ATTEMPTS = 5;

    static final String TAG = "ReportShareScreen";

    /**
     * Counts 500 ms polls for presenter.reportResult. It is reset only in onCreateView, so polls
     * from several resumes of the same view add up.
     */
    int reportResultAttempt = 0;
    /**
     * Counts STATUS_WAITING retries and is never reset, so the limit applies for the whole life of
     * this fragment instance.
     */
    int awaitingAttempts = 0;
    /**
     * Passed to the activity's onServerError when the alert's OK button is tapped. It is set for
     * the download and waiting errors and is never cleared afterwards.
     */
    boolean isFinish = false;

    private PDFView pdfView;
    private DialogFragment alertDialog;
    private CustomAlertView customAlertView;
    /**
     * Main-looper handler that holds at most one pending retry. Each scheduler removes the old one
     * before creating a new one.
     */
    private Handler repeatHandler;

    private ReportPresenter mPresenter;
    /**
     * Lazily binds the singleton. showAlert reads mPresenter directly, which relies on
     * onCreateView having already called this getter.
     */
    private ReportPresenter getPresenter() {
        if (mPresenter == null) { mPresenter = ReportPresenter.getInstance(); }
        return mPresenter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_screen, container, false);
        setHasOptionsMenu(true);
        pdfView = (PDFView) rootView.findViewById(R.id.pdf_view);
        // The alert view belongs to the host activity's layout, not to this fragment's, so it is
        // looked up through the presenter.
        customAlertView = (CustomAlertView) getPresenter().findActivityViewById(R.id.customAlertView);
        reportResultAttempt = 0;
        return rootView;
    }

    /**
     * Returns null while the fragment is detached; otherwise it casts the host, which must be an
     * LvgBaseReportActivity or the cast throws.
     */
    final LvgBaseReportActivity getReportActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) { return null; }
        return (LvgBaseReportActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        LvgBaseReportActivity activity = getReportActivity();
        if (null == activity) { return; }
        activity.updateUI();
        activity.setTitle(getPresenter().getShareScreenTitle());
        // The spinner stays visible until showPdf, showAlert, pdfReady or onPause hides it.
        activity.showSpinner(true);
        onPostResume();
    }

    private void onPostResume() {
        // After 61 polls that found no result (about 30 seconds at 500 ms each), it stops waiting
        // and reports a server error.
        if (reportResultAttempt > 60) {
            showAlert("ERROR_SERVER");
        } else if (getPresenter().reportResult == null) {
            reportResultAttempt++;
            // Drops any earlier pending poll so that only one retry chain runs at a time.
            removeHandlerIfExists();
            repeatHandler = new Handler(Looper.getMainLooper());
            repeatHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPostResume();
                }
            }, 500);
        } else {
            if (getReportActivity() == null) { return; }
            // A path that is already known is rendered directly. openFile clears it, so the next
            // pass downloads the report again.
            if (getPresenter().pdfFilePath != null) {
                showPdf(getPresenter().pdfFilePath);
            } else {
                int resultId = getPresenter().reportResult.resultId;
                // Starts the download. Its result comes back through pdfReady or showAlert and not
                // through a return value.
                ReportDownloadHelper.getInstance(this).getCurrentReport(resultId);
            }
        }
    }

    /**
     * Clears any open alert and dialog and hides the spinner, then loads the file into the PDF
     * view on the UI thread. A null path does only the clearing.
     */
    public void showPdf(String pdf) {
        customAlertView.dismiss();
        removeDialogsIfExists();
        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) { return; }
        activity.showSpinner(false);
        activity.runOnUiThread(() -> {
            if (pdf != null) {
                pdfView.fromFile(new File(pdf))
                        .defaultPage(0)
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(getContext()))
                        .onError(new OnErrorListener() {
                            @Override
                            public void onError(Throwable t) {
                                // If rendering fails, the file is handed to an external viewer,
                                // but only while the activity is resumed.
                                Log.e(TAG, "catch error! " + t.getMessage());
                                LvgBaseReportActivity baseActivity = getReportActivity();
                                if (baseActivity != null &&
                                        baseActivity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                    openFile(baseActivity);
                                }
                            }
                        })
                        .load();
            }
        });
    }

    /**
     * Turns a status string into an alert message. When the activity is not resumed, the status is
     * dropped after the dialogs have been removed.
     */
    @Override
    public void showAlert(String status) {
        removeDialogsIfExists();
        if (getReportActivity() == null) { return; }
        if (getReportActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {

            String title = null;
            String message = null;
            switch (status) {
                case "ERROR_SERVER":
                    message = getString(R.string.server_con_unavailable);
                    break;
                case "ERROR_DOWNLOAD":
                case "ERROR_WAITING":
                    // The configured settings message is preferred, and the default generation
                    // message is used when it is empty.
                    message = mPresenter.getSettingsMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = mPresenter.getDefaultGenerationMessage();
                    }
                    isFinish = true;
                    break;
                case "STATUS_WAITING":
                    // Instead of alerting, polls again after REPEAT_DELAY. For example, a seventh
                    // STATUS_WAITING (awaitingAttempts already 6) falls through to the message
                    // below.
                    if (awaitingAttempts <= MAX_REPEAT_ATTEMPTS) {
                        awaitingAttempts++;
                        removeHandlerIfExists();
                        repeatHandler = new Handler(Looper.getMainLooper());
                        repeatHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPostResume();
                            }
                        }, REPEAT_DELAY);
                        // Returns without an alert, so the spinner stays on while the retry is
                        // pending.
                        return;
                    }
                    message = mPresenter.getSettingsMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = mPresenter.getDefaultGenerationMessage();
                    }
                    // Records ERROR_WAITING for this resultId in the helper, so that the waiting
                    // state is treated as an error from now on.
                    ReportDownloadHelper.getInstance(null)
                            .setForceError(getPresenter().reportResult.resultId, "ERROR_WAITING");
                    isFinish = true;
                    break;
                case "ERROR_CONNECTION":
                    message = getString(R.string.report_internet_alert);
                    title = getString(R.string.internet_connection_required);
                    break;
                default:
                    message = getString(R.string.server_internal_error);
                    break;
            }
            getReportActivity().showSpinner(false);
            customAlertView
                    .setTitle(title)
                    .setMessage(message)
                    .setButtonPositive(getString(R.string.OK), view -> {
                        customAlertView.dismiss();
                        // The activity decides what to do from isFinish.
                        getReportActivity().onServerError(isFinish);
                    })
                    .setButtonsColor(getResources().getColor(R.color.black))
                    .show();
        }
    }

    private void removeHandlerIfExists() {
        if (repeatHandler != null) {
            // Passing null removes every pending runnable on this handler, not only the last one
            // posted.
            repeatHandler.removeCallbacksAndMessages(null);
            repeatHandler = null;
        }
    }

    /**
     * Ignores results that arrive while the activity is not resumed and ignores empty paths; a
     * valid path is shown through showPdf.
     */
    @Override
    public void pdfReady(final String pdf) {
        if (getReportActivity() == null) { return; }
        if (getReportActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            if (TextUtils.isEmpty(pdf)) {
                return;
            }
            getReportActivity().showSpinner(false);
            showPdf(pdf);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.report_share_menu_xml, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) { return super.onOptionsItemSelected(item); }
        int itemId = item.getItemId();
        // Sharing is offered only once a local PDF path exists; otherwise the item falls through
        // to the superclass.
        if (itemId == R.id.menuShare && getPresenter().pdfFilePath != null) {
            // Builds the content URI with the authority from the shared configuration, while
            // openFile uses the package name as its authority.
            Uri path = FileProvider.getUriForFile(activity,
                    CommonSingleton.getInstance().getLvgConf().getAuthority(),
                    new File(getPresenter().pdfFilePath));
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("application/pdf");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, path);
            activity.startActivity(sharingIntent);
            return true;
        }
        if (itemId == R.id.menuClose) {
            menuClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the PDF in an external app when in-app rendering fails. It does nothing unless the
     * activity is resumed.
     */
    final void openFile(LvgBaseReportActivity activity) {
        if (activity == null || activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        String fileLocation = getPresenter().pdfFilePath;
        // Cleared before launching, so that if the activity comes back, onPostResume requests the
        // report again instead of re-rendering this file.
        getPresenter().pdfFilePath = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(fileLocation);
        Uri path = FileProvider.getUriForFile(LvgApplication.getContext(),
                LvgApplication.getContext().getPackageName(), file);
        // The intent declares the word-processing document MIME type for this file, and read
        // permission on the URI is granted to the receiving app.
        intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // The report activity closes only when an external viewer was started; if none exists,
            // a toast is shown and the activity stays open.
            activity.finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), LvgApplication.getContext().getString(R.string.no_handler_type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before closing. The cancel callback finishes the activity, while ok
     * leaves everything as it is.
     */
    public void menuClose() {
        removeDialogsIfExists();
        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) { return; }
        alertDialog = LvgDialogs.showErrorAlert(activity, "want_to_close", " ",
                getString(R.string.verify_successfully_delivered), R.string.no, R.string.yes, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void cancel() {
                        if (getReportActivity() != null) {
                            getReportActivity().finish();
                        }
                    }

                    @Override
                    public void ok() {}
                }
        );
    }

    @Override
    public void onPause() {
        // Stops any pending poll or waiting retry so nothing fires while the fragment is paused.
        removeHandlerIfExists();
        removeDialogsIfExists();
        if (getReportActivity() != null) {
            getReportActivity().showSpinner(false);
        }
        ReportDownloadHelper.getInstance(null);
        super.onPause();
    }

    /**
     * Dismiss failures are only printed, and the finally block always drops the reference so a
     * stale dialog is never dismissed twice.
     */
    private void removeDialogsIfExists() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            alertDialog = null;
        }
    }
}
