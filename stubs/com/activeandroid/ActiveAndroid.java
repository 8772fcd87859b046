// Stand-in for ActiveAndroid's entry point: a small working replacement over android.database.sqlite.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the configured database and runs transactions and plain SQL on it.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Opens the database on first use; the tables of the configured models are created with the
     * database or when its version is raised. A second call while initialized does nothing.
     */
    public static void initialize(Configuration configuration, boolean loggingEnabled) {
        Cache.loggingEnabled = loggingEnabled;
        Cache.initialize(configuration);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    public static void execSQL(String sql) {
        Cache.openDatabase().execSQL(sql);
    }

    /**
     * Forgets every loaded model, so later queries build fresh ones.
     */
    public static void clearCache() {
        Cache.clear();
    }

    /**
     * Closes the database and forgets every loaded model; initialize() opens it again.
     */
    public static void dispose() {
        Cache.dispose();
    }
}
