/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, which no
 * registry serves). Only the members the project calls: a location whose writes land in the
 * in-memory values of its FirebaseDatabase, keyed by path.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** Writes each entry under this location; a null value removes that child. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String key = child(entry.getKey()).path;
            if (entry.getValue() == null) {
                database.getValues().remove(key);
            } else {
                database.getValues().put(key, entry.getValue());
            }
        }
        // Done at once here; the real task completes when the server confirms the write.
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return database.getUrl() + "/" + path;
    }
}
