/*
 * Sets up the local ActiveAndroid database and keeps its schema in line with the model classes.
 * init picks the database file name, registers every model in tablesList, initializes
 * ActiveAndroid, and then runs guarded column checks that add missing columns with ALTER TABLE,
 * plus a claims-to-users repair for the PRO variant. isFieldExistInTable is the probe those checks
 * share. clearData deletes the file and calls init again. databaseName is the state the two share,
 * so the name init chose is the file clearData removes.
 */
package com.zalrotia.sdk.db;

import android.content.Context;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.SynchronizedFiles;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DBConfiguration {
    private static final String TAG = "DBConfiguration";
    private static final boolean isDebug = false;
    /**
     * Model classes handed to the ActiveAndroid configuration; a model missing from this list is
     * not registered by init.
     */
    private static ArrayList<Class<? extends Model>> tablesList;
    /**
     * Starts as the lite file name; init may replace it and never sets it back, and clearData
     * deletes whichever name is current.
     */
    private static String databaseName;

    static {
        tablesList = new ArrayList<>();
        tablesList.add(Users.class);
        tablesList.add(Claims.class);
        tablesList.add(Demonstrations.class);
        tablesList.add(UploadFiles.class);
        tablesList.add(PhotoFiles.class);
        tablesList.add(OfflineUploadStatistic.class);
        tablesList.add(UploadFileETag.class);
        tablesList.add(ClaimDetails.class);
        tablesList.add(SyncTasks.class);
        tablesList.add(DownloadFiles.class);
        tablesList.add(LocalSession.class);
        tablesList.add(Audit.class);
        tablesList.add(AuditFiles.class);
        tablesList.add(BackupFiles.class);
        tablesList.add(Settings.class);
        tablesList.add(SynchronizedFiles.class);
        databaseName = "zalrotia_lite_3.db";
    }

    /**
     * Every step after ActiveAndroid.initialize needs the open database, so the order must stay:
     * choose name, build configuration, initialize, then migrate. Each migration block has its own
     * catch, so a failing block is reported to ErrorHandler and logged while the following blocks
     * still run.
     */
    public static void init() {
        // Either condition switches to the beta file name; when neither holds the name is left as
        // it is.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            databaseName = "zalrotia_beta.db";
        }

        if (ApplicationType.getApplicationType() == 5) {
            databaseName = "zalrotia_beta.db";
        }
        Configuration.Builder builder = new Configuration.Builder(LvgApplication.getContext());

        for (Class table : tablesList) {
            builder.addModelClass(table);
        }

        builder.setDatabaseName(databaseName);
        builder.setDatabaseVersion(71);

        ActiveAndroid.initialize(builder.create(),
                false);

        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            try {
                Log.i(TAG, "Check table photo_files");
                // Only aws_key is probed: when it exists the other four aws_* columns are assumed
                // present, and when it is missing all five ALTER statements run. If one ALTER
                // throws, the rest in this block are skipped.
                if (!isFieldExistInTable("aws_key", PhotoFiles.class)) {
                    Log.i(TAG, "Start table update");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_key VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_policy VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_signature VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_uploadId VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_is_upload NUMERIC");
                }
            } catch (Exception e) {
                ErrorHandler.getInstance().setError(e, "Migration error -> Update table photo_files by AWS");
                Log.e(TAG, "Migration error -> Update table photo_files by AWS");
                e.printStackTrace();
            }

            try {
                Log.i(TAG, "Check table upload_files");
                if (!isFieldExistInTable("aws_key", UploadFiles.class)) {
                    Log.i(TAG, "Start table update");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_key VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_policy VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_signature VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_uploadId VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_is_upload NUMERIC");
                }
            } catch (Exception e) {
                ErrorHandler.getInstance().setError(e, "Migration error -> Update table upload_files by AWS");
                Log.e(TAG, "Migration error -> Update table upload_files by AWS");
                e.printStackTrace();
            }

            try {
                // Repairs claims with no user: each upload file that points to a claim copies its
                // own user onto that claim, and only afterwards are claims still without a user
                // deleted. Reversing the two steps would delete claims that an upload file could
                // have reattached.
                if (new Select().from(Claims.class).where("Users is null").count() > 0) {
                    List<UploadFiles> uploadFilesList = new Select().from(UploadFiles.class).execute();
                    for (UploadFiles uploadFile : uploadFilesList) {
                        Claims ticket = uploadFile.getClaims();
                        if (ticket != null) {
                            ticket.setUser(uploadFile.getUser());
                            ticket.save();
                        }
                    }
                    new Delete().from(Claims.class).where("Users is null").execute();
                }
            } catch (Exception e) {
                ErrorHandler.getInstance().setError(e, "Migration error -> Update relation users and claims by files");
                Log.e(TAG, "Migration error -> Update relation users and claims by files");
                e.printStackTrace();
            }
        }

        // Runs for every variant, unlike the blocks above.
        try {
            Log.i(TAG, "Check table upload_files");
            if (!isFieldExistInTable("sync_timestamp", UploadFiles.class)) {
                Log.i(TAG, "Start upload_files table update");
                ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN sync_timestamp NUMERIC");
            }
        } catch (Exception e) {
            ErrorHandler.getInstance().setError(e, "Migration error -> Update table upload_files");
            Log.e(TAG, "Migration error -> Update table upload_files");
            e.printStackTrace();
        }

        // The four checks share one catch, so an exception in an earlier check skips the later
        // ones, including the claims assistance_json column, until the next init.
        try {
            if (!isFieldExistInTable("file_extension", DownloadFiles.class)) {
                Log.i(TAG, "Start table update");
                ActiveAndroid.execSQL("ALTER TABLE download_files ADD COLUMN file_extension VARCHAR");
            }

            if (!isFieldExistInTable("mime_type", DownloadFiles.class)) {
                Log.i(TAG, "Start table update");
                ActiveAndroid.execSQL("ALTER TABLE download_files ADD COLUMN mime_type VARCHAR");
            }

            if (!isFieldExistInTable("is_local_copy", DownloadFiles.class)) {
                Log.i(TAG, "Start table update");
                ActiveAndroid.execSQL("ALTER TABLE download_files ADD COLUMN is_local_copy NUMERIC");
            }

            if (!isFieldExistInTable("assistance_json", Claims.class)) {
                Log.i(TAG, "Start table update");
                ActiveAndroid.execSQL("ALTER TABLE claims ADD COLUMN assistance_json VARCHAR;");
            }

        } catch (Exception e) {
            ErrorHandler.getInstance().setError(e, "Migration error -> Update table download_files");
            Log.e(TAG, "Migration error -> Update table download_files");
            e.printStackTrace();
        }
    }

    public static void dispose() {
        ActiveAndroid.dispose();
    }

    /**
     * Detects a column by reading the result header of the model's select with limit 1; column
     * names are present even when the table has no rows, so an empty table still reports its
     * columns. Matching ignores case, so aws_key matches AWS_KEY. Exceptions from the query, such
     * as a missing table, are not caught here and reach the caller; the cursor is closed in either
     * case.
     */
    public static boolean isFieldExistInTable(String field, Class<? extends Model> table) {
        String sql = new Select().from(table).toSql() + " limit 1";
        Cursor cursor = null;
        try {
            cursor = Cache.openDatabase().rawQuery(sql, null);
            for (String columnName : cursor.getColumnNames()) {
                if (columnName.equalsIgnoreCase(field)) return true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Wipes the local database by closing it, deleting the file named by databaseName, dropping
     * ActiveAndroid's cache and calling init to build a new empty database. Returns false without
     * calling init when the delete fails, false after reporting to ErrorHandler when any step
     * throws, and true only when init returned.
     */
    public static boolean clearData(Context context) {
        try {
            // The open handle is closed before the file is deleted.
            ActiveAndroid.getDatabase().close();

            if(!context.deleteDatabase(databaseName)){
                Log.d(TAG, "Can't to database:"+databaseName);
                return false;
            }

            // Drops ActiveAndroid's cached state from the deleted file before init starts over.
            ActiveAndroid.clearCache();

            Log.d(TAG, "Database is delete:"+databaseName);
            init();

        } catch (Exception e) {
            ErrorHandler.getInstance().setError(e, "Critical error! Can't clear data");
            return false;
        }
        return true;
    }
}
