// Stand-in for ActiveAndroid's ContentProvider: a small working replacement over android.database.sqlite.
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Cache;

/**
 * Serves the model tables of the initialized database: content://authority/table_name.
 */
public class ContentProvider extends android.content.ContentProvider {

    @Override
    public boolean onCreate() {
        // Initializes nothing, unlike ActiveAndroid's provider, whose onCreate initializes
        // ActiveAndroid itself.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return Cache.openDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Sends no change notification, unlike ActiveAndroid's provider.
        return ContentUris.withAppendedId(uri, Cache.openDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return Cache.openDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return Cache.openDatabase().delete(table(uri), selection, selectionArgs);
    }

    private static String table(Uri uri) {
        return "\"" + uri.getPathSegments().get(0) + "\"";
    }
}
