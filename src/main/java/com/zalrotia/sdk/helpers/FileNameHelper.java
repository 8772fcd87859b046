/*
 * Builds the path of a new file in the media storage directory for a captured video, image or
 * image preview. The name is made from a type prefix and a millisecond timestamp. Before naming
 * the file, the method makes sure an empty .nomedia file exists in that directory. If that fails,
 * the error goes to ErrorHandler but the path is still returned.
 */
package com.zalrotia.sdk.helpers;

import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileNameHelper {
    public static final String FILE_NO_MEDIA = ".nomedia";


    public static File getOutputMediaFile(MediaType type) {
        File mediaStorageDir = FileUtils.getMediaStorageDir();

        // Returns null when FileUtils gives no directory, so callers must check for it before use.
        if (mediaStorageDir == null) {
            return null;
        }
        try {
            File nomedia = new File(mediaStorageDir.getPath() + File.separator + FILE_NO_MEDIA);
            if (!nomedia.exists() && !nomedia.createNewFile()) {
                throw new IOException(String.format("Can't  create new '%s' file", FILE_NO_MEDIA));
            }
        } catch (IOException e) {
            ErrorHandler.getInstance().setError(e, String.format("Can't create  '%s' file", FILE_NO_MEDIA));
        }

        // Create a media file name
        File mediaFile = null;
        // Locale.US keeps the timestamp digits in Western form whatever the device locale; the
        // result is a path only, and the file itself is not created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());

        switch (type) {
            case VIDEO:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                break;
            case IMAGE:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
                break;
            case IMAGE_PREVIEW:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "PREVIEW_IMG_" + timeStamp + ".jpg");
                break;
        }

        return mediaFile;
    }

    public enum MediaType {
        IMAGE, IMAGE_PREVIEW, VIDEO
    }
}
