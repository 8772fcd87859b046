/*
 * Tracks files downloaded for ticket attachments in the ActiveAndroid table "download_files":
 * status, path, size, owner and timestamps. getDownloadFileByAttachmentId finds the row by
 * attachment id, using the server id or else the local file id, and otherwise creates and saves
 * one in STATUS_PREPARE. deleteDownloadedFiles later sweeps every row created more than 48 hours
 * earlier, deleting its file and then the row. A process-wide atomic flag lets only one sweep run
 * at a time.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.util.SparseArray;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.ticket.attachment.Attachment;

@Table(id = "_id", name = "download_files")
public class DownloadFiles extends Model {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}
    /**
     * Values kept in the status column. A new row starts at -1 and is moved through the other
     * codes with setStatus.
     */
    public static final int STATUS_PREPARE = -1;
    public static final int STATUS_DOWNLOADING = 0;
    public static final int STATUS_DOWNLOAD_SUCCESS = 1;
    public static final int STATUS_DOWNLOAD_ERROR = 2;

    private static final String TAG = "DownloadFiles";
    /**
     * 48 hours is 172,800,000 ms, counted from createFile, not from the access or download
     * timestamps.
     */
    public static final long DELAY_DELETE_DOWNLOADED_FILE = TimeUnit.HOURS.toMillis(48);

    /**
     * Shared by every caller in the process. A sweep that finds it already true returns at once
     * instead of waiting.
     */
    private static final AtomicBoolean isDeleteDownloadedFileBusy = new AtomicBoolean(false);
    /**
     * Turns status codes into names for toString. A code outside the four appended here gives
     * null, which prints as "null".
     */
    private static final SparseArray<String> CommandToStr = new SparseArray<String>();
    static {
        CommandToStr.append(STATUS_PREPARE, "STATUS_PREPARE");
        CommandToStr.append(STATUS_DOWNLOADING, "STATUS_DOWNLOADING");
        CommandToStr.append(STATUS_DOWNLOAD_SUCCESS, "STATUS_DOWNLOAD_SUCCESS");
        CommandToStr.append(STATUS_DOWNLOAD_ERROR, "STATUS_DOWNLOAD_ERROR");
    }

    @Column(name = "id")
    private long id;

    /**
     * Holds the server attachment id or, for attachments created on the device, the local file id.
     * Lookups query both kinds in this one column.
     */
    @Column(name = "attachment_id")
    private int attachmentId;

    @Column(name = "claim_id")
    private int claimId;

    @Column(name = "status")
    private int status;

    /**
     * Epoch milliseconds, set to the current time when the row is created.
     */
    @Column(name = "access_timestamp")
    private long accessTimestamp;

    @Column(name = "download_timestamp")
    private long downloadTimestamp;

    @Column(name = "file_path")
    private String filePath;

    @Column(name = "file_size")
    private long fileSize;

    @Column(name = "Users")
    private Users users;

    /**
     * Epoch milliseconds of row creation. It drives the 48-hour expiry and both formatted date
     * getters.
     */
    @Column(name = "create_file")
    private long createFile;

    @Column(name = "file_extension")
    private String fileExtension;

    @Column(name = "mime_type")
    private String mimeType;

    @Column(name = "is_local_copy")
    private boolean isLocalCopy;

    @Column(name = "Claims")
    private Claims claims;

    public long getAccessTimestamp() {
        return accessTimestamp;
    }

    public void setAccessTimestamp(long accessTimestamp) {
        this.accessTimestamp = accessTimestamp;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public Claims getClaims() {
        return claims;
    }

    public void setClaims(Claims claims) {
        this.claims = claims;
    }

    public long getDownloadTimestamp() {
        return downloadTimestamp;
    }

    public void setDownloadTimestamp(long downloadTimestamp) {
        this.downloadTimestamp = downloadTimestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Users getUser() {
        return users;
    }

    public void setUser(Users users) {
        this.users = users;
    }

    public long getCreateDateTimeAsLong() {
        return createFile;
    }

    public String getCreateFile() {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe. Output
        // uses the default time zone, and an unset value of 0 prints the epoch date in that zone.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(createFile));
    }

    public void setCreateFile(Date date) {
        this.createFile = date.getTime();
    }

    public String getCreateFileDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(createFile));
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isLocalCopy() {
        return isLocalCopy;
    }

    public void setLocalCopy(boolean localCopy) {
        isLocalCopy = localCopy;
    }

    @Override
    public String toString() {
        // Falls back to the claimId column when claims is null, which createDownloadFile allows.
        return "Parent: " + super.toString() + "\n" +
                "Download status: " + CommandToStr.get(status) + "\n" +
                "File create: " + getCreateFile() + "\n" +
                "fileSize: " + fileSize + "\n" +
                "claimId: " + (getClaims() != null ? getClaims().getTicketId() : claimId) + "\n";
    }

    /**
     * A row found by id is returned as it is, so claim, localCopy and ctx are used only when a row
     * has to be created.
     */
    public static DownloadFiles getDownloadFileByAttachmentId(Context ctx, Claims claim, Attachment attachment, boolean localCopy) {
        final DownloadFiles downloadFiles;
        if (attachment.getId() != null) {
            downloadFiles = new Select()
                    .from(DownloadFiles.class)
                    .where("attachment_id=?", attachment.getId())
                    .executeSingle();
        } else {
            // if attachment id is null then attachment was initialized locally. Localattachment file id exists only locally
            downloadFiles = new Select()
                    .from(DownloadFiles.class)
                    .where("attachment_id=?", attachment.getLocalFileId())
                    .executeSingle();
        }
        // Returns an existing row unchanged, or creates and saves one on first access.
        return (downloadFiles != null) ? downloadFiles : createDownloadFile(ctx, claim, attachment, localCopy);
    }

    /**
     * Creates a row in STATUS_PREPARE, copying the attachment id (or local id), MIME type and
     * extension. It links the claim and current session user, stamps creation and access times,
     * and saves.
     */
    private static DownloadFiles createDownloadFile(Context ctx, Claims claim, Attachment attachment, boolean localCopy) {
        final DownloadFiles entity = new DownloadFiles();
        entity.setStatus(STATUS_PREPARE);
        if (attachment.getId() != null) {
            entity.setAttachmentId(attachment.getId());
        } else {
            // if this attachment is local we don't have id from online system!
            entity.setAttachmentId(attachment.getLocalFileId().intValue());
        }
        entity.setMimeType(attachment.getMimeType());
        entity.setFileExtension(attachment.getFileExtension());

        entity.setClaims(claim);
        // claim may be null. Then claimId stays 0, and toString prints 0 as the claim id.
        if (claim != null) {
            entity.setClaimId(claim.getTicketId());
        }
        entity.setUser(Users.getUserBySession(SessionPrefs.getSession()));

        entity.setCreateFile(new Date());
        entity.setAccessTimestamp(System.currentTimeMillis());
        entity.setLocalCopy(localCopy);
        entity.save();
        return entity;
    }

    public static void deleteDownloadedFiles() {
        // Only the caller that flips false to true does the sweep; others skip it without doing
        // anything.
        if (isDeleteDownloadedFileBusy.compareAndSet(false, true)) {
            try {
                List<DownloadFiles> allDownloadFiles = new Select()
                        .from(DownloadFiles.class)
                        .execute();

                for (final DownloadFiles downloadFiles : allDownloadFiles) {
                    // A row created at time T is removed once now exceeds T + 172,800,000. At
                    // exactly T + 48 h it survives until the next sweep.
                    if (System.currentTimeMillis() > (downloadFiles.getCreateDateTimeAsLong() + DELAY_DELETE_DOWNLOADED_FILE)) {
                        // records that never finished downloading have no file path
                        if (downloadFiles.getFilePath() == null || !new File(downloadFiles.getFilePath()).delete()) {
                            Log.i(TAG, "Can't delete file, file not found");
                        }
                        // The row is deleted even when there was no path or the file could not be
                        // removed, so a failed file delete is never retried.
                        downloadFiles.delete();
                    }
                }
            } catch (Exception e) {
                // Any exception stops the sweep, and rows not yet reached wait for the next call.
                Log.e(TAG, "onEventDeleteDownloadedFiles error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Released in finally so that an exception cannot block all later sweeps.
                isDeleteDownloadedFileBusy.set(false);
            }
        }
    }
}
