/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage, which no
 * registry serves). Only the members the project calls. The bucket of the default FirebaseApp is a
 * folder in the app's files: firebase-storage/{bucket}.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            FirebaseApp app = FirebaseApp.getInstance();
            instance = new FirebaseStorage(new File(app.getApplicationContext().getFilesDir(),
                    "firebase-storage/" + app.getOptions().getStorageBucket()));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
