/*
 * Test-side content providers that stand in for the phone's content. Picked keeps one static list
 * of files shared by every instance: add appends a file and returns a document URI whose last path
 * segment is that file's index, and query, openFile and getType read the index back to find the
 * file, so a URI works only after add has issued it. Media keeps its rows in an in-memory SQLite
 * table made in onCreate and sends every query, insert, delete and update to that one table,
 * whatever URI is given. mimeType serves Picked's query and getType.
 */
package com.zalrotia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The runner's phone: the content another app hands the app (a document picker's or Google Photos'
 * picks, step pick; tests hand picks over through it too) and the phone's media store (step media).
 */
public final class PhoneContent {
    private PhoneContent() {
    }

    /**
     * Takes the text after the last dot and lowercases it with Locale.US, so the lookup does not
     * depend on the default locale; "Clip.MP4" looks up "mp4". A name without a dot has
     * lastIndexOf -1, so the whole name is used as the extension, and an unknown extension falls
     * back to application/octet-stream.
     */
    static String mimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    /** Files another app picked, as content://AUTHORITY/document/N with their name, size, type and date. */
    public static class Picked extends ContentProvider {
        public static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * A file's position in this list is its document number; entries are only appended, so
         * every URI issued earlier keeps pointing at the same file.
         */
        private static final List<File> files = new ArrayList<>();

        /**
         * The first file added gets .../document/0 and the second .../document/1; adding the same
         * file twice gives it two numbers.
         */
        public static Uri add(File file) {
            files.add(file);
            return Uri.parse("content://" + AUTHORITY + "/document/" + (files.size() - 1));
        }

        private static File file(Uri uri) {
            // The last segment must parse as an int inside the list; otherwise
            // NumberFormatException or IndexOutOfBoundsException reaches the caller.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection gets these four columns, in this order.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, "mime_type", "last_modified"};
            File file = file(uri);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case OpenableColumns.DISPLAY_NAME:
                        row[i] = file.getName();
                        break;
                    case OpenableColumns.SIZE:
                        row[i] = file.length();
                        break;
                    case "mime_type":
                        row[i] = mimeType(file);
                        break;
                    case "last_modified":
                        row[i] = file.lastModified();
                        break;
                    // An unknown column stays null in the row, so the cursor still has every
                    // requested column.
                    default:
                        break;
                }
            }
            // The cursor has exactly one row, for the one file the URI names.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return mimeType(file(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Picked only serves reads, so insert, delete and update all throw.
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }
    }

    /** The media store's files table (MediaStore.Files columns) in SQLite. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes an in-memory database, so the rows last only as long as this
            // provider instance; db stays null until onCreate runs.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
                    + " _size INTEGER, mime_type TEXT, media_type INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Grouping and having are not used; selection, arguments and sort order go straight to
            // SQLite.
            return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI is the external files URI with the row id that SQLite assigned to
            // the new row appended.
            return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("files", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("files", values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
