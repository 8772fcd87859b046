package com.zalrotia.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.utils.DownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import restmodule.models.setting.LvgSettings;

/**
 * The SDK's folders and file helpers. Everything the app records or imports lives under its
 * external files folder (internal files folder when there is no external storage): Media
 * (snapshots, recordings), Attachments (imported files), Backup, Audit; reports and opened
 * documents go to Documents. Logs are in the files folder, zips and cached downloads in the cache
 * folder.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    private static final String MEDIA_FOLDER = "Media";
    private static final String ATTACHMENTS_FOLDER = "Attachments";
    private static final String BACKUP_FOLDER = "Backup";
    private static final String AUDIT_FOLDER = "Audit";
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int THUMBNAIL_QUALITY = 80;

    private static Context context() {
        return LvgApplication.getContext();
    }

    private static File getAppStorageDir() {
        File dir = context().getExternalFilesDir(null);
        return dir != null ? dir : context().getFilesDir();
    }

    /**
     * The named folder under the app storage, made when missing; null if it can't be made.
     */
    private static File getStorageDir(File parent, String name) {
        File dir = new File(parent, name);
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Can't create the folder " + dir.getPath());
            return null;
        }
        return dir;
    }

    public static File getMediaStorageDir() {
        return getStorageDir(getAppStorageDir(), MEDIA_FOLDER);
    }

    public static File getBackUpStorageDir() {
        return getStorageDir(getAppStorageDir(), BACKUP_FOLDER);
    }

    public static File getAuditStorageDir() {
        return getStorageDir(getAppStorageDir(), AUDIT_FOLDER);
    }

    private static File getAttachmentsStorageDir() {
        return getStorageDir(getAppStorageDir(), ATTACHMENTS_FOLDER);
    }

    private static File getDocumentsDir() {
        File dir = context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Without external storage, Documents becomes a subfolder of the internal files folder.
        return dir != null ? dir : getStorageDir(context().getFilesDir(), Environment.DIRECTORY_DOCUMENTS);
    }

    public static String getCacheDir() {
        return context().getCacheDir().getPath();
    }

    /**
     * The folder Log writes its daily files to.
     */
    public static String getCustomLogsPath() {
        return Log.getLogsDir().getPath();
    }

    /**
     * A report PDF in Documents; a null name gives a new unique one, "Report_<time>.pdf".
     */
    public static File getPdfFile(String fileName) {
        if (fileName == null) {
            // The milliseconds keep two reports made within the same second apart.
            fileName = "Report_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".pdf";
        }
        return new File(getDocumentsDir(), fileName);
    }

    /**
     * A file in Attachments named fileName, with ".extension" added when the name lacks it. A
     * name already taken gets the time added, e.g. "plan_20240307_142530.pdf", and a number after
     * the time when that name is taken too.
     */
    public static File makeFileWithName(String fileName, String extension) {
        String name = fileName;
        // The extension is matched without regard to case, so "plan.PDF" with "pdf" is kept as it
        // is.
        if (!TextUtils.isEmpty(extension) && !name.toLowerCase(Locale.US).endsWith("." + extension.toLowerCase(Locale.US))) {
            name = name + "." + extension;
        }
        File file = new File(getAttachmentsStorageDir(), name);
        if (file.exists()) {
            // The extension is taken from the final name; a name without a dot gets no suffix
            // after the time.
            String ext = getExtensionByPath(name);
            String base = removeExtension(name, ext);
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            file = new File(getAttachmentsStorageDir(), base + "_" + time + (ext == null ? "" : "." + ext));
            // This counts up from 1 and stops at the first name not on disk.
            for (int i = 1; file.exists(); i++) {
                file = new File(getAttachmentsStorageDir(), base + "_" + time + "_" + i + (ext == null ? "" : "." + ext));
            }
        }
        return file;
    }

    /**
     * A new file in Attachments with a random name, e.g. "ATTACHMENT_<uuid>.jpg"; no extension when
     * none is given.
     */
    public static File makeRandomFile(String extension) {
        // The random UUID makes a clash unlikely enough that no exists check is done.
        String name = "ATTACHMENT_" + UUID.randomUUID() + (TextUtils.isEmpty(extension) ? "" : "." + extension);
        return new File(getAttachmentsStorageDir(), name);
    }

    /**
     * The id sent as X-Request-Id, so the server can tell a retry from a new request.
     */
    public static String getRequestUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The text after the last dot of the file name (query and fragment of a URL left out), or null
     * when the name has none: "a/b/photo.JPG" gives "JPG", "a.b/photo" gives null.
     */
    public static String getExtensionByPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "photo.", counts as no extension.
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * "plan.pdf" with "pdf" gives "plan"; a name without that extension comes back unchanged.
     */
    public static String removeExtension(String fileName, String extension) {
        if (fileName == null || TextUtils.isEmpty(extension)) {
            return fileName;
        }
        String suffix = "." + extension;
        if (fileName.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US))) {
            return fileName.substring(0, fileName.length() - suffix.length());
        }
        return fileName;
    }

    /**
     * MD5 of the file's content in lower-case hex, as sent in file_checksum; null when the file
     * can't be read.
     */
    public static String getMD5(String filePath) {
        try (InputStream input = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Log.e(TAG, "getMD5 error for " + filePath + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * MD5 of the text itself (UTF-8) in lower-case hex.
     */
    public static String getMD5Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "getMD5Hash error: " + e.getMessage());
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x formats the unsigned value, so -1 gives "ff"; a 16-byte digest
            // gives 32 characters.
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            copyStream(input, target);
        }
    }

    private static void copyStream(InputStream input, File target) throws IOException {
        // An existing target is truncated and overwritten.
        try (OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    public static boolean isAvailableSpaceExist(long size) {
        // Attachments lies on this same volume, so its free space is what a copy will use.
        return getAppStorageDir().getUsableSpace() > size;
    }

    /**
     * 0 when a file of this size may be attached, otherwise the server's size limit, which the
     * caller shows in its message. A limit of 0 means no limit.
     */
    public static long isAllowedAttachmentSize(long size) {
        long maxSize = CommonSingleton.getInstance().getServerSetting().getMaxAttachmentSizeInBytes();
        // E.g. with a limit of 10 MB, a 12 MB file returns the limit and an 8 MB file returns 0.
        return maxSize > 0 && size > maxSize ? maxSize : 0;
    }

    /**
     * Files already in the app storage keep their path. Others are copied into Attachments when
     * there is room, so the upload does not depend on a file the user may move or delete; without
     * room, or when the copy fails, the original path is kept.
     */
    public static String checkAvailableSpaceAndCopyFileIfExternal(String filePath) {
        if (filePath == null || isOurFile(filePath)) {
            return filePath;
        }
        File source = new File(filePath);
        if (!source.exists() || !isAvailableSpaceExist(source.length())) {
            return filePath;
        }
        // A null extension keeps the source's own name; the time is added only when that name is
        // taken.
        File target = makeFileWithName(source.getName(), null);
        try {
            copyFile(source, target);
            return target.getPath();
        } catch (IOException e) {
            Log.e(TAG, "Can't copy " + filePath + ": " + e.getMessage());
            // The partial copy is removed, so Attachments never holds half a file.
            target.delete();
            return filePath;
        }
    }

    /**
     * Copies a local document (a path, or a file or content URI) into the downloaded documents
     * folder under the given name, so a viewer app can open it; null when it can't be copied.
     */
    public static String copyDocumentToAppStorage(Context context, String source, String fileName) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        File dir = getStorageDir(getDocumentsDir(), DownloadTask.FILE_PATH);
        if (dir == null) {
            return null;
        }
        // A file already in the folder under this name is overwritten.
        File target = new File(dir, fileName);
        Uri uri = Uri.parse(source);
        try (InputStream input = uri.getScheme() == null
                ? new FileInputStream(source)
                : context.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null when the provider gives no stream.
            if (input == null) {
                return null;
            }
            copyStream(input, target);
            return target.getPath();
        } catch (IOException e) {
            Log.e(TAG, "Can't copy the document " + source + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isOurFile(String filePath) {
        String path = new File(filePath).getAbsolutePath();
        List<File> ourDirs = new ArrayList<>();
        ourDirs.add(getAppStorageDir());
        // The files folder is listed on its own because the app storage may be the external
        // folder.
        ourDirs.add(context().getFilesDir());
        ourDirs.add(context().getCacheDir());
        for (File dir : ourDirs) {
            // The separator stops a sibling such as ".../files2/x" from matching ".../files".
            if (dir != null && path.startsWith(dir.getAbsolutePath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteFileFromDisk(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "Can't delete " + filePath);
        }
    }

    /**
     * Deletes the file only when it lies in the app's own folders; a file the user attached from
     * elsewhere stays.
     */
    public static void deleteFileIfOur(String filePath) {
        if (!TextUtils.isEmpty(filePath) && isOurFile(filePath)) {
            deleteFileFromDisk(filePath);
        }
    }

    /**
     * Removes a recording that was rebuilt into a new file.
     */
    public static void deleteBrokenFile(File file) {
        if (file != null) {
            Log.d(TAG, "deleteBrokenFile " + file.getPath());
            deleteFileFromDisk(file.getPath());
        }
    }

    /**
     * The upload record of a video (or a video attachment) by its uuid hash.
     */
    public static UploadFiles findUploadFileByUuid(String uuid) {
        // executeSingle gives the first matching record, or null when none matches.
        return new Select().from(UploadFiles.class)
                .where("video_uuid_hash=? OR attachment_uuid_hash=?", uuid, uuid)
                .executeSingle();
    }

    /**
     * When the tenant compresses attached photos, a photo larger than the snapshot resolution is
     * scaled down into a new JPEG in Attachments, and the record takes its path, size and checksum.
     * The old file is deleted only when it is the app's own.
     */
    public static void replaceImageFileIfSizeBiggerThanAccepted(UploadFiles file) {
        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
        if (!settings.isCompressionAttachedPhotosEnabled() || file.getFilePath() == null) {
            return;
        }
        String oldPath = file.getFilePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are read here, with no pixels decoded; an unreadable file leaves the
        // width and height non-positive.
        BitmapFactory.decodeFile(oldPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        Size accepted = settings.getSnapshotQuality();
        // The accepted size is landscape; a portrait photo is compared against it turned round.
        boolean portrait = options.outHeight > options.outWidth;
        int maxWidth = portrait ? accepted.getHeight() : accepted.getWidth();
        int maxHeight = portrait ? accepted.getWidth() : accepted.getHeight();
        // A square photo is treated as landscape.
        if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
            return;
        }
        Bitmap scaled = decodeScaled(oldPath, options, maxWidth, maxHeight);
        if (scaled == null) {
            return;
        }
        File newFile = makeRandomFile("jpg");
        try (OutputStream output = new FileOutputStream(newFile)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, CommonSingleton.getInstance().getCompressLevel(), output);
        } catch (IOException e) {
            Log.e(TAG, "Can't write the scaled photo: " + e.getMessage());
            newFile.delete();
            return;
        } finally {
            // The bitmap is recycled in finally, so its memory is released on both paths.
            scaled.recycle();
        }
        // The record moves to the new file only after it is fully written, and the old file goes
        // only after the save. This way the record never points at a missing file.
        file.setFilePath(newFile.getPath());
        file.setFileSize(newFile.length());
        file.setChecksum(getMD5(newFile.getPath()));
        file.save();
        deleteFileIfOur(oldPath);
        Log.d(TAG, "Photo " + oldPath + " scaled to " + newFile.getPath());
    }

    /**
     * The JPEG thumbnail sent with a photo, fitted into the tenant's thumbnail resolution; null
     * when the file is not a readable image.
     */
    public static byte[] createThumbnailForUpload(File photo, LvgSettings settings) {
        Size size = settings.getThumbnailResolution();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Unlike the compression above, the thumbnail bounds are not turned for portrait photos.
        Bitmap thumbnail = decodeScaled(photo.getPath(), options, size.getWidth(), size.getHeight());
        if (thumbnail == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, output);
        thumbnail.recycle();
        return output.toByteArray();
    }

    /**
     * Decodes the image fitted into width x height; options must hold its bounds.
     */
    private static Bitmap decodeScaled(String path, BitmapFactory.Options options, int width, int height) {
        // Subsampling limits memory during the decode. The result can still exceed the bounds,
        // which the check below handles.
        options.inSampleSize = ScalingUtils.calculateSampleSizeByOptions(options, width, height);
        // The same options object is reused, so the bounds-only flag must be cleared, or no bitmap
        // would come back.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
            return bitmap;
        }
        Bitmap scaled = ScalingUtils.createScaledBitmap(bitmap, width, height, ScalingUtils.ScalingLogic.FIT);
        // When scaling returns the same object, recycling it would break the result, so the source
        // is recycled only when it differs.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * When the file was written (its last change), or now when it can't be read.
     */
    public static long getContentCreatedAtOrGetCurrentTime(String filePath) {
        if (filePath != null) {
            long lastModified = new File(filePath).lastModified();
            // lastModified gives 0 for a missing or unreadable file.
            if (lastModified > 0) {
                return lastModified;
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * When the picked content was taken or last changed, as its provider tells; 0 when unknown.
     */
    public static long getContentCreatedAt(Uri uri) {
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Milliseconds in "datetaken" and "last_modified", seconds in "date_modified".
                long time = getLong(cursor, "datetaken");
                if (time <= 0) {
                    time = getLong(cursor, "last_modified");
                }
                if (time <= 0) {
                    // E.g. a date_modified of 1700000000 seconds becomes 1700000000000 ms.
                    time = getLong(cursor, "date_modified") * 1000;
                }
                // A negative value from the provider is clamped to 0, the "unknown" value.
                return Math.max(time, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getContentCreatedAt error: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The picked content's size as its provider tells; 0 when unknown.
     */
    public static long getFileSize(Uri uri) {
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Math.max(getLong(cursor, OpenableColumns.SIZE), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileSize error: " + e.getMessage());
        }
        return 0;
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing or null column gives 0, which lets the caller fall back to the next column.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /**
     * The file downloaded from the URL, kept in the cache folder under the URL's hash so the next
     * call reads it from there; null when the URL is empty or the download fails.
     */
    public static File getCachedFileOrDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The same URL always maps to the same cache file; an empty file there counts as missing
        // and is fetched again.
        File file = new File(getCacheDir(), "cached_" + getMD5Hash(url));
        if (file.exists() && file.length() > 0) {
            return file;
        }
        // The download goes to a ".part" file and is renamed only when complete, so a broken
        // download never sits under the cached name.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            // Only a 2xx status is accepted; any other status leaves nothing in the cache.
            if (connection.getResponseCode() / 100 != 2) {
                Log.e(TAG, "Download of " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                copyStream(input, partFile);
            }
            return partFile.renameTo(file) ? file : null;
        } catch (IOException e) {
            Log.e(TAG, "Can't download " + url + ": " + e.getMessage());
            partFile.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A copy of the database in the cache folder, safe to attach while the app goes on writing;
     * null when it can't be made.
     */
    public static File getDatabaseFileCopy() {
        // The copy has a fixed name and is overwritten on every call.
        File copy = new File(getCacheDir(), "database_copy.db");
        try {
            copyFile(new File(ActiveAndroid.getDatabase().getPath()), copy);
            return copy;
        } catch (Exception e) {
            Log.e(TAG, "Can't copy the database: " + e.getMessage());
            return null;
        }
    }

    /**
     * The log files (and the logcat dump log.txt when there is one) zipped in the cache folder.
     */
    public static File getLogFileAsZip() {
        return zip("logs.zip", getLogFiles());
    }

    /**
     * The database copy and the log files zipped in the cache folder.
     */
    public static File getDatabaseAndLogsAsZip() {
        List<File> files = getLogFiles();
        File database = getDatabaseFileCopy();
        if (database != null) {
            // Zip entries are named by file name alone. A duplicate name makes putNextEntry throw,
            // and the whole zip then gives null.
            files.add(database);
        }
        return zip("logs_and_db.zip", files);
    }

    private static List<File> getLogFiles() {
        List<File> files = new ArrayList<>();
        File[] logs = new File(getCustomLogsPath()).listFiles();
        if (logs != null) {
            for (File log : logs) {
                if (log.isFile()) {
                    files.add(log);
                }
            }
        }
        File systemLog = new File(context().getFilesDir(), "log.txt");
        if (systemLog.exists()) {
            files.add(systemLog);
        }
        return files;
    }

    /**
     * Null when the zip can't be written.
     */
    private static File zip(String zipName, List<File> files) {
        // The zip has a fixed name and is rewritten on every call.
        File zipFile = new File(getCacheDir(), zipName);
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                output.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                }
                output.closeEntry();
            }
            return zipFile;
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + zipFile.getPath() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Shows a document's type as a colour tile: red PDF, blue text and word processing, green
     * sheets, orange slides, purple media, grey anything else.
     */
    public static void loadAttachmentsFileIcon(ImageView imageView, String mimeType) {
        // A null type falls through to grey.
        String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        int color;
        // Order matters: an Office spreadsheet or slides type also contains "document", so those
        // checks come before the word processing one.
        if (type.contains("pdf")) {
            color = Color.rgb(0xD3, 0x2F, 0x2F);
        } else if (type.contains("sheet") || type.contains("excel") || type.contains("csv")) {
            color = Color.rgb(0x38, 0x8E, 0x3C);
        } else if (type.contains("presentation") || type.contains("powerpoint")) {
            color = Color.rgb(0xEF, 0x6C, 0x00);
        } else if (type.startsWith("text/") || type.contains("word") || type.contains("document") || type.contains("rtf")) {
            color = Color.rgb(0x19, 0x76, 0xD2);
        } else if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")) {
            color = Color.rgb(0x7B, 0x1F, 0xA2);
        } else {
            color = Color.rgb(0x75, 0x75, 0x75);
        }
        // The tile is sized in dp, e.g. at density 2 it is 80x96 px with 8 px corners.
        float density = imageView.getResources().getDisplayMetrics().density;
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(color);
        tile.setCornerRadius(4 * density);
        tile.setSize((int) (40 * density), (int) (48 * density));
        imageView.setImageDrawable(tile);
    }
}
