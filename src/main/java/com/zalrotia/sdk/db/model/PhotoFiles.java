/*
 * Persists one captured photo as a row of the photo_files table through ActiveAndroid, holding its
 * local file path, identifiers, location, tags (kept in the title), timestamps, upload credentials
 * and an uploaded flag. Static helpers query rows by ticketId, user, UUID or path, or by the
 * upload flag, and return counts or lists; list queries that pass through nonNull return an empty
 * list instead of null. Setters change only the in-memory object, so callers must call save() to
 * persist, except replaceTagWithTransaction, which saves itself. convertPhotoToUploadFile copies
 * the row into an UploadFiles record, filling defaults for a missing extension and capture time.
 */
package com.zalrotia.sdk.db.model;

import android.location.Location;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.TagsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
@Table(id = "_id", name = "photo_files")
public class PhotoFiles extends Model {

    // Defaults to 0, and getTicketId/setTicketId fold null and non-positive values into 0, so 0
    // acts as the unassigned value.
    @Column(name = "ticketId")
    private int ticketId = 0;

    @Column(name = "path")
    private String path;

    @Column(name = "photo_uuid")
    private String photoUUID;

    @Column(name = "demonstration_UUID")
    private String demonstrationUUID;

    @Column(name = "video_UUID")
    private String videoUUID;

    // Coordinates are kept as decimal strings written by setLocation and parsed back by geLatLng.
    @Column(name = "latitude")
    private String latitude;

    @Column(name = "longitude")
    private String longitude;

    @Column(name = "position")
    private String position;

    // Holds the photo's tags; it is changed only through the tag methods and replaceTag because
    // setTitle is private.
    @Column(name = "title")
    private String title;

    // Epoch milliseconds; 0 means unset, which getCreateDateTime replaces with the current time.
    @Column(name = "create_file")
    private long createDateTime;

    @Column(name = "Users")
    private Users users;

    @Column(name = "thumbnail_path")
    private String thumbnailPath;

    @Column(name = "is_create")
    private boolean isCreate;

    @Column(name = "aws_signature")
    private String awsSignature;

    @Column(name = "aws_policy")
    private String awsPolicy;

    @Column(name = "aws_key")
    private String awsKey;

    @Column(name = "aws_uploadId")
    private String awsUploadId;


    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;

    @Column(name = "file_size")
    private long fileSize;

    @Column(name = "check_sum")
    private String checkSum;

    @Column(name = "photo_request_id")
    private String photoRequestID;

    @Column(name = "demo_request_id")
    private String demoRequestID;

    // Capture time in epoch milliseconds; 0 means unknown and convertPhotoToUploadFile falls back
    // to the creation time.
    @Column(name = "taken_at")
    private long contentCreatedAt;

    @Column(name = "demonstration_id")
    private int demonstrationId;

    public static List<PhotoFiles> selectAll() {
        return new Select().from(PhotoFiles.class).execute();
    }

    // Deletes the file on disk first; if that fails, an error is reported to ErrorHandler but the
    // database row is still deleted, so the row never outlives this call. path must be non-null or
    // the File constructor throws.
    public void deleteRecAndFile() {
        File file = new File(path);
        if(!file.delete()){
            ErrorHandler errorHandler = ErrorHandler.getInstance();
            errorHandler.setError(new Exception("Can't delete file"),"Upload service");
        }
        delete();
    }

    public String getPhotoUUID() {
        return photoUUID;
    }

    public void setPhotoUUID(String photoUUID) {
        this.photoUUID = photoUUID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    // Position only has meaning alongside a video, so it is returned only when videoUUID is set;
    // with videoUUID null the stored value is hidden and null comes back.
    public String getPosition() {
        return videoUUID != null ? this.position : null;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    // A null location clears both coordinates together, so latitude and longitude are always both
    // set or both null through this setter.
    public void setLocation(Location location) {
        if (location != null) {
            this.latitude = String.valueOf(location.getLatitude());
            this.longitude = String.valueOf(location.getLongitude());
        } else {
            this.latitude = null;
            this.longitude = null;
        }
    }

    // Returns null if either coordinate is missing; otherwise it parses the strings written by
    // setLocation, e.g. "51.5" and "-0.12" give LatLng(51.5, -0.12).
    public LatLng geLatLng() {
        if (latitude == null || longitude == null) {
            return null;
        }
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public boolean isCreate() {
        return isCreate;
    }

    public void setCreate(boolean create) {
        isCreate = create;
    }

    // Negative or zero stored values come back as 0, e.g. -5 is returned as 0.
    public Integer getTicketId() {
        return ticketId <= 0 ? 0 : ticketId;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId != null ? ticketId : 0;
    }

    public String getDemoRequestID() {
        return demoRequestID;
    }

    public void setDemoRequestID(String demoRequestID) {
        this.demoRequestID = demoRequestID;
    }

    public String getPhotoRequestID() {
        return photoRequestID;
    }

    public void setPhotoRequestID(String photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    public Users getUsers() {
        return users;
    }

    public void setUser(Users user) {
        this.users = user;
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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public boolean isAwsUploaded() {
        return awsIsUpload;
    }

    public void setAwsIsUploaded(boolean awsIsUploaded) {
        this.awsIsUpload = awsIsUploaded;
    }

    public static int getCount() {
        return new Select().from(PhotoFiles.class).count();
    }

    // Counts rows whose upload flag is false, regardless of user or ticketId.
    public static int getCountFilestNotUploaded() {
        return new Select().from(PhotoFiles.class)
                .where("aws_is_upload = ?", false)
                .count();
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    // Tag edits go through TagsUtils, which takes the current title and returns the new one; the
    // change is not saved until save() is called.
    public void addPhotoTag(String tag) {
        setTitle(TagsUtils.addTag(getTitle(), tag));
    }

    public void deletePhotoTag(String tag) {
        setTitle(TagsUtils.deleteTag(getTitle(), tag));
    }

    public void clearPhotoTags() {
        setTitle(TagsUtils.clearTag(getTitle()));
    }

    public void setCreateDateTime(long createDateTime) {

        this.createDateTime = createDateTime;
    }

    public long getCreateDateTimeAsLong() {
        return createDateTime;
    }

    // Returns a new Date on each call; with createDateTime 0 it is the current time, so two calls
    // can differ, while 1700000000000 always yields that fixed instant.
    public Date getCreateDateTime() {
        return createDateTime == 0 ? new Date() : new Date(createDateTime);
    }

    public long getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(long contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    // Unlike getCreateDateTime this has no zero fallback: an unset value formats as the epoch date
    // in the device's default time zone.
    public String getCreateDateTimeAsFormatString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return simpleDateFormat.format(new Date(createDateTime));
    }

    public Claims getClaims() {
        return Claims.getClaimById(getTicketId());
    }

    public static List<PhotoFiles> getFilesByTicketId(int ticketId) {
        return new Select().from(PhotoFiles.class).where("ticketId = ?", ticketId).execute();
    }

    // The argument is matched against both the photo UUID and the file path, so a caller can look
    // a row up by either; only the first match is returned, or null if none.
    public static PhotoFiles getFileByUuid(String uuid) {
        return new Select()
                .from(PhotoFiles.class)
                .where("photo_uuid = ?", uuid)
                .or("path = ?", uuid)
                .executeSingle();
    }

    // Relation columns hold the related row's id, so the user is matched by user.getId(); user
    // must be non-null.
    public static List<PhotoFiles> getUploadingFilesByUser(Users user) {
        return nonNull(new Select()
                .from(PhotoFiles.class)
                .where("Users = ?", user.getId())
                .and("aws_is_upload = ?", false)
                .execute());
    }

    public static int getTotalFiles(int ticketId) {
        return new Select()
                .from(PhotoFiles.class)
                .where("ticketId = ?", ticketId)
                .count();
    }

    public static int getUploadedFiles(int ticketId) {
        return new Select()
                .from(PhotoFiles.class)
                .where("ticketId = ?", ticketId)
                .and("aws_is_upload = ?", true)
                .count();
    }

    // At most 2000 rows are returned, so a ticketId with more uploaded files yields a partial
    // list.
    public static List<PhotoFiles> getUploadedFilesByTicketId(int ticketId) {
        return nonNull(new Select()
                .from(PhotoFiles.class)
                .where("ticketId = ?", ticketId)
                .and("aws_is_upload = ?", true)
                .limit(2000)
                .execute());
    }

    public static int getCountUploadingFiles() {
        return new Select().from(PhotoFiles.class)
                .and("aws_is_upload = ?", false)
                .count();
    }

    // Guards callers against a null result so they can iterate without a check.
    private static List<PhotoFiles> nonNull(List<PhotoFiles> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static List<PhotoFiles> getUploadingFilesList() {
        return nonNull(new Select().from(PhotoFiles.class)
                .and("aws_is_upload = ?", false)
                .execute());
    }

    public void replaceTag(String tag) {
        setTitle(tag);
    }

    // The title change and save run inside one database transaction; if save throws, the exception
    // is printed and swallowed, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back, though the in-memory title stays changed.
    public void replaceTagWithTransaction(String tag) {
        ActiveAndroid.beginTransaction();
        try {
            replaceTag(tag);
            save();

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    // Builds an unsaved UploadFiles record from this row's fields. The extension falls back to
    // "jpg" when the path yields an empty or blank one, e.g. "/x/IMG_1" gives "jpg" while
    // "/x/a.png" gives the extension from FileUtils.
    public UploadFiles convertPhotoToUploadFile() {
        String defaultExtension = "jpg";
        String extensionFile = FileUtils.getExtensionByPath(getPath());
        final String fileExtension = TextUtils.isEmpty(extensionFile) || TextUtils.isEmpty(extensionFile.trim()) ? defaultExtension : extensionFile;

        UploadFiles uploadFiles = new UploadFiles();
        uploadFiles.setClaimId(getTicketId());
        uploadFiles.setAwsIsUpload(isAwsUploaded());
        uploadFiles.setAwsUploadId(getAwsUploadId());
        uploadFiles.setDemoRequestID(getDemoRequestID());
        uploadFiles.setPhotoRequestID(getPhotoRequestID());
        uploadFiles.setUser(getUsers());
        uploadFiles.setAwsKey(getAwsKey());
        uploadFiles.setAwsPolicy(getAwsPolicy());
        uploadFiles.setAwsSignature(getAwsSignature());
        uploadFiles.setChecksum(getCheckSum());
        uploadFiles.setCreateDateTime(getCreateDateTime());
        // When contentCreatedAt is 0 the creation time is used, which in turn is the current time
        // if createDateTime is also 0.
        uploadFiles.setContentCreatedAt(getContentCreatedAt() == 0 ? getCreateDateTime().getTime() : getContentCreatedAt());
        uploadFiles.setDemonstrationId(getDemonstrationId());
        uploadFiles.setDemonstrationUUID(getDemonstrationUUID());
        uploadFiles.setFileSize(getFileSize());
        uploadFiles.setFilePath(getPath());
        uploadFiles.setFileExtension(fileExtension);
        uploadFiles.setPhotoUUID(getPhotoUUID());
        // Goes through getPosition, so position is null here unless videoUUID is set.
        uploadFiles.setPosition(getPosition());
        uploadFiles.setThumbnailPath(getThumbnailPath());
        uploadFiles.setVideoUUID(getVideoUUID());
        uploadFiles.setType(1);
        uploadFiles.setAttachmentType("image");
        uploadFiles.setClaims(Claims.getClaimById(getTicketId()));
        // An already uploaded photo gets an offset equal to its full fileSize; otherwise the
        // offset is left at UploadFiles' default.
        if (isAwsUploaded()) {
            uploadFiles.setOffset(fileSize);
        }
        return uploadFiles;
    }

    public String getTypeAsString() {
        return "Photo";
    }
}
