/*
 * Records a picked or captured file as a pending upload row linked to a claim, and keeps a static,
 * path-keyed record of gallery files already added. saveAttachmentInfoToDatabase copies an
 * external file locally and reads a video's duration. It creates a preview and fills and saves an
 * UploadFiles row in one ActiveAndroid transaction. Only when that save returns a positive id does
 * it raise the claim's file count, in a second transaction. saveOfflineReportAsAttachment sends a
 * PDF report through the same path as a generic attachment. The already-added map is reset by
 * unregister and prepareListAlreadyAdded, filled by storeFileAlreadyAdded and queried by
 * isFileAlreadyAdded.
 */
package com.zalrotia.sdk2.helpers;

import android.location.Location;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.model.GalleryFile;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import restmodule.models.Email;

public class AttachmentHelper {

    private static final String TAG = "AttachmentHelper";
    /**
     * Static and shared by all callers; keyed by file path, so a later GalleryFile with the same
     * path replaces the earlier entry.
     */
    private static HashMap<String, GalleryFile> filesThatAlreadyAdded = new HashMap<>();

    public static void unregister() {
        filesThatAlreadyAdded = new HashMap<>();
    }

    public static void saveAttachmentInfoToDatabase(Claims claims,
                                                    String externalFilePath,
                                                    String previousName,
                                                    String attachType,
                                                    String tag,
                                                    String extension,
                                                    String mimeType) {
        // Passing 0 makes the full overload take the content creation time from the file, or the
        // current time.
        saveAttachmentInfoToDatabase(claims, externalFilePath, previousName, attachType, tag,
                extension, mimeType, 0);
    }

    public static void saveAttachmentInfoToDatabase(Claims claims,
                                              String externalFilePath,
                                              String previousName,
                                              String attachType,
                                              String tag, String extension,
                                              String mimeType,
                                              long contentCreatedAt) {
        if (contentCreatedAt == 0) {
            contentCreatedAt = FileUtils.getContentCreatedAtOrGetCurrentTime(externalFilePath);
        }
        // The rest of the method works on the returned path, while the caller's externalFilePath
        // is kept on the row as the source location.
        String filePath = FileUtils.checkAvailableSpaceAndCopyFileIfExternal(externalFilePath);

        File f = new File(filePath);
        double totalVideoSeconds = 0;
        if ("video".equals(attachType)) {
            DataSource dataSource = null;
            IsoFile video = null;

            try {
                dataSource = new FileDataSourceImpl(filePath);
                video = new IsoFile(dataSource);
                // Seconds are the movie header duration divided by its timescale; for example,
                // 90000 at timescale 1000 gives 90.0. On any exception the duration stays 0 and
                // the save goes on.
                totalVideoSeconds = (double) video.getMovieBox().getMovieHeaderBox().getDuration() /
                        (double) video.getMovieBox().getMovieHeaderBox().getTimescale();

                video.close();
                dataSource.close();

            } catch (Exception e) {
                Log.e(TAG, "!!! GET_VIDEO_DURATION error! " + e.getMessage());
                e.printStackTrace();
            }
        }
        UploadFiles uploadFile = new UploadFiles();
        Long transaction_status;
        // The row is built and saved inside one transaction. If anything throws before
        // setTransactionSuccessful, the finally ends the transaction without marking it successful
        // and the exception leaves the method.
        ActiveAndroid.beginTransaction();
        try {
            uploadFile.setClaims(claims);
            if (claims != null) {
                uploadFile.setClaimId(claims.getTicketId());
            }
            uploadFile.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration());
            uploadFile.setUser(Users.getUserBySession(SessionPrefs.getSession()));
            uploadFile.setCreateDateTime(new Date());
            uploadFile.setContentCreatedAt(contentCreatedAt);
            uploadFile.setType(2);
            uploadFile.setFilePath(f.getPath());
            uploadFile.setFileSize(f.length());
            uploadFile.setStatus(-3);
            uploadFile.setSyncTimestamp(System.currentTimeMillis());
            uploadFile.setExternalFilePath(externalFilePath);
            uploadFile.setFileExtension(extension);
            uploadFile.setMimeType(mimeType);

            uploadFile.setCallStatus(CommonSingleton.getInstance().isGSMCallActive());

            // Every type except exactly "generic" gets a preview. The claim takes that preview as
            // its own thumbnail only when it has none yet. This check is case-sensitive while the
            // one below is not, so a type such as "Generic" gets a preview and is also tagged with
            // its previous name.
            if (!"generic".equals(attachType)) {
                String thumbPath = PhotoHelper.saveFilePreview(filePath, attachType);
                uploadFile.setThumbnailPath(thumbPath);

                if (!(claims == null) && claims.getThumbnailPath() == null) {
                    claims.setThumbnailPath(thumbPath);
                    claims.save();
                }
            }
            if ("generic".equalsIgnoreCase(attachType)) {
                uploadFile.addFileTag(previousName);
            }
            if (tag != null) {
                uploadFile.addFileTag(tag);
            }
            uploadFile.setAttachmentType(attachType);
            // Rounded to the nearest whole second, for example 12.5 becomes 13.
            uploadFile.setDuration((int) Math.round(totalVideoSeconds));

            Location loc = LvgLocationManager.getCurrentLocation();

            // Without a current location the coordinates are simply left unset.
            if (loc != null) {
                uploadFile.setLongitude(loc.getLongitude());
                uploadFile.setLatitude(loc.getLatitude());
            }

            // The returned row id is kept to decide below whether the insert worked.
            transaction_status = uploadFile.save();

            Log.d(TAG, "saveAttachmentInfoToDatabase for file id " + uploadFile.getId() + " is successful! filePath = " + uploadFile.getFilePath() + ", fileSize = " + uploadFile.getFileSize());
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // A null or non-positive id counts as a failed insert: it is logged and reported by email,
        // and the claim's file count is left unchanged.
        if (transaction_status == null || transaction_status <= 0) {
            Log.e(TAG, "AttachmentHelper -> error until creating new UploadFile");
            Email.sendError("CRITICAL", "AttachmentHelper -> error until creating new UploadFile", null, null);
        } else {
            if (claims != null) {
                ActiveAndroid.beginTransaction();
                try {
                    // Incremented only after the upload row is committed, so the count grows only
                    // for rows that were saved.
                    claims.setTotalFiles(claims.getTotalFiles() + 1);
                    claims.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }
    }

    public static boolean isFileAlreadyAdded(String filePath) {
        return filesThatAlreadyAdded != null && filesThatAlreadyAdded.containsKey(filePath);
    }

    /**
     * Clears the list of files that are already added.
     */
    public static void prepareListAlreadyAdded() {
        filesThatAlreadyAdded = new HashMap<>();
    }

    /**
     * Remembers the given files, keyed by their path, as already added.
     */
    public static void storeFileAlreadyAdded(List<GalleryFile> galleryFiles) {
        if (galleryFiles != null) {
            for (GalleryFile galleryFile : galleryFiles) {
                // Each file is keyed by its own path, so adding the same list twice leaves one
                // entry per path.
                filesThatAlreadyAdded.put(galleryFile.getFilePath(), galleryFile);
            }
        }
    }

    /**
     * Stores the pdf report to database as generic attachment of the claim.
     */
    public static void saveOfflineReportAsAttachment(int claimId, String reportPath) {
        Claims claims = Claims.getClaimById(claimId);

        // A claim id with no stored claim, or a null or empty path, returns without saving
        // anything.
        if (claims == null || TextUtils.isEmpty(reportPath)) {
            return;
        }

        File report = new File(reportPath);

        // Saved as "generic", so no preview is made and the report's file name becomes its tag.
        // The current time is passed so the creation-time lookup from the file is skipped.
        saveAttachmentInfoToDatabase(claims, reportPath, report.getName(), "generic", null,
                FileUtils.getExtensionByPath(reportPath), "application/pdf", System.currentTimeMillis());
    }
}
