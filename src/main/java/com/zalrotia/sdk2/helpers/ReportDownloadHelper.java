/*
 * Fetches a claim's PDF report in two server steps and reports the outcome through a
 * ReportCallback. getCurrentReport either replays a stored error, downloads from a URL already
 * obtained for that claim, or asks the server for the report. A ready report's URL is cached and
 * downloaded into the app's external documents folder, then copied under the name given in
 * Content-Disposition. Failures are stored per claim as one of the ERROR_ strings, and isWorking
 * marks a download in flight. The singleton keeps this state between calls, while getInstance
 * swaps in the latest callback.
 */
package com.zalrotia.sdk2.helpers;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import restmodule.models.ticket.report.ReportModel;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class ReportDownloadHelper {

    public static final String ERROR_WAITING = "ERROR_WAITING";
    public static final String ERROR_CONNECTION = "ERROR_CONNECTION";
    public static final String ERROR_SERVER = "ERROR_SERVER";
    public static final String ERROR_DOWNLOAD = "ERROR_DOWNLOAD";
    public static final String STATUS_WAITING = "STATUS_WAITING";
    private static String TAG = "ReportDownloadHelper";
    /**
     * Per-claim status shown on the next getCurrentReport; an entry equal to STATUS_WAITING is not
     * treated as an error there.
     */
    private final HashMap<Integer, String> errorForReportId = new HashMap<>();
    /**
     * Report URLs already returned by the server, so a later request for the same claim skips
     * straight to the download.
     */
    private final HashMap<Integer, String> contentUrlId = new HashMap<>();
    private static ReportDownloadHelper sInstance;
    private ReportCallback callback;
    /**
     * Set only when a download starts and cleared in both download callbacks.
     */
    private boolean isWorking;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    /**
     * Stores any status for a claim; the next getCurrentReport shows it once unless it equals
     * STATUS_WAITING.
     */
    public void setForceError(int id, String type) {
        errorForReportId.put(id, type);
    }

    private ReportDownloadHelper() {
    }

    public static ReportDownloadHelper getInstance(ReportCallback cb) {
        if (sInstance == null) {
            sInstance = new ReportDownloadHelper();
        }

        // Each call replaces the callback, so alerts go only to the latest caller.
        sInstance.callback = cb;

        return sInstance;
    }

    private ReportPresenter getPresenter() {
        return ReportPresenter.getInstance();
    }

    public void getCurrentReport(int claimId) {
        Log.d(TAG, "getCurrentReport");
        // A stored error is shown and then the whole map is cleared for every claim, so the next
        // call tries again. With no callback the error stays stored and nothing else happens.
        if (errorForReportId.containsKey(claimId) && !STATUS_WAITING.equals(errorForReportId.get(claimId))) {
            if (callback != null) {
                callback.showAlert(errorForReportId.get(claimId));
                errorForReportId.clear();
            }
        } else {
            if (contentUrlId.containsKey(claimId)) {
                downloadPdf(claimId, contentUrlId.get(claimId));
            } else {
                createPdf(claimId);
            }
        }
    }

    private void createPdf(final int reportId) {
        // Returns without any alert while a download is in flight.
        if (isWorking) {
            return;
        }

        Log.d(TAG, "downloadPdf");

        RestManager.getTicket().getReport(new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult result, Response response) {
                Log.d(TAG, "RestManager.getTicket().getReport success");
                isWorking = false;
                // A report that is not ready shows STATUS_WAITING and stores nothing, so the next
                // call asks the server again.
                if (!result.content.download.isReady) {
                    if (callback != null) {
                        callback.showAlert(STATUS_WAITING);
                    }
                } else {
                    String url = result.content.download.url;
                    if (TextUtils.isEmpty(url)) {
                        errorForReportId.put(reportId, ERROR_SERVER);
                        if (callback != null) {
                            callback.showAlert(ERROR_SERVER);
                        }
                    } else {
                        contentUrlId.put(reportId, url);
                        downloadPdf(reportId,url);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "RestManager.getTicket().getReport failure");
                isWorking = false;
                // HTTP errors keep ERROR_WAITING, network errors become ERROR_CONNECTION, and
                // unexpected or conversion errors become ERROR_SERVER.
                String error_id = ERROR_WAITING;
                if (RetrofitError.Kind.NETWORK == error.getKind()) {
                    error_id = ERROR_CONNECTION;
                }
                if (RetrofitError.Kind.UNEXPECTED == error.getKind() ||
                        RetrofitError.Kind.CONVERSION == error.getKind()) {
                    error_id = ERROR_SERVER;
                }
                errorForReportId.put(reportId, error_id);
                if (callback != null) {
                    callback.showAlert(error_id);
                }
            }
        }, reportId);
    }

    private void downloadPdf(final int reportId, String link) {
        // A second download while one runs stores ERROR_WAITING for this claim, so the next
        // getCurrentReport shows that alert.
        if (isWorking) {
            errorForReportId.put(reportId, ERROR_WAITING);
            if (callback != null) {
                callback.showAlert(ERROR_WAITING);
            }
            return;
        }
        isWorking = true;

        Log.d(TAG, "downloadPdf -> " + link);

        Uri myURI = Uri.parse(link);

        Log.d(TAG, "getLastPathSegment -> " + myURI.getLastPathSegment());
        // The download first goes to a file named after the presenter's pdfSystemNameId.
        File target = new File(LvgApplication.getContext().getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS), getPresenter().pdfSystemNameId + "");
        RestManager.getTicket().downloadFile(new Callback<File>() {
            @Override
            public void success(File fyl, Response response) {
                Log.d(TAG, "RestManager.getTicket().downloadFile success. " + response);
                String fileName = null;
                // For a header value ending in filename*=UTF-8''Report%20%2312.pdf, the split
                // keeps "Report%20%2312.pdf" and the replacements give "Report #12.pdf". Without
                // that marker the whole header value is used as the name, and the last matching
                // header wins.
                for (Header header : response.getHeaders()) {
                    if (header.getName().equals("Content-Disposition")) {
                        fileName = header.getValue();
                        String[] parts = fileName.split("=UTF-8''");
                        if (parts.length > 1) {
                            fileName = parts[1].replace("%23", "#").replace("%20", " ").replace("\"", "").replace("/", "").trim();
                        }
                    }
                }
                fyl = replaceFileFromTempPath(fyl, fileName);

                // Cleared only after the copy, so no new download can start while the file is
                // still being moved.
                isWorking = false;
                getPresenter().pdfFilePath = fyl.getAbsolutePath();
                if (callback != null) {
                    callback.pdfReady(fyl.getAbsolutePath());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "RestManager.getTicket().downloadFile failure");
                isWorking = false;
                // Here HTTP errors default to ERROR_DOWNLOAD instead of ERROR_WAITING, while the
                // other kinds map as in the report request.
                String error_id = ERROR_DOWNLOAD;
                if (RetrofitError.Kind.NETWORK == error.getKind()) {
                    error_id = ERROR_CONNECTION;
                }
                if (RetrofitError.Kind.UNEXPECTED == error.getKind() ||
                        RetrofitError.Kind.CONVERSION == error.getKind()) {
                    error_id = ERROR_SERVER;
                }
                errorForReportId.put(reportId, error_id);
                if (callback != null) {
                    callback.showAlert(error_id);
                }
            }

        }, link,target.getAbsolutePath());
    }

    private File replaceFileFromTempPath(File saveFile, String filename) {
        // With no name, or when the copy fails, the downloaded file is returned as is; after a
        // successful copy the first file is left in place.
        if (TextUtils.isEmpty(filename)) {
            return saveFile;
        }
        File fileSave = new File(LvgApplication.getContext().getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS), filename);

        try {
            FileUtils.copyFile(saveFile, fileSave);
            return fileSave;
        } catch (IOException e) {
            e.printStackTrace();
            return saveFile;
        }
    }

    public interface ReportCallback {
        /**
         * Receives one of the ERROR_ strings or STATUS_WAITING.
         */
        void showAlert(@Status String status);

        void pdfReady(String path);
    }
}
