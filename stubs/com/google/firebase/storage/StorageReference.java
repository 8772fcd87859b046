/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Cloud Storage, which no
 * registry serves). Only the members the project calls: a path in the bucket folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /** Copies the file at the uri's path to this path of the bucket, at once. */
    public UploadTask putFile(Uri uri) {
        // Copies on the calling thread, unlike Firebase's background upload.
        return new UploadTask(new File(uri.getPath()), new File(bucket, path));
    }
}
