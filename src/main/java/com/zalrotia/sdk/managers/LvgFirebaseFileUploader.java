/*
 * Each public method picks a FileUtils method that makes the file, then runs it together with the
 * upload on an LvgAsyncTask. upload names the file by app, device id and current time and starts a
 * Firebase Storage putFile, whose success or failure is only written to the log. Errors that reach
 * the task's error callback are logged as well.
 */
package com.zalrotia.sdk.managers;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.zalrotia.sdk.async.AsyncSupplier;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;

/**
 * Uploads the logs and the database to Firebase Storage when a push command asks for them, under
 * {app name}/{device id}/{time}_{file name}.
 */
public class LvgFirebaseFileUploader {

    private static final String TAG = LvgFirebaseFileUploader.class.getSimpleName();

    public static void asyncUploadLogs() {
        asyncUpload(FileUtils::getLogFileAsZip);
    }

    public static void asyncUploadDatabase() {
        asyncUpload(FileUtils::getDatabaseFileCopy);
    }

    public static void asyncUploadDatabaseAndLogs() {
        asyncUpload(FileUtils::getDatabaseAndLogsAsZip);
    }

    /**
     * The file is made and uploaded off the main thread.
     */
    private static void asyncUpload(AsyncSupplier<File> file) {
        new LvgAsyncTask<>(() -> {
            upload(file.get());
            return null;
        }, null, e -> Log.e(TAG + ", upload failed: " + e.getMessage())).execute();
    }

    private static void upload(File file) {
        // A null or missing file stops here with only a log line, and nothing is uploaded.
        if (file == null || !file.exists()) {
            Log.e(TAG + ", nothing to upload");
            return;
        }
        // The time prefix keeps later uploads of the same file name from overwriting earlier ones,
        // unless two of them get the same timestamp.
        String path = CommonUtils.getAppName() + "/" + CommonUtils.getDeviceAppUUID() + "/"
                + DateUtilities.getDateTimeAsISOString(DateUtilities.getCurrentDateAsDate()) + "_" + file.getName();
        // putFile returns at once; the listeners run when the transfer has finished.
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file))
                .addOnSuccessListener(snapshot -> Log.d(TAG + ", uploaded " + path))
                .addOnFailureListener(e -> Log.e(TAG + ", upload of " + path + " failed: " + e.getMessage()));
    }
}
