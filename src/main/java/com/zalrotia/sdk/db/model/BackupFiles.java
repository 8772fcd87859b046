/*
 * Tracks files queued for backup upload in the backup_file table: type code, size, path, creation
 * time, upload offset, status, an optional link to an UploadFiles row and aws_* fields for
 * multipart upload state. Two add factories create and save rows, one from a raw path and one from
 * an UploadFiles row, using getFieTypeByExtension for generic files. Static queries count, sum and
 * list rows by status, while clearBackupFiles and safetyDelete clear part ETags through
 * UploadFileETag before the row is removed or given a new status.
 */
package com.zalrotia.sdk.db.model;

import android.annotation.SuppressLint;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "backup_file", id = BaseColumns._ID)
public class BackupFiles extends Model {

    /**
     * Type codes stored in file_type; OTHER is the fallback when neither the upload type nor the
     * extension gives a match.
     */
    public static final int VIDEO = 1;
    public static final int PHOTO = 2;
    public static final int DB = 3;
    public static final int README = 4;
    public static final int OTHER = 5;

    @Column(name = "file_type")
    private int fileType;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FileType {
    }

    @Column(name = "file_size")
    private long fileSize;

    @Column(name = "backup_file_path")
    private String filePath;

    @Column(name = "create_file")
    private long createDateTime;

    @Column(name = "offset")
    private long offset;

    /**
     * New rows start at -1, which is the status getBackupFiles selects; rows with status 1 are
     * what the upload totals count, and clearBackupFiles writes -5 before deleting.
     */
    @Column(name = "status")
    private int status = -1;

    @Column(name = "is_thumb")
    private boolean isThumb;

    @Column(name = "upload_files")
    private UploadFiles uploadFile;

    @Column(name = "aws_key")
    private String awsKey;

    @Column(name = "aws_policy")
    private String awsPolicy;

    @Column(name = "aws_signature")
    private String awsSignature;

    @Column(name = "aws_uploadId")
    private String awsUploadId;

    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;

    public BackupFiles() {
        super();
    }


    /**
     * Size is read from disk only when the path is non-empty and the file exists; otherwise it
     * stays 0. The row has no UploadFiles link and is saved before return.
     */
    public static BackupFiles add(String filePath, long time, int fileType) {
        BackupFiles backupFiles = new BackupFiles();

        backupFiles.uploadFile = null;
        backupFiles.createDateTime = time;
        backupFiles.fileType = fileType;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                backupFiles.fileSize = file.length();
            }
        }
        backupFiles.filePath = filePath;

        backupFiles.save();

        return backupFiles;
    }

    /**
     * Takes the text from the last dot in the absolute path, dot included, and compares it
     * ignoring case. Example: /x/IMG.JPEG gives .JPEG and PHOTO, clip.mp4 gives VIDEO, a path
     * without a dot gives OTHER, and /x/a.b/file gives .b/file and also OTHER.
     */
    public static int getFieTypeByExtension(File file) {
        int fileType = OTHER;
        int dotIndex = file.getAbsolutePath().lastIndexOf(".");
        if (dotIndex < 0) {
            return fileType;
        }
        String ext = file.getAbsolutePath().substring(dotIndex);

        if (".jpg".equalsIgnoreCase(ext) || ".jpeg".equalsIgnoreCase(ext)) {
            fileType = PHOTO;
        } else if (".avi".equalsIgnoreCase(ext) || ".mp4".equalsIgnoreCase(ext)) {
            fileType = VIDEO;
        }
        return fileType;
    }

    /**
     * Maps upload type 0 to VIDEO, 1 to PHOTO, 2 to a type from the file's extension and any other
     * value to OTHER. For type 2 a missing file makes it return null with nothing saved, so
     * callers must handle null. Size and path are copied from the upload row, not reread from
     * disk.
     */
    public static BackupFiles add(UploadFiles uploadFile, long time) {
        BackupFiles backupFiles = new BackupFiles();

        backupFiles.uploadFile = uploadFile;
        switch (uploadFile.getType()) {
            case 0:
                backupFiles.fileType = VIDEO;
                break;
            case 1:
                backupFiles.fileType = PHOTO;
                break;
            case 2:
                File file = new File(uploadFile.getFilePath());
                if (!file.exists()) return null;
                backupFiles.fileType = getFieTypeByExtension(file);
                break;
            default:
                backupFiles.fileType = OTHER;
                break;
        }

        backupFiles.fileSize = uploadFile.getFileSize();
        backupFiles.filePath = uploadFile.getFilePath();
        backupFiles.createDateTime = time;

        backupFiles.save();

        return backupFiles;
    }

    public static List<BackupFiles> getBackupFiles() {
        From select = new Select().from(BackupFiles.class).where("status=?", -1);
        return select.execute();
    }

    public static int getTotalBackupFiles() {
        From select = new Select().from(BackupFiles.class);
        return select.count();
    }

    /**
     * Loads every row regardless of status and adds the sizes in a long; an empty table gives 0.
     */
    public static long getTotalBackupFilesSize() {
        long size = 0;
        From select = new Select().from(BackupFiles.class);
        for (BackupFiles file : select.<BackupFiles>execute()){
            size += file.getFileSize();
        }
        return size;
    }

    public static int getTotalUploadBackupFiles() {
        From select = new Select().from(BackupFiles.class).where("status=?", 1);
        return select.count();
    }

    public static long getTotalUploadBackupFileSize() {
        long size = 0;
        From select = new Select().from(BackupFiles.class).where("status=?", 1);
        for (BackupFiles file : select.<BackupFiles>execute()){
            size += file.getFileSize();
        }
        return size;
    }

    /**
     * For each row, status -5 is saved first, then its part ETags are cleared, then the row is
     * deleted, so the stored row carries -5 while clearPartETags runs.
     */
    public static void clearBackupFiles() {
        From select = new Select().from(BackupFiles.class);
        List<BackupFiles> files = select.execute();
        for (BackupFiles file : files) {
            file.setStatus(-5);
            file.save();
            UploadFileETag.clearPartETags(file);
            file.delete();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public String getCreateDateTimeAsYYYYMDString() {
        // Formats in the device's default time zone with month and day not zero-padded and slashes
        // as separators; the HH-mm-ss form below uses a 24-hour clock and hyphens.
        return new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date(createDateTime));
    }

    @SuppressLint("SimpleDateFormat")
    public String getCreateDateTimeAsHHmmssString() {
        return new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date(createDateTime));
    }

    /**
     * Keeps the row: clears its part ETags, then saves it with the given status, so it drops out
     * of getBackupFiles unless that status is -1.
     */
    public void safetyDelete(int status) {
        UploadFileETag.clearPartETags(this);
        setStatus(status);
        save();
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

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public UploadFiles getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(UploadFiles uploadFile) {
        this.uploadFile = uploadFile;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isThumb() {
        return isThumb;
    }

    public void setThumb(boolean thumb) {
        isThumb = thumb;
    }

    public String getAwsKey() {
        return awsKey;
    }

    public void setAwsKey(String awsKey) {
        this.awsKey = awsKey;
    }

    public String getAwsPolicy() {
        return awsPolicy;
    }

    public void setAwsPolicy(String awsPolicy) {
        this.awsPolicy = awsPolicy;
    }

    public String getAwsSignature() {
        return awsSignature;
    }

    public void setAwsSignature(String awsSignature) {
        this.awsSignature = awsSignature;
    }

    public String getAwsUploadId() {
        return awsUploadId;
    }

    public void setAwsUploadId(String awsUploadId) {
        this.awsUploadId = awsUploadId;
    }

    public boolean isAwsIsUpload() {
        return awsIsUpload;
    }

    public void setAwsIsUpload(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    /**
     * True when key, policy and signature are all set; the upload id is not checked here.
     */
    public boolean isAwsValidation() {
        return (awsKey != null && awsPolicy != null && awsSignature != null);
    }

    /**
     * Returns true when no upload id is stored yet.
     */
    public boolean isAswUploadIdValidation() {
        return awsUploadId == null;
    }

    /**
     * Compares the upload offset with the stored size: offset 5000 of size 5000 gives true, and a
     * row whose size stayed 0 reports true at once.
     */
    public boolean isUploaded() {
        return offset >= fileSize;
    }
}
