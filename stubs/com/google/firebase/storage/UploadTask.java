/*
 * Stand-in for com.google.firebase.storage.UploadTask (Firebase Cloud Storage, which no registry
 * serves). Only the members the project calls. The copy is done when the task is made, so a
 * listener added later is called at once with the outcome.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask {

    private final TaskSnapshot snapshot = new TaskSnapshot();
    private Exception failure;

    UploadTask(File source, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            failure = e;
        }
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (failure == null) {
            // Called on the caller's thread at once; Firebase calls listeners on the main thread.
            listener.onSuccess(snapshot);
        }
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }

    /** The state of a finished upload. */
    public class TaskSnapshot {
    }
}
