/*
 * Turns camera frames and bitmaps into JPEG files on device storage, stamps them with EXIF
 * metadata, and records each saved snapshot in the local database so its processing can begin.
 * Capture entry points (SnapshotCallback, savePicture, saveSnapshotFileAndUploadFile) either pass
 * raw bytes or bitmaps to saveSnapshotFile or write the file themselves, then call
 * uploadingSnapshot. uploadingSnapshot builds a PhotoFiles row inside an ActiveAndroid transaction
 * and posts UI and processing events. JPEG quality for every write comes from callCompression
 * applied to the shared compress level in CommonSingleton, and the background save paths hold the
 * shared snapshoter-busy flag for the whole save. Small Bundle helpers and a preview-thumbnail
 * writer sit alongside.
 */
package com.zalrotia.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.ScalingUtils;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import restmodule.models.Demonstration;

public class PhotoHelper {
    public static final String PHOTO_TAG = "PHOTO_TAG";
    public static final String TAKE_PHOTO_AS_ATTACHMENT = "TAKE_PHOTO_AS_ATTACHMENT";
    /**
     * EXIF attribute names under which setExifMetaData writes the source, tenant, app version,
     * device make, time-zone offset, model and capture time.
     */
    public static final String LVG_TAG_SOURCE = "CameraOwnerName";
    public static final String LVG_TAG_TENANT = "Artist";
    public static final String LVG_TAG_APP_VERSION = "Software";
    public static final String LVG_TAG_PHONE_TYPE = "Make";
    private static final String TAG = PhotoHelper.class.getSimpleName();
    public static final String LVG_TAG_TIME_ZONE = "TimeZoneOffset";
    public static final String LVG_TAG_PHONE_MODEL = "Model";
    public static final String LVG_TAG_DATE_TIME = "DateTimeOriginal";
    /**
     * Target preview size in pixels, used by every thumbnail and preview writer here.
     */
    public static final int PREVIEW_WIDTH_SIZE = 150;
    public static final int PREVIEW_HEIGHT_SIZE = 89;
    /**
     * Base JPEG quality and the increase per slider step; callCompression combines them.
     */
    private static final int BASE_COMPRESSION = 70;
    private static final double COMPRESSION_STEP = 0.3;

    /**
     * Class represents snapshot callback and saves full image
     */

    private static class SnapshotCallback implements Camera.PictureCallback {
        String photoTag;
        AppCompatActivity activity;

        SnapshotCallback(AppCompatActivity parent, String photoTag) {
            this.photoTag = photoTag;
            this.activity = parent;
        }

        /**
         * Receives the captured JPEG bytes and moves decoding, gauge overlay, file writing and
         * database recording onto a new thread, so the callback returns at once. The busy flag is
         * raised for the whole run and dropped in finally, even when saving throws.
         */
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CommonSingleton.getInstance().setSnapshoterBusy(true);
                        // Position stays null when no video is being recorded, so the stored
                        // PhotoFiles position is null in that case.
                        Long videoTimeInSec = null;
                        if (CommonSingleton.getInstance().getVideo() != null) {
                            videoTimeInSec = (long) CommonSingleton.getInstance().getVideoTimerValue();
                        }
                        String path = PhotoHelper.saveSnapshotFile(activity, data);
                        // A null path means saveSnapshotFile has already reported the error, so
                        // the UI is told the snapshot failed and nothing is recorded.
                        if (path == null) {
                            EventUpdateUI.postTakeSnapshotResult(false);
                            return;
                        }
                        PhotoHelper.uploadingSnapshot(path, videoTimeInSec, photoTag);
                    } catch (Exception e) {
                        ErrorHandler.getInstance().setError(e, "Error on snapshot callback");
                    } finally {
                        CommonSingleton.getInstance().setSnapshoterBusy(false);
                    }
                }
            }).start();
        }
    }

    /**
     * Convenience overload with a zero offset, so the stored position is just the video timer
     * value.
     */
    public static void savePicture(final AppCompatActivity parent, final byte[] data, final String photoTag) {
        PhotoHelper.savePicture(parent, data, photoTag, 0);
    }

    /**
     * Same background save as SnapshotCallback, but the position is never null: it starts at 0
     * without a video and then adds timeOffsetInSeconds. For example, timer 42 with offset -3
     * gives position 39, and no video with offset 5 gives 5.
     */
    public static void savePicture(
            final AppCompatActivity parent,
            final byte[] data,
            final String photoTag,
            final long timeOffsetInSeconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonSingleton.getInstance().setSnapshoterBusy(true);
                    long videoTimeInSec = 0;
                    if (CommonSingleton.getInstance().getVideo() != null) {
                        videoTimeInSec = CommonSingleton.getInstance().getVideoTimerValue();
                    }
                    videoTimeInSec += timeOffsetInSeconds;

                    String path = PhotoHelper.saveSnapshotFile(parent, data);
                    if (path == null) {
                        EventUpdateUI.postTakeSnapshotResult(false);
                        return;
                    }
                    PhotoHelper.uploadingSnapshot(path, videoTimeInSec, photoTag);
                } catch (Exception e) {
                    ErrorHandler.getInstance().setError(e, "Error on snapshot callback");
                } finally {
                    CommonSingleton.getInstance().setSnapshoterBusy(false);
                }
            }
        }).start();
    }

    /**
     * Returns a new bitmap with bmp1's width, height and config, with bmp1 drawn first and bmp2
     * painted over it at the top-left, unscaled. Any part of bmp2 beyond bmp1's bounds is clipped,
     * and neither input is recycled.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Recycles the bitmap if there is one and swallows any exception; the bitmap must not be drawn
     * or read afterwards.
     */
    public static void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality compress, then recycles it, so the caller loses the
     * bitmap once this returns. Returns the file's path, and I/O failures propagate to the caller.
     */
    public static String saveFile(File file, Bitmap bitmap, int compress) throws IOException {
        final FileOutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, compress, os);
        os.flush();
        os.close();
        releaseBitmap(bitmap);
        return file.getPath();
    }

    /**
     * Bitmap variant of the snapshot save: it optionally burns the on-screen pitch gauge into the
     * image, writes the JPEG and adds EXIF data. Every failure is reported to ErrorHandler and
     * yields null instead of an exception. Without a gauge, saveFile recycles the caller's bitmap;
     * with one, only the combined copy is recycled.
     */
    public static String saveSnapshotFile(AppCompatActivity parent, Bitmap jpegBitmap) {
        try {
            if (jpegBitmap == null) {
                throw new SaveSnapshotFileDataIsNull();
            }
            int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());
            Bitmap gaugeBitmap = null;
            // The gauge is captured only when the feature is on and an activity is available to
            // look up the view. If capture fails, gaugeBitmap stays null and the photo is saved
            // without it.
            if (CommonSingleton.getInstance().isPitchGauge() && parent != null) {
                View gaugeView = parent.findViewById(R.id.pitch_gauge_view);
                if (gaugeView != null) {
                    try {
                        gaugeView.setDrawingCacheEnabled(true);
                        // Copies the drawing cache so the bitmap survives the cache being disabled
                        // in finally.
                        gaugeBitmap = Bitmap.createBitmap(gaugeView.getDrawingCache(true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorHandler.getInstance().setError(e, null);
                    } finally {
                        gaugeView.setDrawingCacheEnabled(false);
                    }
                }
            }
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (file == null) {
                throw new SaveSnapshotFilePathIsNull();
            }
            if (gaugeBitmap != null) {
                // When the gauge capture's size differs from the photo, it is scaled with CROP to
                // exactly the photo's dimensions so the overlay covers the full frame.
                if (gaugeBitmap.getWidth() != jpegBitmap.getWidth() || gaugeBitmap.getHeight() != jpegBitmap.getHeight()) {
                    gaugeBitmap = ScalingUtils.createScaledBitmap(gaugeBitmap, jpegBitmap.getWidth(), jpegBitmap.getHeight(), ScalingUtils.ScalingLogic.CROP);
                }
                jpegBitmap = overlay(jpegBitmap, gaugeBitmap);
                releaseBitmap(gaugeBitmap);
            }
            // EXIF is written only after the JPEG exists, because ExifInterface edits the file on
            // disk.
            String result = saveFile(file, jpegBitmap, compress);
            setExifMetaData(file);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
            return null;
        }
    }

    /**
     * Byte-array variant with the same flow as the bitmap version, except that the JPEG data is
     * decoded with default options after the output file is obtained. A decode that yields null is
     * reported as its own error.
     */
    public static String saveSnapshotFile(AppCompatActivity parent, byte[] data) {
        try {
            if (data == null) {
                throw new SaveSnapshotFileDataIsNull();
            }
            int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());
            Bitmap gaugeBitmap = null;
            if (CommonSingleton.getInstance().isPitchGauge() && parent != null) {
                View gaugeView = parent.findViewById(R.id.pitch_gauge_view);
                if (gaugeView != null) {
                    try {
                        gaugeView.setDrawingCacheEnabled(true);
                        gaugeBitmap = Bitmap.createBitmap(gaugeView.getDrawingCache(true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorHandler.getInstance().setError(e, null);
                    } finally {
                        gaugeView.setDrawingCacheEnabled(false);
                    }
                }
            }
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (file == null) {
                throw new SaveSnapshotFilePathIsNull();
            }
            Bitmap jpegBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, new BitmapFactory.Options());
            if (jpegBitmap == null) {
                throw new SaveSnapshotFileBitmapIsNull();
            }
            if (gaugeBitmap != null) {
                if (gaugeBitmap.getWidth() != jpegBitmap.getWidth() || gaugeBitmap.getHeight() != jpegBitmap.getHeight()) {
                    gaugeBitmap = ScalingUtils.createScaledBitmap(gaugeBitmap, jpegBitmap.getWidth(), jpegBitmap.getHeight(), ScalingUtils.ScalingLogic.CROP);
                }
                jpegBitmap = overlay(jpegBitmap, gaugeBitmap);
                releaseBitmap(gaugeBitmap);
            }
            String result = saveFile(file, jpegBitmap, compress);
            setExifMetaData(file);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
            return null;
        }
    }

    /**
     * Writes a small preview, scaled to fit 150 by 89 pixels, into a new media file and tags it
     * with EXIF; returns null on any failure. saveFile recycles the scaled bitmap, and this method
     * does not recycle jpegBitmap itself.
     */
    public static String saveSnapshotFilePreview(Bitmap jpegBitmap) {
        try {
            if (jpegBitmap == null) {
                throw new SaveSnapshotFileDataIsNull();
            }
            int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (file == null) {
                throw new SaveSnapshotFilePathIsNull();
            }
            Bitmap smallBm = ScalingUtils.createScaledBitmap(jpegBitmap, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE, ScalingUtils.ScalingLogic.FIT);
            String result = saveFile(file, smallBm, compress);
            setExifMetaData(file);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
            return null;
        }
    }

    /**
     * Byte-array preview variant that scales straight from the encoded data through ScalingUtils.
     */
    public static String saveSnapshotFilePreview(byte[] data) {
        try {
            if (data == null) {
                throw new SaveSnapshotFileDataIsNull();
            }
            int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (file == null) {
                throw new SaveSnapshotFilePathIsNull();
            }
            Bitmap smallBitmap = ScalingUtils.createScaledBitmap(data, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE);
            String result = saveFile(file, smallBitmap, compress);
            setExifMetaData(file);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
            return null;
        }
    }

    /**
     * Writes the bitmap, stamps EXIF and records the snapshot on the calling thread, without the
     * gauge overlay or the busy flag. The input bitmap is recycled once it is written. Returns the
     * path, or null after reporting any failure; if the failure happens inside uploadingSnapshot,
     * the file is already on disk.
     */
    public static String saveSnapshotFileAndUploadFile(Bitmap jpegBitmap, String photoTag) {
        try {
            if (jpegBitmap == null) {
                throw new NullPointerException("Bitmap is null");
            }
            int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (file == null) {
                throw new NullPointerException("Can't get path for media file");
            }
            final FileOutputStream os = new FileOutputStream(file);
            jpegBitmap.compress(Bitmap.CompressFormat.JPEG, compress, os);
            os.flush();
            os.close();
            releaseBitmap(jpegBitmap);

            String path = file.getPath();
            setExifMetaData(file);
            // Position comes from the video timer when a video exists and is null otherwise.
            Long videoTimeInMsecs = null;
            if (CommonSingleton.getInstance().getVideo() != null) {
                videoTimeInMsecs = (long) CommonSingleton.getInstance().getVideoTimerValue();
            }
            uploadingSnapshot(path, videoTimeInMsecs, photoTag);

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
            return null;
        }
    }

    /**
     * Collects device, location, app and ticket details and writes them into the JPEG's EXIF block
     * in place. Only IOException is caught here; other exceptions reach the caller's handler.
     */
    private static void setExifMetaData(File file) {
        try {
            ImageAttributes atts = new ImageAttributes();
            atts.deviceType = CommonUtils.getDeviceType();
            Location loc = LvgLocationManager.getCurrentLocation();
            if (loc != null) {
                atts.latitude = loc.getLatitude();
                atts.longitude = loc.getLongitude();
            }
            atts.source = LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT);
            atts.appVersion = CommonUtils.getAppInfo().versionName;
            atts.sourceFile = file.getAbsolutePath();
            Claims ticket = Claims.getSelectedCurrentTicket();
            // tenantId stays null when no ticket is selected, and the tenant tag is then left out.
            if (ticket != null) {
                atts.tenantId = Integer.toString(ticket.getTicketId());
            }

            ExifInterface exif = new ExifInterface(atts.sourceFile);
            if (atts.tenantId != null) {
                exif.setAttribute(LVG_TAG_TENANT, atts.tenantId);
            }
            if (atts.appVersion != null) {
                exif.setAttribute(LVG_TAG_APP_VERSION,
                        LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT) + " " + atts.appVersion);
            }
            if (atts.deviceType != null) {
                exif.setAttribute(LVG_TAG_PHONE_TYPE, atts.deviceType);
            }
            if (atts.source != null) {
                exif.setAttribute(LVG_TAG_SOURCE, atts.source);
            }
            // A coordinate of exactly 0 is treated as missing, because ImageAttributes keeps its
            // default of 0 when no location was available.
            if (atts.latitude != 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE
                        , Double.toString(atts.latitude));
            }
            if (atts.longitude != 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE
                        , Double.toString(atts.longitude));
            }
            // Offset in minutes for the current instant, including daylight saving. For example, a
            // zone at UTC+2 gives 7200000 ms, and /1000/60 gives 120; zones west of UTC give
            // negative values.
            long currentOffsetInMinutes = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
            exif.setAttribute(LVG_TAG_TIME_ZONE, Long.toString(currentOffsetInMinutes));
            exif.setAttribute(LVG_TAG_PHONE_MODEL, CommonUtils.getDeviceModel());
            // EXIF date layout, with colons in the date part; Locale.US keeps the digits ASCII
            // whatever the device language.
            DateFormat s = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            Calendar cal = Calendar.getInstance();
            exif.setAttribute(LVG_TAG_DATE_TIME, s.format(cal.getTime()));

            // Nothing reaches the file until saveAttributes rewrites it.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, "Can't set image attribute");
        }
    }

    /**
     * Writes a JPEG preview of an image or video file into a temp file in the media storage
     * directory and returns its path. Returns null when the directory is unavailable, decoding
     * gives nothing or anything throws. Any mediaType other than exactly "image" is treated as a
     * video.
     */
    public static String saveFilePreview(String originalFilePath, String mediaType) {
        int compress = callCompression(CommonSingleton.getInstance().getCompressLevel());

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            // createTempFile appends random characters to this prefix, so two previews made in the
            // same second still get distinct names.
            String prefix = "JPEG_" + "_" + timeStamp + "_";

            File outputDir = FileUtils.getMediaStorageDir();
            if (outputDir == null) {
                return null;
            }
            File outputFile = File.createTempFile(prefix, ".jpg", outputDir);

            Bitmap resultBMP;
            if ("image".equals(mediaType)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the sample size can be chosen
                // before the full decode allocates pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(originalFilePath, options);

                // The second pass decodes at the reduced sample size computed for the preview
                // target.
                options.inSampleSize = ScalingUtils.calculateSampleSizeByOptions(options, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE);
                options.inJustDecodeBounds = false;
                resultBMP = BitmapFactory.decodeFile(originalFilePath, options);
            } else {
                // MINI_KIND requests the platform's mid-size video thumbnail; a null result leads
                // to a null return.
                resultBMP = ThumbnailUtils.createVideoThumbnail(originalFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            if (resultBMP != null) {
                final FileOutputStream os = new FileOutputStream(outputFile);

                resultBMP.compress(Bitmap.CompressFormat.JPEG, compress, os);
                os.flush();
                os.close();
                releaseBitmap(resultBMP);
                return outputFile.getPath();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Records a saved snapshot as a PhotoFiles row linked to the current ticket, demonstration,
     * video, location and session user, then notifies the UI and starts processing the file. The
     * demonstration and the video are each taken from CommonSingleton first and otherwise from an
     * active WebRTC call. Without either source, the UUIDs stay null and demonstrationId stays 0.
     */
    public static void uploadingSnapshot(String path, Long videoTimeInSec, String photoTag) {
        Integer ticketId = null;
        Claims ticket = Claims.getSelectedCurrentTicket();
        if (ticket != null) {
            ticketId = ticket.getTicketId();
        }
        String demonstrationUuid = null;
        int demonstrationId = 0;
        Demonstration demonstration;
        if (CommonSingleton.getInstance().getDemonstration() != null) {
            demonstration = CommonSingleton.getInstance().getDemonstration();
            demonstrationUuid = demonstration.getDemonstrationUUID();
            demonstrationId = demonstration.getId();
        } else if (WebRTCBaseCall.getInstance().isCallActive()) {
            demonstration = WebRTCBaseCall.getInstance().getSessionDemonstration();
            demonstrationUuid = demonstration.getDemonstrationUUID();
            demonstrationId = demonstration.getId();
        }
        String videoUuid = null;
        if (CommonSingleton.getInstance().getVideo() != null) {
            videoUuid = CommonSingleton.getInstance().getVideo().getVideoUUID();
        } else if (WebRTCBaseCall.getInstance().isCallActive()) {
            videoUuid = WebRTCBaseCall.getInstance().getSessionVideo().getVideoUUID();
        }
        Location loc = LvgLocationManager.getCurrentLocation();

        File file = new File(path);
        long fileSize = file.length();
        PhotoFiles data = new PhotoFiles();
        // The row is saved inside a transaction. If anything throws before
        // setTransactionSuccessful, endTransaction in finally rolls it back and the exception
        // reaches the caller, so no events are posted.
        ActiveAndroid.beginTransaction();
        try {
            data.setTicketId(ticketId);
            data.setDemonstrationUUID(demonstrationUuid);
            data.setDemonstrationId(demonstrationId);
            data.setVideoUUID(videoUuid);
            data.setPath(path);
            data.setFileSize(fileSize);
            data.setCreateDateTime(System.currentTimeMillis());
            data.setLocation(loc);
            data.setUser(Users.getUserBySession(SessionPrefs.getSession()));
            // Position is stored as text, so 39 becomes "39", and null stays null.
            data.setPosition(videoTimeInSec != null ? videoTimeInSec.toString() : null);
            data.addPhotoTag(photoTag);
            data.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        EventUpdateUI.postTakeSnapshotResult(true);
        EventUpdateUI.postTakeSnapshotResult(true);
        // Processing starts with the saved row only after the transaction has committed.
        EventPrepareOnlineSnapshotFile.postStartProcessFile(data);
        EventUpdateUI.postUpdateSnapshotUploadCount();
    }

    /**
     * Puts argument under tag only when it is a String or a Boolean; a null argument or any other
     * type leaves the bundle unchanged. A null args gets a new Bundle, so callers must use the
     * return value.
     */
    public static Bundle makeArgumentsByTag(String tag, Object argument, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        if (argument == null) {
            return args;
        }
        if (argument instanceof String) {
            args.putString(tag, (String) argument);
        }
        if (argument instanceof Boolean) {
            args.putBoolean(tag, (Boolean) argument);
        }
        return args;
    }

    /**
     * Returns the stored value for tag, cast unchecked to T, or defaultArgument when args, tag or
     * clasz is null or the key is absent. clasz is only checked for null, so a wrong stored type
     * shows up as a ClassCastException where the caller uses the result.
     */
    public static <T> T getArgumentFromBundle(Bundle args, String tag, Class<T> clasz, Object defaultArgument) {
        if (args != null && tag != null && clasz != null) {
            if (args.containsKey(tag)) {
                return (T) args.get(tag);
            }
        }
        return defaultArgument == null ? null : (T) defaultArgument;
    }

    /**
     * Maps the compression slider value to JPEG quality: 70 plus 0.3 per step, truncated and
     * capped at 100. For example, 50 gives 70 + 15 = 85, 100 gives exactly 100, and 150 gives 115,
     * which is capped to 100.
     */
    private static int callCompression(int seekProgress) {
        int compress = BASE_COMPRESSION + (int) ((double) seekProgress * COMPRESSION_STEP);
        if (compress > 100) {
            compress = 100;
        }
        return compress;
    }

    /**
     * These exceptions extend NullPointerException, so the catch blocks in the save methods report
     * them like any other failure, while each message names the step that produced nothing.
     */
    private static class SaveSnapshotFileBitmapIsNull extends NullPointerException {
        public SaveSnapshotFileBitmapIsNull() {
            super("Can't create bitmap from image data");
        }
    }

    private static class SaveSnapshotFilePathIsNull extends NullPointerException {
        public SaveSnapshotFilePathIsNull() {
            super("Can't get path for media file");
        }
    }

    private static class SaveSnapshotFileDataIsNull extends NullPointerException {
        public SaveSnapshotFileDataIsNull() {
            super("Can't save file content");
        }
    }

    /**
     * Holds the values gathered before EXIF is written; null strings and zero coordinates mean the
     * value is absent.
     */
    private static class ImageAttributes {
        public String tenantId;
        public String deviceType;
        public double latitude;
        public double longitude;
        public String source;
        public String appVersion;
        public String sourceFile;
    }
}
