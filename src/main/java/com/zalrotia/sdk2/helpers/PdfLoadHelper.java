/*
 * An Android Loader that, on a forced load, starts one background download on AsyncTask's thread
 * pool. With a DownloadFiles record it runs a DownloadTask; with a target file it runs an
 * ExternalDownloadFile. Stopping the loader cancels whichever of them is still running. The nested
 * Callback builds the loader for a LoaderManager from the same record-or-target choice, and its
 * finish and reset hooks do nothing.
 */
package com.zalrotia.sdk2.helpers;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk2.utils.DownloadTask;
import com.zalrotia.sdk2.utils.ExternalDownloadFile;

import java.io.File;

public class PdfLoadHelper extends Loader<String> {

    private final DownloadFiles downloadFile;
    private final File target;
    private final String url;

    private DownloadTask downloadTask;
    private ExternalDownloadFile externalDownloadFile;

    /**
     * Each constructor sets exactly one of downloadFile and target, and onForceLoad picks the
     * download from whichever one is set.
     */
    public PdfLoadHelper(Context context, DownloadFiles file, String url) {
        super(context);
        downloadFile = file;
        this.url = url;
        target = null;
    }

    public PdfLoadHelper(Context context, File target, String url) {
        super(context);
        downloadFile = null;
        this.url = url;
        this.target = target;
    }

    @Override
    protected void onStartLoading() {
        // No forceLoad call is made here, so a download starts only when a caller forces a load.
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // cancel(true) also interrupts a running task thread; tasks already cancelled are skipped.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        if (externalDownloadFile != null && !externalDownloadFile.isCancelled()) {
            externalDownloadFile.cancel(true);
        }
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // The record takes precedence over the target, and a null url starts nothing in either
        // case.
        if (downloadFile != null && url != null) {
            downloadTask = new DownloadTask(downloadFile);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else if (target != null && url != null) {
            externalDownloadFile = new ExternalDownloadFile(target, url);
            externalDownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static class Callback implements LoaderManager.LoaderCallbacks<String> {

        private final Context ctx;
        private final DownloadFiles downloadFile;
        private final File target;
        private final String url;

        public Callback(Context appCtx, DownloadFiles file, String url) {
            ctx = appCtx;
            downloadFile = file;
            this.url = url;
            target = null;
        }

        public Callback(Context appCtx, File target, String url) {
            ctx = appCtx;
            downloadFile = null;
            this.url = url;
            this.target = target;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // When no record was given this uses the target constructor, even if target is also
            // null, in which case a forced load starts nothing.
            if (downloadFile != null) {
                return new PdfLoadHelper(ctx, downloadFile, url);
            } else {
                return new PdfLoadHelper(ctx, target, url);
            }

        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    }
}
