/*
 * Classifies a file by returning a status enum instead of throwing. The path check tests null,
 * existence, zero length and then a size floor, stopping at the first failure. The File overload
 * uses a 400 KB floor and the path-only overload uses zero. A separate check tries to open the
 * file with the platform media reader.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

public class ValidateFile {


    private static final long MINIMAL_FILE_SIZE = 400 * 1024L;// 400 KB

    public enum FilesStatus {
        VALID_FILE,
        INVALID_FILE_ISNULL,
        INVALID_FILE_PATH_ISNULL,
        INVALID_FILE_NOT_EXISTS,
        INVALID_FILE_ZERO_SIZE,
        INVALID_FILE_TO_SMALL,
        INVALID_FILE_NOT_MEDIA
    }

    public static FilesStatus validationFile(File fileObj) {
        if (fileObj == null) return FilesStatus.INVALID_FILE_ISNULL;
        return validationFile(fileObj.getAbsolutePath(), MINIMAL_FILE_SIZE);
    }

    //Chek That the media file is valid
    public static FilesStatus validateAsMediaFile(Context context, File fileObj) {
        try {
            MediaMetadataRetriever med = new MediaMetadataRetriever();
            // Any exception while opening the source gives INVALID_FILE_NOT_MEDIA; success returns
            // VALID_FILE without reading any metadata.
            med.setDataSource(context, Uri.fromFile(fileObj));
            med.release();
        } catch (Exception e) {
            return FilesStatus.INVALID_FILE_NOT_MEDIA;
        }
        return FilesStatus.VALID_FILE;
    }

    public static FilesStatus validationFile(String filePath) {
        // With a zero floor, any existing file that is not empty passes, because zero length is
        // caught first.
        return validationFile(filePath, 0);
    }

    public static FilesStatus validationFile(String filePath, long minimalSize) {
        if (filePath == null) return FilesStatus.INVALID_FILE_PATH_ISNULL;

        File fileObj = new File(filePath);
        if (!fileObj.exists()) return FilesStatus.INVALID_FILE_NOT_EXISTS;
        if (fileObj.length() == 0) return FilesStatus.INVALID_FILE_ZERO_SIZE;
        // Size must strictly exceed the floor: with 409600, a 409600-byte file is too small and a
        // 409601-byte file passes.
        if (!(fileObj.length() > minimalSize)) return FilesStatus.INVALID_FILE_TO_SMALL;
        return FilesStatus.VALID_FILE;
    }
}
