/*
 * Downloads the file at the URL given to the constructor into a target file as an AsyncTask, and
 * reports progress and outcome as UI events. doInBackground connects, streams the body into the
 * target and publishes a percent string per chunk read. onProgressUpdate turns that string into a
 * progress event, and onPostExecute posts the result event once the background work returns. A
 * null target or any exception posts a download error event instead. Every event is posted with
 * the id 0.
 */
package com.zalrotia.sdk2.utils;

import android.os.AsyncTask;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.preferences.SessionPrefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ExternalDownloadFile extends AsyncTask<String, String, String> {

    public static final String TAG = "ExternalDownloadFile";
    /**
     * Destination of the download; when null, nothing is read into a file and an error event is
     * posted.
     */
    private final File target;
    /**
     * Source address; doInBackground reads it from here rather than from its arguments.
     */
    private final String externalUrl;


    public ExternalDownloadFile(File target, String url) {
        super();
        this.target = target;
        this.externalUrl = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URL url = new URL(externalUrl);
            URLConnection connection = url.openConnection();
            SessionPrefs.getSession();

            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            if (target != null) {
                // Output stream to write file
                OutputStream output = new FileOutputStream(target);

                // Copy buffer of 1 KB; a read may return fewer bytes, so count bounds each write.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // The percent is total * 100 / length in long arithmetic, e.g. 512 of 2048
                    // bytes gives 25; it travels as a String because that is the task's progress
                    // type.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            } else {
                EventUpdateUI.postDownloadFileError(0);
            }

        } catch (Exception e) {
            EventUpdateUI.postDownloadFileError(0);
        }
        // The result is always null, so onPostExecute receives null.
        return null;
    }

    /**
     * Posts the download progress
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        // Parses the percent string built in doInBackground back to an int for the progress event.
        EventUpdateUI.postDownloadFileProgress(0, Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String file_url) {
        // Runs after doInBackground returns, including when an error event was already posted
        // there.
        EventUpdateUI.postDownloadFileResult(0);
    }
}
