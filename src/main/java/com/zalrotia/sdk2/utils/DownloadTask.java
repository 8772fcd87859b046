/*
 * Downloads one attachment URL on a background thread into the app's external Documents folder.
 * Progress is tracked in the DownloadFiles record as status 0 (downloading), 1 (finished) or 2
 * (failed), and progress, errors and completion are reported through EventUpdateUI. Requests carry
 * the API token from the app settings plus the session's email and token as headers. The record
 * passed to the constructor is updated and saved at each stage.
 */
package com.zalrotia.sdk2.utils;

import android.os.AsyncTask;
import android.os.Environment;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import restmodule.models.Session;

public class DownloadTask extends AsyncTask<String, String, String> {

    public static final String TAG = "DownloadTask";

    /**
     * Subfolder name under the external Documents directory. It is a non-final static, so changing
     * it affects every later download.
     */
    public static String FILE_PATH = "LVG_Files";
    private DownloadFiles downloadFile;

    public DownloadTask(DownloadFiles downloadFile) {
        this.downloadFile = downloadFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();

            Session session = SessionPrefs.getSession();
            connection.setRequestProperty("Zalrotia-Api-Token",
                    CommonSingleton.getInstance().getAppSetting().getApiToken());
            connection.setRequestProperty("Zalrotia-Auth-Key", session.getEmail());
            connection.setRequestProperty("Zalrotia-Auth-Token", session.getToken());
            connection.connect();
            // getting file length
            int lengthOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // Null when external storage is not mounted or the folder cannot be created. In that
            // case the record is marked failed and an error event is posted.
            File file = getOutputDocumentFile(downloadFile);
            if (file != null) {
                // The path, the reported content length and status 0 are saved before any bytes
                // are read, so observers of the record see an in-progress download.
                downloadFile.setFilePath(file.getAbsolutePath());
                downloadFile.setFileSize(lengthOfFile);
                // downloading
                downloadFile.setStatus(0);
                downloadFile.setDownloadTimestamp(System.currentTimeMillis());
                downloadFile.save();
                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // finished
                downloadFile.setStatus(1);
                downloadFile.save();
            } else {
                // failed
                downloadFile.setStatus(2);
                downloadFile.save();
                EventUpdateUI.postDownloadFileError(downloadFile.getAttachmentId());
            }
        } catch (Exception e) {
            // failed
            downloadFile.setStatus(2);
            downloadFile.save();
            EventUpdateUI.postDownloadFileError(downloadFile.getAttachmentId());
        }

        // onPostExecute still runs after a failure, so subscribers receive a result event after an
        // error event as well.
        return null;
    }

    /**
     * Updating progress bar
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        // Turns the published percentage string back into an int for the UI event.
        EventUpdateUI.postDownloadFileProgress(downloadFile.getAttachmentId(), Integer.parseInt(progress[0]));
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String file_url) {
        EventUpdateUI.postDownloadFileResult(downloadFile.getAttachmentId());

    }

    /**
     * Builds a name from the current time to the second plus the record's extension, with "pdf"
     * used when none is set. Example: ATTACHMENT_<yyyyMMdd_HHmmss>.pdf inside the LVG_Files
     * folder.
     */
    private File getOutputDocumentFile(DownloadFiles metadata) {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File documentsFolder = new File(LvgApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), FILE_PATH);
            if (!documentsFolder.exists()) {
                if (!documentsFolder.mkdirs()) {
                    Log.e("FILE_PATH", "Failed to create directory");
                    return null;
                }
            }
            try {
                File nomedia = new File(documentsFolder.getPath() + File.separator);
                if (nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException e) {
                Log.e("FILE_PATH", "Failed to create attachment");
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String extension = metadata.getFileExtension() == null ? "pdf" : metadata.getFileExtension();
            File mediaStorageDir = new File(documentsFolder.getPath() + File.separator + "ATTACHMENT_" + timeStamp + "." + extension);
            return mediaStorageDir;
        }
        return null;
    }
}
