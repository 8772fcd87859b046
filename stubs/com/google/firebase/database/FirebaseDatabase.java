/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, which no
 * registry serves). Only the members the project calls. It keeps the written values in memory for
 * the running process and syncs nothing.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final String url;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /** The database of the default FirebaseApp, at the URL its options name. */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            FirebaseApp app = FirebaseApp.getInstance();
            String url = app.getOptions().getDatabaseUrl();
            if (url == null) {
                url = "https://" + app.getOptions().getProjectId() + "-default-rtdb.firebaseio.com";
            }
            instance = new FirebaseDatabase(url);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    String getUrl() {
        return url;
    }

    Map<String, Object> getValues() {
        return values;
    }
}
