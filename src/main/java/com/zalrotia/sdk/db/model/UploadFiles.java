/*
 * Persists one row per local media file (video, photo or attachment) that waits to be uploaded,
 * and drives it through integer status codes from creation to deletion. Photo rows and finished
 * video rows are built on one lazily started background HandlerThread, so those saves run one at a
 * time in posting order, while placeholder video rows are saved on the caller's thread.
 * prepareFileCalcChecksum confirms that a file is stable. Static queries then pick rows by status,
 * priority and sync time for the upload queues. deleteUploadedFiles, guarded by a static busy
 * flag, moves finished rows to STATUS_SYNCHRONIZED and removes their files once their delay has
 * passed.
 */
package com.zalrotia.sdk.db.model;

import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.zalrotia.ar.CustomPlaneWrapper;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventUploadOfflineFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TagsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.format.ISODateTimeFormat;

import restmodule.models.Demonstration;

/**
 * The model's primary key lives in column "_id", so queries by row use "_id = ?", while the "id"
 * column below is a separate stored field.
 */
@Table(name = "upload_files", id = "_id")
public class UploadFiles extends Model {

    private static final String TAG = UploadFiles.class.getSimpleName();

    /**
     * Stored in the "type" column; getTypeAsString reports any value other than 0 and 2 as
     * "Photo", and getPrepareChecksumFiles sorts on these values.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_ATTACHMENTS = 2;
    /**
     * Queue queries sort with "upload_priority desc", so a larger value is picked first, for
     * example 1000 ahead of 800; getHighestPriorityFiles selects only rows with the value 1000.
     */
    public static final int PRIORITY_UPLOAD_OVER_WI_FI = 1000;
    public static final int PRIORITY_UPLOAD_HIGH = 900;
    public static final int PRIORITY_UPLOAD_NORMAL = 800;
    public static final int PRIORITY_UPLOAD_LOW = 700;
    /**
     * Negative codes mark stages before upload or after sync, 0 and 1 mark uploading and success,
     * and 90 to 170 mark errors. These ranges don't overlap the priority values 700 to 1000, which
     * lets CommandToStr hold both kinds of code.
     */
    public static final int STATUS_PREPARE = -3;
    public static final int STATUS_PREPARE_CHECKSUM = -2;
    public static final int STATUS_READY = -1;
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_UPLOAD_SUCCESS = 1;
    public static final int STATUS_PREPARE_VIDEO_LINK = -4;
    public static final int STATUS_WAIT_FOR_DELETE = -5;
    public static final int STATUS_SYNCHRONIZED = -6;
    public static final int STATUS_FILE_TICKET_SYNC_ERROR = 140;
    public static final int STATUS_FILE_NOT_FOUND = 150;
    public static final int STATUS_FILE_ACCESS_DENIED = 160;
    public static final int STATUS_FILE_UNKNOWN_ERROR = 170;
    public static final int STATUS_FILE_NETWORK_ERROR = 90;
    /**
     * Lazily built Gson Type for UploadFiles, cached after the first getTypeToken call.
     */
    private static Type uploadFileTypeToken;
    /**
     * Background thread and handler shared by savePhotoAsUploadFile and saveVideoAsUploadFile, so
     * their database work runs in the order it was posted.
     */
    private static HandlerThread sUploadFilesHandlerThread;
    private static Handler sUploadFilesHandler;
    /**
     * Result of validateLinkVideo, which describes the video row that a photo points to through
     * videoLinkId.
     */
    public enum LinkVideoValidateStatus {
        INVALID_VIDEO_LINK,
        VALID_VIDEO_LINK,
        NO_VIDEO_LINK,
        VIDEO_LINK_IN_PREPARE_MODE
    }

    /**
     * Returns at most 2000 rows; any rows beyond that are not in the list.
     */
    public static List<UploadFiles> getAllFiles() {
        return new Select().from(UploadFiles.class).limit(2000).execute();
    }

    /**
     * The anonymous TypeToken subclass captures the generic type, and the result is stored so that
     * later calls reuse it.
     */
    public static Type getTypeToken() {
        if (uploadFileTypeToken == null) {
            uploadFileTypeToken = new TypeToken<UploadFiles>() {
            }.getType();
        }
        return uploadFileTypeToken;


    }

    /**
     * Starts the thread on the first call and builds a Handler on its Looper, so every later call
     * returns the same handler and posted tasks run one at a time.
     */
    private static Handler startUploadFilesHandlerThread() {
        if (sUploadFilesHandlerThread == null) {
            sUploadFilesHandlerThread = new HandlerThread("UploadFilesHandlerThread");
            sUploadFilesHandlerThread.start();
            sUploadFilesHandler = new Handler(sUploadFilesHandlerThread.getLooper());
        }
        return sUploadFilesHandler;
    }
    /**
     * With SOURCE retention the compiler discards these annotations, so they have no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    /**
     * Keeps deleteUploadedFiles from running twice at once: a second caller that finds the flag
     * set returns at once rather than waiting.
     */
    private static final AtomicBoolean isDeleteFileBusy = new AtomicBoolean(false);
    /**
     * Maps both status and priority codes to their names for logs and toString; get returns null
     * for a code that isn't mapped, for example 5.
     */
    private static final SparseArray<String> CommandToStr = new SparseArray<>();
    /**
     * 72 hours is 259,200,000 ms, measured from createDateTime for non-video rows in
     * deleteUploadedFiles.
     */
    private static final long DELETE_DELAY_AFTER_SYNC = TimeUnit.HOURS.toMillis(72);
    /**
     * 70 minutes is 4,200,000 ms, used for video rows in deleteUploadedFiles and as the minimum
     * age since syncTimestamp in deleteWrongFiles.
     */
    private static final long DELETE_DELAY_AFTER_SYNC_FOR_VIDEO = TimeUnit.MINUTES.toMillis(70);

    static {
        // SparseArray.append falls back to a normal sorted insert when a key is smaller than the
        // largest key so far, so keys added out of order still give a correct map.
        CommandToStr.append(STATUS_PREPARE, "STATUS_PREPARE");
        CommandToStr.append(STATUS_SYNCHRONIZED, "STATUS_SYNCHRONIZED");
        CommandToStr.append(STATUS_WAIT_FOR_DELETE, "STATUS_WAIT_FOR_DELETE");
        CommandToStr.append(STATUS_PREPARE_VIDEO_LINK, "STATUS_PREPARE_VIDEO_LINK");
        CommandToStr.append(STATUS_PREPARE_CHECKSUM, "STATUS_PREPARE_CHECKSUM");
        CommandToStr.append(STATUS_READY, "STATUS_READY");
        CommandToStr.append(STATUS_UPLOADING, "STATUS_UPLOADING");
        CommandToStr.append(STATUS_UPLOAD_SUCCESS, "STATUS_UPLOAD_SUCCESS");
        CommandToStr.append(STATUS_FILE_TICKET_SYNC_ERROR, "STATUS_FILE_TICKET_SYNC_ERROR");
        CommandToStr.append(STATUS_FILE_NOT_FOUND, "STATUS_FILE_NOT_FOUND");
        CommandToStr.append(STATUS_FILE_ACCESS_DENIED, "STATUS_FILE_ACCESS_DENIED");
        CommandToStr.append(STATUS_FILE_UNKNOWN_ERROR, "STATUS_FILE_UNKNOWN_ERROR");
        CommandToStr.append(STATUS_FILE_NETWORK_ERROR, "STATUS_FILE_NETWORK_ERROR");
        CommandToStr.append(PRIORITY_UPLOAD_OVER_WI_FI, "PRIORITY_UPLOAD_OVER_WI_FI");
        CommandToStr.append(PRIORITY_UPLOAD_HIGH, "PRIORITY_UPLOAD_HIGH");
        CommandToStr.append(PRIORITY_UPLOAD_NORMAL, "PRIORITY_UPLOAD_NORMAL");
        CommandToStr.append(PRIORITY_UPLOAD_LOW, "PRIORITY_UPLOAD_LOW");
    }


    /**
     * Stored column separate from the Model primary key "_id"; lookups in this class by row id go
     * through "_id".
     */
    @Column(name = "id")
    private long id;
    /**
     * Copy of the claim's ticket id, used by the claim_id queries; it is set only where a code
     * path calls setClaimId, not by setClaims.
     */
    @Column(name = "claim_id")
    private int claimId;
    /**
     * Holds the "_id" of another UploadFiles row (a video) that this row is attached to; 0 or less
     * means no link.
     */
    @Column(name = "video_link_id")
    private long videoLinkId;
    /**
     * Set by setVideoLinkId to the time the link was made; validateLinkVideo treats a link still
     * in prepare mode as invalid 6 hours after this time.
     */
    @Column(name = "create_link_timestamp")
    private long createLinkTimestamp;
    @Column(name = "demonstration_id")
    private int demonstrationId;
    @Column(name = "demonstration_uuid_hash")
    private String demonstrationUUID;
    @Column(name = "isCallStatus")
    private boolean isCallStatus;
    @Column(name = "photo_uuid_hash")
    private String photoUUID;
    @Column(name = "video_uuid_hash")
    private String videoUUID;
    @Column(name = "attachment_uuid_hash")
    private String attachmentUUID;
    @Column(name = "attachment_type")
    private String attachmentType;
    @Column(name = "thumbnail_path")
    private String thumbnailPath;
    @Column(name = "checksum")
    private String checksum;
    @Column(name = "file_path")
    private String filePath;
    @Column(name = "external_file_path")
    private String externalFilePath;
    /**
     * ActiveAndroid relation columns store the related row id, which is why
     * getUploadingFilesByUser can compare "Users" with user.getId().
     */
    @Column(name = "Claims")
    private Claims claims;
    @Column(name = "Demonstrations")
    private Demonstrations demonstrations;
    @Column(name = "Users")
    private Users users;
    /**
     * Bytes already sent; isUploaded compares it with fileSize, and clearAwsUploadAndSave resets
     * it to 0.
     */
    @Column(name = "offset")
    private long offset;
    /**
     * A value of 0 marks a row as broken in deleteWrongFiles, except for placeholder video rows.
     */
    @Column(name = "file_size")
    private long fileSize;
    /**
     * One of the STATUS_ codes; saveNewStatus also updates syncTimestamp, while setStatus changes
     * only the in-memory value.
     */
    @Column(name = "status")
    private int status;
    /**
     * Latitude and longitude default to 0, which getLatLng treats as "no location".
     */
    @Column(name = "longitude")
    private double longitude;
    @Column(name = "latitude")
    private double latitude;
    /**
     * Whole seconds; saveVideoAsUploadFile divides the retriever's milliseconds by 1000, so
     * 125,400 ms is stored as 125.
     */
    @Column(name = "duration")
    private int duration;
    @Column(name = "type")
    private int type;
    @Column(name = "audio_status")
    private int audioStatus;
    @Column(name = "videoBitrate")
    private int videoBitrate;
    @Column(name = "audioBitrate")
    private int audioBitrate;
    @Column(name = "audioChannels")
    private int audioChannels;
    @Column(name = "height")
    private int height;
    @Column(name = "width")
    private int width;
    @Column(name = "fps")
    private int fps;
    @Column(name = "auditStreamType")
    private String auditStreamType;
    /**
     * Epoch milliseconds; 0 means unset, and getCreateDateTime then falls back to the current
     * time.
     */
    @Column(name = "create_file")
    private long createDateTime;
    @Column(name = "demo_request_id")
    private String demoRequestID;
    @Column(name = "video_request_id")
    private String videoRequestID;
    @Column(name = "photo_request_id")
    private String photoRequestID;
    @Column(name = "attachment_request_id")
    private String attachmentRequestID;
    @Column(name = "aws_key")
    private String awsKey;
    @Column(name = "aws_policy")
    private String awsPolicy;
    @Column(name = "aws_signature")
    private String awsSignature;
    @Column(name = "aws_uploadId")
    private String awsUploadId;
    @Column(name = "is_upload_chunk")
    private boolean isUploadChunk;
    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;
    /**
     * Epoch milliseconds of the last status change or creation; queue queries order by it and
     * deleteWrongFiles measures age from it.
     */
    @Column(name = "sync_timestamp")
    private long syncTimestamp;
    @Column(name = "demonstrationCode")
    private String demonstrationCode;
    /**
     * New rows start at normal priority unless a caller changes it.
     */
    @Column(name = "upload_priority")
    private int uploadPriority = PRIORITY_UPLOAD_NORMAL;
    @Column(name = "remote_id")
    private long remoteId;
    /**
     * Text position of a photo: the video timer value when the photo is linked to a video,
     * otherwise the position passed to savePhotoAsUploadFile.
     */
    @Column(name = "photo_position")
    private String position;
    @Column(name = "taken_at")
    private long contentCreatedAt;
    /**
     * Holds the toString text of the CustomPlaneWrapper passed to savePhotoAsUploadFile.
     */
    @Column(name = "measurements_metadata")
    private String measurementsMetadata;
    /**
     * Holds the file's tags, edited through TagsUtils by addFileTag, deleteFileTag and
     * clearFileTags.
     */
    @Column(name = "title")
    private String title;
    /**
     * Filled lazily by getFileExtension from filePath when it has not been set.
     */
    @Column(name = "file_extension")
    private String fileExtension;
    @Column(name = "mime_type")
    private String mimeType;

    public long getVideoLinkId() {
        return videoLinkId;
    }

    public void setCreateLinkTimestamp(long createLinkTimestamp) {
        this.createLinkTimestamp = createLinkTimestamp;
    }

    public long getCreateLinkTimestamp() {
        return createLinkTimestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Setting a link also restarts the 6-hour prepare window used by validateLinkVideo.
     */
    public void setVideoLinkId(long videoLinkId) {
        this.videoLinkId = videoLinkId;
        this.createLinkTimestamp = System.currentTimeMillis();
    }

    /**
     * Loads the linked row by "_id". If that row is still STATUS_PREPARE_VIDEO_LINK, the result is
     * INVALID once 6 hours have passed since createLinkTimestamp and IN_PREPARE_MODE before that.
     * Any other linked row is VALID only when it has a path, a video UUID and a file on disk, and
     * IN_PREPARE_MODE otherwise. A link id of 0 or less, or one whose row no longer exists, gives
     * NO_VIDEO_LINK. Example: linked 7 hours ago and still preparing gives INVALID_VIDEO_LINK.
     */
    public UploadFiles.LinkVideoValidateStatus validateLinkVideo() {
        if (this.videoLinkId > 0) {
            UploadFiles link = new Select().from(UploadFiles.class).where("_id = ?", this.videoLinkId).executeSingle();

            if (link != null && link.status == STATUS_PREPARE_VIDEO_LINK) {
                // a link still in prepare mode expires after 6 hours
                if (videoLinkId > 0 && System.currentTimeMillis() > createLinkTimestamp + 21600000L) {
                    return LinkVideoValidateStatus.INVALID_VIDEO_LINK;
                }
                return LinkVideoValidateStatus.VIDEO_LINK_IN_PREPARE_MODE;
            } else if (link != null) {
                if (link.getFilePath() != null && link.getVideoUUID() != null && new File(link.getFilePath()).exists()) {
                    return LinkVideoValidateStatus.VALID_VIDEO_LINK;
                }
                return LinkVideoValidateStatus.VIDEO_LINK_IN_PREPARE_MODE;
            }
        }
        return LinkVideoValidateStatus.NO_VIDEO_LINK;
    }

    /**
     * Runs validateLinkVideo, then loads the linked row a second time; it returns null for every
     * result other than VALID_VIDEO_LINK.
     */
    public UploadFiles getLinkVideo() {
        return validateLinkVideo() == LinkVideoValidateStatus.VALID_VIDEO_LINK ? new Select().from(UploadFiles.class).where("_id = ?", videoLinkId).executeSingle() : null;
    }

    /**
     * Finds photo rows that point at this row's "_id" and are still in STATUS_PREPARE_CHECKSUM;
     * removeFile uses this list to put off deleting the video.
     */
    public List<UploadFiles> getLinkPhotos() {
        List<UploadFiles> list = new Select().from(UploadFiles.class).where("video_link_id = ? and status = ?", getId(), UploadFiles.STATUS_PREPARE_CHECKSUM).execute();
        return nonNullResult(list);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Users getUser() {
        return users;
    }

    public void setUser(Users users) {
        this.users = users;
    }

    /**
     * Hashes the file twice around two 100 ms pauses and an append-mode open. Matching non-null
     * hashes confirm the file is complete: status becomes STATUS_PREPARE_CHECKSUM, fileSize is
     * re-read and the row is saved. In every other case status becomes STATUS_FILE_NOT_FOUND on
     * this object only, because save runs only in the matching branch. The checksum field keeps
     * the first hash either way.
     */
    public void prepareFileCalcChecksum() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String checkSum = FileUtils.getMD5(filePath);
        this.checksum = checkSum;
        Log.i(TAG, "prepareFileCalcChecksum() -> id = " + getId() + ", filePath = " + filePath + ", fileSize = " + fileSize);
        // Opening in append mode and flushing writes no bytes, so an existing file keeps its
        // content; an IOException is only logged, and the method still goes on to the second hash.
        try (OutputStream output = new FileOutputStream(filePath, true)) {
            output.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error file " + getId() + ", this.filePath = " + filePath);
            e.printStackTrace();
        }

        // short pause before the second checksum
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The transaction wraps the save so that the status, size and checksum reach the database
        // together.
        ActiveAndroid.beginTransaction();
        try {
            // stays STATUS_FILE_NOT_FOUND unless the checksum is confirmed
            status = STATUS_FILE_NOT_FOUND;
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    String checkSumNew = FileUtils.getMD5(file.getPath());
                    // checkSum comes from the first getMD5 call. If that call returned null, the
                    // checksum is not confirmed.
                    if (checkSum != null && checkSum.equals(checkSumNew)) {
                        Log.d(TAG, "calcChecksum() -> id = " + getId() + ", path = " + filePath + ", result checkSum hash = " + checkSumNew);
                        status = STATUS_PREPARE_CHECKSUM;
                        // The size is taken after the second hash, so it matches the content that
                        // was just confirmed.
                        fileSize = file.length();
                        save();
                    } else {
                        //here checkSum doesn't match
                        Log.e(TAG, "different checkSum!  first path =  " + filePath + ", first checksum = " + checkSum + ", but second = " + checkSumNew + ", second path " + file.getPath());
                    }
                }
            }
            // Marked successful on every path through the try block, so endTransaction commits
            // whenever a save happened.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public String getMeasurementsMetadata() {
        return measurementsMetadata;
    }

    public void setMeasurementsMetadata(String measurementsMetadata) {
        this.measurementsMetadata = measurementsMetadata;
    }

    public String getExternalFilePath() {
        return externalFilePath;
    }

    public void setExternalFilePath(String e) {
        this.externalFilePath = e;
    }

    public long getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(long createdAt) {
        this.contentCreatedAt = createdAt;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String filePath) {
        this.thumbnailPath = filePath;
    }

    public boolean isAwsIsUpload() {
        return awsIsUpload;
    }

    public void setAwsIsUpload(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    public String getPhotoUUID() {
        return photoUUID;
    }

    public void setPhotoUUID(String photoUUID) {
        this.photoUUID = photoUUID;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getOffset() {
        return offset;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for a status with no entry in CommandToStr.
     */
    public String getStatusAsString() {
        return CommandToStr.get(status);
    }

    public String getUploadPriorityAsString() {
        return CommandToStr.get(uploadPriority);
    }

    public int getType() {
        return type;
    }

    public int getUploadType() {
        return type;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Either coordinate being exactly 0 gives null, so a point with latitude 0.0 and longitude
     * 12.5 also counts as no location.
     */
    public LatLng getLatLng() {
        return (latitude != 0 && longitude != 0) ? new LatLng(latitude, longitude) : null;
    }

    public void setDemonstrationUUID(String demonUUID) {
        this.demonstrationUUID = demonUUID;
    }

    public void setVideoUUID(String demonUUID) {
        this.videoUUID = demonUUID;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }


    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Because getFilesByStatus and the queue queries order by sync_timestamp, a status change
     * moves this row to the end of the queue for its new status.
     */
    public void saveNewStatus(int status) {
        ActiveAndroid.beginTransaction();
        try {
            this.status = status;
            //update synchronization time in case we have changed status!
            this.syncTimestamp = System.currentTimeMillis();
            this.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Clears the stored upload progress, so the next upload starts at offset 0 with no upload id;
     * isAswUploadIdValidation returns true afterwards.
     */
    public void clearAwsUploadAndSave() {
        ActiveAndroid.beginTransaction();
        try {
            setOffset(0);
            setAwsUploadId(null);
            setAwsIsUpload(false);
            save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChecksum(String key) {
        this.checksum = key;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(int audioStatus) {
        this.audioStatus = audioStatus;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getAuditStreamType() {
        return auditStreamType;
    }

    public void setAuditStreamType(String auditStreamType) {
        this.auditStreamType = auditStreamType;
    }

    public boolean isCallStatus() {
        return isCallStatus;
    }

    public void setCallStatus(boolean callStatus) {
        isCallStatus = callStatus;
    }

    public String getDemonstrationCode() {
        return demonstrationCode;
    }

    public void setDemonstrationCode(String demonstrationCode) {
        this.demonstrationCode = demonstrationCode;
    }

    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    /**
     * Any type value other than TYPE_ATTACHMENTS and TYPE_VIDEO, including unknown ones, is
     * reported as "Photo".
     */
    public String getTypeAsString() {
        if (this.getType() == TYPE_ATTACHMENTS) {
            return "Attachment";
        } else if (this.getType() == TYPE_VIDEO) {
            return "Video";
        } else {
            return "Photo";
        }
    }

    public long getCreateDateTimeAsLong() {
        return createDateTime;
    }

    public Date getCreateDateTime() {
        // no recorded creation time: fall back to now
        return createDateTime == 0 ? new Date() : new Date(createDateTime);
    }

    /**
     * No time zone is set, so the date is formatted in the device's default zone, unlike the UTC
     * variant below.
     */
    public String getCreateDateTimeAsFormatString() {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return df.format(new Date(createDateTime));
    }

    /**
     * Joda prints the timestamp with its zone offset and no milliseconds; an unset 0 prints as the
     * epoch.
     */
    public String getCreateDateTimeAsISOString() {
        return ISODateTimeFormat.dateTimeNoMillis().print(createDateTime);
    }

    /**
     * Same instant as the ISO variant, but fixed to UTC and without a zone suffix.
     */
    public String getCreateDateTimeAsUTCString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(createDateTime));
    }


    public void setCreateDateTime(Date date) {
        createDateTime = date.getTime();
    }

    /**
     * An empty row counts as uploaded: with fileSize 0 and offset 0, the test 0 >= 0 is true.
     */
    public boolean isUploaded() {
        return offset >= fileSize;
    }

    public String getDemoRequestID() {
        return demoRequestID;
    }

    public void setDemoRequestID(String demoRequestID) {
        this.demoRequestID = demoRequestID;
    }

    public String getVideoRequestID() {
        return videoRequestID;
    }

    public void setVideoRequestID(String videoRequestID) {
        this.videoRequestID = videoRequestID;
    }

    public String getPhotoRequestID() {
        return photoRequestID;
    }

    public void setPhotoRequestID(String photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    public String getAttachmentRequestID() {
        return attachmentRequestID;
    }

    public void setAttachmentRequestID(String attachmentRequestID) {
        this.attachmentRequestID = attachmentRequestID;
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

    /**
     * True only when all three of awsKey, awsPolicy and awsSignature are set.
     */
    public boolean isAwsValidation() {
        return !(awsKey == null || awsPolicy == null || awsSignature == null);
    }

    /**
     * Returns true when no upload id is stored, for example after clearAwsUploadAndSave.
     */
    public boolean isAswUploadIdValidation() {
        return awsUploadId == null;
    }


    @Override
    public String toString() {
        // Multi-line debug dump; the status and priority lines go through CommandToStr, so
        // unmapped codes print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("Parent: ");
        builder.append(super.toString());
        builder.append("\n");
        builder.append("Type: ");
        builder.append(getTypeAsString());
        builder.append("\n");
        builder.append("Upload status: ");
        builder.append(CommandToStr.get(status));
        builder.append("\n");
        builder.append("File create: ");
        builder.append(getCreateDateTimeAsFormatString());
        builder.append("\n");
        builder.append("offset: ");
        builder.append(offset);
        builder.append("\n");
        builder.append("fileSize: ");
        builder.append(fileSize);
        builder.append("\n");
        builder.append("checksum: ");
        builder.append(checksum);
        builder.append("\n");

        // The claim line reads the ticket id from the related Claims row, not from the claimId
        // field.
        if (this.getClaims() != null) {
            builder.append("claimId: ");
            builder.append(getClaims().getTicketId());
            builder.append("\n");
        } else {
            builder.append("claimId: IS NULL --> ATTENTION");
            builder.append("\n");
        }

        builder.append("demonstrationId: ");
        builder.append(demonstrationId);
        builder.append("\n");
        builder.append("demonstrationUUID: ");
        builder.append(demonstrationUUID);
        builder.append("\n");
        builder.append("demonstrationCode: ");
        builder.append(demonstrationCode);
        builder.append("\n");
        builder.append("videoUUID: ");
        builder.append(videoUUID);
        builder.append("\n");
        builder.append("demoRequestID: ");
        builder.append(demoRequestID);
        builder.append("\n");
        builder.append("videoRequestID: ");
        builder.append(videoRequestID);
        builder.append("\n");
        builder.append("photoRequestID: ");
        builder.append(photoRequestID);
        builder.append("\n");
        builder.append("Upload priority: ");
        builder.append(CommandToStr.get(uploadPriority));
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Builds and saves a STATUS_PREPARE row for a given file. Video rows get fixed values:
     * 2,000,000 bitrate, 720x480 and 30 fps, with videoLeng stored directly as duration. claimId
     * is not set here, so the claim_id queries don't find this row unless it is set later.
     */
    public static UploadFiles createDebugUploadFiles(Claims claim, int type, File file, int videoLeng) {
        Location location = LvgLocationManager.getCurrentLocation();

        UploadFiles uploadFiles = new UploadFiles();
        uploadFiles.setStatus(STATUS_PREPARE);
        uploadFiles.setClaims(claim);
        // The demonstration comes from CommonSingleton.stopOfflineDemonstration for this claim.
        uploadFiles.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration(claim));
        uploadFiles.setUser(Users.getUserBySession(SessionPrefs.getSession()));
        uploadFiles.setType(type);
        uploadFiles.setFilePath(file.getAbsolutePath());
        uploadFiles.setCreateDateTime(new Date());
        uploadFiles.setFileSize(file.length());
        uploadFiles.setSyncTimestamp(System.currentTimeMillis());
        uploadFiles.setCallStatus(CommonSingleton.getInstance().isGSMCallActive());

        //LOCATION
        if (location != null) {
            uploadFiles.setLongitude(location.getLongitude());
            uploadFiles.setLatitude(location.getLatitude());
        }

        // Only video rows get stream parameters and the current audit stream mode name.
        if (type == UploadFiles.TYPE_VIDEO) {
            uploadFiles.setVideoBitrate(2000000);
            uploadFiles.setDuration(videoLeng);
            uploadFiles.setWidth(720);
            uploadFiles.setHeight(480);
            uploadFiles.setFps(30);
            uploadFiles.setAuditStreamType(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
        }

        uploadFiles.setUploadPriority(PRIORITY_UPLOAD_NORMAL);
        uploadFiles.save();
        return uploadFiles;
    }


    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }


    public void setClaims(Claims claim) {
        this.claims = claim;
    }

    public Claims getClaims() {
        return claims;
    }

    public Demonstrations getDemonstration() {
        return demonstrations;
    }

    public void setDemonstration(Demonstrations demonstrations) {
        this.demonstrations = demonstrations;
    }

    /**
     * Saves an empty placeholder in STATUS_PREPARE_VIDEO_LINK, with no path and fileSize 0. Its
     * "_id" can serve as the videoLinkId of photos, and saveVideoAsUploadFile fills this same row
     * when given that id. deleteWrongFiles skips it, and getPreparingUploadFiles lists it.
     */
    public static UploadFiles createEmptyOfflineVideoUploadFile() {
        UploadFiles ifle = new UploadFiles();
        ifle.saveNewStatus(UploadFiles.STATUS_PREPARE_VIDEO_LINK);
        return ifle;

    }


    public int getUploadPriority() {
        return uploadPriority;
    }

    public void setUploadPriority(int uploadPriority) {
        this.uploadPriority = uploadPriority;
    }

    /**
     * Matches on the claim_id column and a type; rows whose claimId was never set are not
     * returned.
     */
    public static List<UploadFiles> getClaimPhotos(Integer ticketId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("claim_id=? and type = ?", ticketId, UploadFiles.TYPE_PHOTO).execute());
    }

    public static List<UploadFiles> getClaimVideo(Integer ticketId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("claim_id=? and type = ?", ticketId, UploadFiles.TYPE_VIDEO).execute());
    }

    public static List<UploadFiles> getClaimAttachments(Integer ticketId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("claim_id=? and type = ?", ticketId, UploadFiles.TYPE_ATTACHMENTS).execute());
    }

    /**
     * Returns every row for the ticket, whatever its type or status.
     */
    public static List<UploadFiles> getClaimById(Integer ticketId) {
        return nonNullResult(new Select().from(UploadFiles.class).where("claim_id = ?", ticketId).execute());
    }

    public String getTitle() {
        return title;
    }

    /**
     * TagsUtils merges the tag into the current title; replaceTag below overwrites the whole title
     * instead.
     */
    public void addFileTag(String tag) {
        title = TagsUtils.addTag(title, tag);
    }

    public void replaceTag(String tag) {
        title = tag;
    }

    /**
     * An exception is printed, and the transaction is then not marked successful, so the save is
     * rolled back while the in-memory title stays replaced.
     */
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

    public void deleteFileTag(String tag) {
        title = TagsUtils.deleteTag(title, tag);
    }

    public void clearFileTags() {
        title = TagsUtils.clearTag(title);
    }

    public String getAttachmentUUID() {
        return attachmentUUID;
    }

    public void setAttachmentUUID(String attachmentUUID) {
        this.attachmentUUID = attachmentUUID;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * The derived extension is cached in the field and reaches the database only when the row is
     * next saved.
     */
    public String getFileExtension() {
        if (fileExtension == null && filePath != null) {
            fileExtension = FileUtils.getExtensionByPath(filePath);
        }
        return fileExtension;
    }

    public void setFileExtension(String ext) {
        this.fileExtension = ext;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Picks the UUID field that matches the type; any type other than photo or video returns
     * attachmentUUID.
     */
    public String getFileUUID() {
        return type == TYPE_PHOTO ? photoUUID : type == TYPE_VIDEO ? videoUUID : attachmentUUID;
    }

    // Static helpers for getting file info from DB


    public static UploadFiles getUploadFilesById(long id) {
        // Looks up the primary key; returns null when no row has this id.
        return new Select()
                .from(UploadFiles.class)
                .where("_ID = ?", id)
                .executeSingle();
    }

    //NEXT WE NEED TO GET ALL UPLOADING/SYNCHRONIZATION FILES FOR SINGLE USER
    public static List<UploadFiles> getUploadingFilesByUser(Users user) {
        // A null user matches rows without a user. Otherwise the user's id is joined into the SQL
        // text, because the "Users" relation column stores that id. The three finished states are
        // excluded.
        String query = user == null ? "Users is NULL" : " Users = " + user.getId();
        return nonNullResult(new Select()
                .from(UploadFiles.class)
                .where(query)
                .and("status != ? and status != ? and status != ?", UploadFiles.STATUS_SYNCHRONIZED, UploadFiles.STATUS_UPLOAD_SUCCESS, UploadFiles.STATUS_WAIT_FOR_DELETE)
                .execute());
    }

    /**
     * Returns the user's unfinished rows first, then unfinished rows with no user; a null user
     * gives only the second group.
     */
    public static List<UploadFiles> getUploadingFilesForCurrentUserOrNullUser(Users user) {
        List<UploadFiles> userList = new ArrayList<>();
        if (user != null) {
            userList = nonNullResult(new Select()
                    .from(UploadFiles.class)
                    .where(" Users = " + user.getId())
                    .and("status != ? and status != ? and status != ?", UploadFiles.STATUS_SYNCHRONIZED, UploadFiles.STATUS_UPLOAD_SUCCESS, UploadFiles.STATUS_WAIT_FOR_DELETE)
                    .execute());

        }
        List<UploadFiles> nullList = nonNullResult(new Select()
                .from(UploadFiles.class)
                .where(" Users is NULL")
                .and("status != ? and status != ? and status != ?", UploadFiles.STATUS_SYNCHRONIZED, UploadFiles.STATUS_UPLOAD_SUCCESS, UploadFiles.STATUS_WAIT_FOR_DELETE)
                .execute());

        List<UploadFiles> result = new ArrayList<>();
        result.addAll(userList);
        result.addAll(nullList);

        return result;
    }

    //GET ALL THE UPLOADING FILES
    public static List<Model> getAllUploadingFilesList() {
        // Merges unfinished UploadFiles rows with PhotoFiles.getUploadingFilesList into one list
        // of Model.
        List<Model> returnedList = new ArrayList<>();

        List<UploadFiles> uploadFeedsAttachments = new Select().from(UploadFiles.class)
                .and("status != ? and status != ? and status != ?", STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE)
                .execute();

        if (uploadFeedsAttachments != null) {
            returnedList.addAll(uploadFeedsAttachments);
        }

        // The PhotoFiles list is added without a null check, unlike the query above it.
        List<PhotoFiles> uploadPhotoFilesList = PhotoFiles.getUploadingFilesList();
        returnedList.addAll(uploadPhotoFilesList);

        return returnedList;
    }

    //FEEDS UPLOADING SHOW COUNTS FOR TOTAL UPLOADING FILES
    public static int getTotalUploadingFile(Users user) {
        // Counts the user's unfinished rows plus the unfinished rows with no user, then adds
        // PhotoFiles.getCountFilestNotUploaded.
        int count = 0;

        if (user != null) {
            count = new Select().from(UploadFiles.class).where("Users = ?", user.getId())
                    .and("status != ? and status != ? and status != ?", STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE).count();
        }

        count += new Select().from(UploadFiles.class).where("Users is NULL")
                .and("status != ? and status != ? and status != ?", STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE)
                .count();

        // PhotoFiles rows are added to the count whoever they belong to.
        count += PhotoFiles.getCountFilestNotUploaded();
        return count;
    }

    public static List<UploadFiles> getAllUploadingFiles() {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status != ? and status != ? and status != ?", STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE)
                .execute());
    }

    public static int getTotalUploadingFile() {
        // Same count as above but over every user, taken as the size of the fetched list rather
        // than a SQL count.
        int count = 0;
        List<UploadFiles> uploadFiles = new Select().from(UploadFiles.class)
                .where("status != ? and status != ? and status != ?", STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE).execute();
        if (uploadFiles != null) {
            count = uploadFiles.size();
        }
        count += PhotoFiles.getCountFilestNotUploaded();
        return count;
    }

    public static List<UploadFiles> getUploadingFilesByClaimId(int claimId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status != ? and status != ? and status != ? and claim_id  = ?",
                        STATUS_SYNCHRONIZED, STATUS_UPLOAD_SUCCESS, STATUS_WAIT_FOR_DELETE, claimId).execute());
    }

    public static boolean isHasUploadFilesForDifferentAccounts() {
        // The totals differ only when some unfinished rows belong to another user. Example: 5 in
        // total against 3 for the current user and rows without a user gives true.
        return getTotalUploadingFile() != getTotalUploadingFile(Users.getCurrentUserLogin());
    }

    public static void deleteUploadedFiles() {
        // Only one sweep runs at a time; the flag is cleared in finally, so an exception doesn't
        // leave the sweep locked.
        if (!isDeleteFileBusy.compareAndSet(false, true)) {
            return;
        }
        try {
            List<UploadFiles> forDeleteList = new ArrayList<>();

            // Rows in STATUS_WAIT_FOR_DELETE and STATUS_UPLOAD_SUCCESS all become
            // STATUS_SYNCHRONIZED with a fresh syncTimestamp before the removal pass.
            List<UploadFiles> filesDeleteFirst = getFilesByStatus(STATUS_WAIT_FOR_DELETE);
            forDeleteList.addAll(filesDeleteFirst);

            //we need to mark Uploadfile like synchronized now
            List<UploadFiles> filesUploaded = getFilesByStatus(STATUS_UPLOAD_SUCCESS);
            forDeleteList.addAll(filesUploaded);
            // Each row is saved in its own transaction through saveNewStatus.
            for (UploadFiles file : forDeleteList) {
                file.saveNewStatus(STATUS_SYNCHRONIZED);
            }
            List<UploadFiles> files = getFilesByStatus(STATUS_SYNCHRONIZED);
            // Removal needs awsIsUpload and an age measured from createDateTime: 70 minutes for
            // video rows and 72 hours for others. Example: a video created 80 minutes ago is
            // removed, while a photo of the same age is kept.
            for (UploadFiles file : files) {
                if (file.isAwsIsUpload() && file.isDeleteDelayEnd() && !file.isVideo()) {
                    removeFile(file);
                }
                if (file.isAwsIsUpload() && file.isVideoFileDeleteDelayEnd() && file.isVideo()) {
                    removeFile(file);
                }
            }
            // Broken rows are cleaned up after the sweep, and the event then signals that file
            // processing can start.
            deleteWrongFiles();
            EventUploadOfflineFiles.postStartProcessFile();
        } catch (Exception e) {
            Log.e(TAG, "onEventDeleteOfflineFiles error: " + e);
            e.printStackTrace();
        } finally {
            // Always cleared, so the next call can run again.
            isDeleteFileBusy.set(false);
        }
    }

    private boolean isVideo() {
        // Because && binds tighter than ||, this is "TYPE_VIDEO, or an attachment whose
        // attachmentType is "video""; image attachments count as non-video.
        return getUploadType() == TYPE_VIDEO || TYPE_ATTACHMENTS == getUploadType() && "video".equals(getAttachmentType());
    }

    private boolean isDeleteDelayEnd() {
        // Age is measured from the creation time, not from when the row was synchronized.
        return System.currentTimeMillis() > (getCreateDateTimeAsLong() + DELETE_DELAY_AFTER_SYNC);
    }

    private boolean isVideoFileDeleteDelayEnd() {
        // Same test as isDeleteDelayEnd, with the 70-minute video delay.
        return System.currentTimeMillis() > (getCreateDateTimeAsLong() + DELETE_DELAY_AFTER_SYNC_FOR_VIDEO);
    }

    private static void deleteWrongFiles() {
        // Finds rows with fileSize 0 or an empty file_path.
        List<UploadFiles> filesWithWrongSizeOrPath = new Select().from(UploadFiles.class).where("file_size=? OR file_path=?", 0, "").execute();
        if (filesWithWrongSizeOrPath != null) {
            // Cut-off time: rows synchronized after it are kept. Example: a row synced 30 minutes
            // ago is newer than now minus 70 minutes, so it stays.
            long currentDelayingForVideo = System.currentTimeMillis() - DELETE_DELAY_AFTER_SYNC_FOR_VIDEO;

            for (UploadFiles file : filesWithWrongSizeOrPath) {
                // only files not recording, not waiting for a video link and last synced over DELETE_DELAY_AFTER_SYNC_FOR_VIDEO ago
                if (!CommonSingleton.getInstance().isUploadFileRecording(file) && file.getSyncTimestamp() < currentDelayingForVideo && file.getStatus() != STATUS_PREPARE_VIDEO_LINK) {
                    Log.e(TAG, "Broken wrong file! file.getId() = " + file.getId() + ", file.getFilePath() = " + file.getFilePath() + ", file.getFileSize() = " + file.getFileSize());
                    // Deletes only the database row, each in its own transaction; files on disk
                    // are not touched here.
                    ActiveAndroid.beginTransaction();
                    try {
                        file.delete();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Returns at once and does the work on the upload handler thread. It aborts with an error
     * event if a thumbnail path is given but the file is missing or empty. Otherwise it updates
     * the selected claim's thumbnail, saves a STATUS_PREPARE row in one transaction, adds 1 to the
     * claim's total in a second transaction, and posts a refresh event.
     */
    public static void savePhotoAsUploadFile(final String filePath, final int type, final String thumbnailPath, final String tag, final Long videoLinkId, final Long position, final CustomPlaneWrapper customPlaneWrapper) {


        Handler h = startUploadFilesHandlerThread();
        // Everything below runs later on the handler thread, so callers must not expect the row to
        // exist when this method returns.
        h.post(() -> {
            UploadFiles uploadFiles = new UploadFiles();
            // The video UUID comes from an active recording first, otherwise from an active WebRTC
            // call; with neither it stays null.
            if (CommonSingleton.getInstance().getVideo() != null) {
                uploadFiles.setVideoUUID(CommonSingleton.getInstance().getVideo().getVideoUUID());
            } else if (WebRTCBaseCall.getInstance().isCallActive()) {
                uploadFiles.setVideoUUID((WebRTCBaseCall.getInstance().getSessionVideo()).getVideoUUID());
            }

            File file = new File(filePath);

            // snapshot reported, but its thumbnail is missing or empty
            if (thumbnailPath != null) {
                File tempSnapshot = new File(thumbnailPath);
                if (!tempSnapshot.exists() || tempSnapshot.length() == 0) {
                    EventUpdateUI.postSaveSnapshotError();
                    return;
                }
            }

            // The claim is read and saved before the main transaction, so its thumbnail is stored
            // even if the later save fails.
            Claims claims = Claims.getSelectedCurrentTicket();
            if (claims != null) {
                claims.setThumbnailPath(thumbnailPath);
                claims.setRefreshedAtSync(System.currentTimeMillis());
                claims.save();
            }

            try {
                ActiveAndroid.beginTransaction();

                String fileExt = FileUtils.getExtensionByPath(filePath);

                // Attachment rows saved here are always marked "image", and an empty or blank
                // extension, for example "  ", becomes "jpg".
                if (TYPE_ATTACHMENTS == type) {
                    uploadFiles.setAttachmentType("image");
                    if (TextUtils.isEmpty(fileExt) || TextUtils.isEmpty(fileExt.trim())) {
                        fileExt = "jpg";
                    }
                }
                uploadFiles.setFileExtension(fileExt);
                uploadFiles.setStatus(UploadFiles.STATUS_PREPARE);
                uploadFiles.setClaims(claims);
                if (claims != null) {
                    uploadFiles.setClaimId(claims.getTicketId());
                }
                uploadFiles.setUser(Users.getUserBySession(SessionPrefs.getSession()));
                uploadFiles.setType(type);
                uploadFiles.setFilePath(filePath);
                uploadFiles.setThumbnailPath(thumbnailPath);
                uploadFiles.setCreateDateTime(new Date());
                uploadFiles.setContentCreatedAt(new Date().getTime());
                uploadFiles.setFileSize(file.length());

                // A linked photo takes its position from the video timer, for example 42 becomes
                // "42", and 0 becomes null; setVideoLinkId also stamps the link time.
                if (videoLinkId != null) {
                    int duration = CommonSingleton.getInstance().getVideoTimerValue();
                    String position1 = duration != 0 ? String.valueOf(duration) : null;
                    uploadFiles.setPosition(position1);
                    uploadFiles.setVideoLinkId(videoLinkId);
                } else if (position != null) {
                    uploadFiles.setPosition(String.valueOf(position));
                }

                // An online demonstration supplies its id and UUID; without one, the offline
                // demonstration returned for this claim is stored in the relation instead.
                Demonstration demo = CommonSingleton.getInstance().getDemonstration();

                if (demo != null) {
                    uploadFiles.setDemonstrationId(demo.getId());
                    uploadFiles.setDemonstrationUUID(demo.getDemonstrationUUID());
                } else {
                    uploadFiles.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration(claims));
                }

                if (customPlaneWrapper != null) {
                    uploadFiles.setMeasurementsMetadata(customPlaneWrapper.toString());
                }

                uploadFiles.setSyncTimestamp(System.currentTimeMillis());
                uploadFiles.setCallStatus(CommonSingleton.getInstance().isGSMCallActive());

                //if file has tag
                uploadFiles.addFileTag(tag);

                //LOCATION
                Location location = LvgLocationManager.getCurrentLocation();
                if (location != null) {
                    uploadFiles.setLongitude(location.getLongitude());
                    uploadFiles.setLatitude(location.getLatitude());
                }

                uploadFiles.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }


            // Runs only after the upload row's transaction has finished, in a transaction of its
            // own.
            if (claims != null) {
                // Inc synchronise file.
                ActiveAndroid.beginTransaction();
                try {
                    int totalFiles = claims.getTotalFiles();
                    claims.setTotalFiles((totalFiles + 1));
                    claims.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }

            // Posted on every path that gets past the thumbnail check.
            EventRefreshClaimDetail.post();
        });
    }

    public static void saveVideoAsUploadFile(File videoFile, final long videoLinkId, final OfflineVideoCfg cfg) {
        // Checked on the caller's thread: a missing, non-regular or empty file only logs and
        // returns, with nothing posted.
        if (videoFile == null || !videoFile.exists() || !videoFile.isFile() || videoFile.length() == 0) {
            Log.e(TAG, "error because file is does not exist");
            return;
        }
        Handler h = startUploadFilesHandlerThread();
        // On the handler thread it reads the duration, makes a thumbnail, repairs the MP4 if
        // needed and fills either the placeholder row named by videoLinkId or a new row. Any
        // exception rolls back the transaction, but the refresh event is still posted in finally.
        h.post(() -> {
            try {
                ActiveAndroid.beginTransaction();
                //get video metadata
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(LvgApplication.getContext(), Uri.fromFile(videoFile));
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Missing duration metadata is read as 0 ms.
                time = TextUtils.isEmpty(time) ? "0" : time;
                long timeInMilliseconds = Long.parseLong(time);
                // Milliseconds are cut down to whole seconds: 125,400 ms gives 125.
                int timeInSeconds = (int) ((int) timeInMilliseconds / 1000);
                retriever.release();

                //create thumbnail
                String thumbnailPath = PhotoHelper.saveFilePreview(videoFile.getPath(), null);

                //fix file
                String validFilePath = repairBrokenFrameLength(videoFile);
                // Falls back to the original path if the repair returns nothing.
                if (validFilePath == null) {
                    validFilePath = videoFile.getPath();
                }

                File validFile = new File(validFilePath);
                // The creation time is the file's content time minus the duration, which gives the
                // recording start. Example: 1,000,000 ms minus 30,000 ms gives 970,000.
                long creationDate = FileUtils.getContentCreatedAtOrGetCurrentTime(validFilePath) - timeInMilliseconds;
                // Reuses the placeholder row from createEmptyOfflineVideoUploadFile when one
                // exists with this id; otherwise a new row is built.
                UploadFiles uploadFiles = getUploadFilesById(videoLinkId);
                if (uploadFiles == null) {
                    uploadFiles = new UploadFiles();
                }
                uploadFiles.setClaims(Claims.getSelectedCurrentTicket());
                uploadFiles.setStatus(STATUS_PREPARE);
                uploadFiles.setDuration(timeInSeconds);
                // Without a configuration, the stream fields keep whatever the row already held,
                // or 0 on a new row.
                if (cfg != null) {
                    uploadFiles.setVideoBitrate(cfg.getVideoBitRate());
                    uploadFiles.setWidth(cfg.getWidth());
                    uploadFiles.setHeight(cfg.getHeight());
                    uploadFiles.setFps(cfg.getFps());
                    uploadFiles.setAudioChannels(1);
                    uploadFiles.setAudioBitrate(cfg.getAudioBitrate());
                }


                // Unlike the photo path, the claim update and total increment share the row's
                // transaction.
                Claims claims = Claims.getSelectedCurrentTicket();
                if (claims != null) {
                    claims.setRefreshedAtSync(System.currentTimeMillis());
                    claims.setThumbnailPath(thumbnailPath);
                    int totalFiles = claims.getTotalFiles();
                    claims.setTotalFiles((totalFiles + 1));
                    claims.save();
                    uploadFiles.setClaimId((claims.getTicketId()));
                }
                uploadFiles.setThumbnailPath(thumbnailPath);
                uploadFiles.setFilePath(validFilePath);
                uploadFiles.setClaims(claims);
                uploadFiles.setUser(Users.getUserBySession(SessionPrefs.getSession()));
                uploadFiles.setType(TYPE_VIDEO);
                uploadFiles.setCreateDateTime(new Date(creationDate));
                uploadFiles.setContentCreatedAt(creationDate);
                uploadFiles.setFileSize(validFile.length());
                uploadFiles.setSyncTimestamp(System.currentTimeMillis());
                uploadFiles.setCallStatus(CommonSingleton.getInstance().isGSMCallActive());

                Location location = LvgLocationManager.getCurrentLocation();
                if (location != null) {
                    uploadFiles.setLongitude(location.getLongitude());
                    uploadFiles.setLatitude(location.getLatitude());
                }
                uploadFiles.save();
                ActiveAndroid.setTransactionSuccessful();
                Log.d(TAG, "File has been created successful! uploadFiles.getId() = " + uploadFiles.getId());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error until creating upload file!");
            } finally {
                // Ending the transaction without success rolls back both the claim and row saves
                // after an exception.
                ActiveAndroid.endTransaction();
                EventRefreshClaimDetail.post();
            }

        });
    }


    /**
     * Reads the MP4 boxes and looks at the first time-to-sample entry of each track. If any delta
     * is over 10,000, it rewrites the movie into a new output file, deletes the original and
     * returns the new path. Otherwise, or on any exception, it returns the original path. It
     * returns null only for a null input.
     */
    private static String repairBrokenFrameLength(File videoFile) {
        if (videoFile == null) {
            return null;
        }
        try {
            // The output location is requested before the check, but it is written only when a
            // correction is made.
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
            Log.d(TAG, "repairBrokenFrameLength old " + videoFile.getPath());
            Log.d(TAG, "repairBrokenFrameLength new " + file.getPath());
            boolean correct = false;

            File fout = file;

            DataSource dataDS = new FileDataSourceImpl(videoFile);
            IsoFile isoFiles = new IsoFile(dataDS);

            List<TrackBox> trackBoxes = isoFiles.getMovieBox().getBoxes(TrackBox.class);

            // an oversized first sample delta is replaced with a default frame length
            for (TrackBox trackBox : trackBoxes) {
                // Delta values are in track time units: 15,000 becomes 3,000, while 9,000 is left
                // unchanged.
                TimeToSampleBox.Entry lastEntry = trackBox.getMediaBox().getMediaInformationBox().getSampleTableBox().getTimeToSampleBox().getEntries().get(0);
                if (lastEntry.getDelta() > 10 * 1000) {
                    correct = true;
                    lastEntry.setDelta(3 * 1000);
                }
            }

            if (correct) {
                Movie movie = new Movie();


                for (TrackBox trackBox : trackBoxes) {
                    // Each track is rebuilt from its edited TrackBox, named after the source plus
                    // its track id, for example "...[1]".
                    movie.addTrack(new Mp4TrackImpl(dataDS.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
                }

                // Copies the source movie header matrix so the rebuilt file keeps the same display
                // transformation.
                movie.setMatrix(isoFiles.getMovieBox().getMovieHeaderBox().getMatrix());
                Container out = new DefaultMp4Builder().build(movie);

                FileOutputStream fos = new FileOutputStream(fout);
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);
                fc.close();
                isoFiles.close();
                dataDS.close();
                Log.d(TAG, "repairBrokenFrameLength: Finished correcting raw video for file " + file.getPath());
                // The original is deleted only after the new container has been written and its
                // channel closed.
                FileUtils.deleteBrokenFile(videoFile);
                return file.getPath();
            } else {
                Log.d(TAG, "repairBrokenFrameLength: file is correct " + videoFile.getPath());
            }
            // No entry needed correcting, so the file stays as it was.
            return videoFile.getPath();
        } catch (Exception e) {
            Log.e(TAG, "repairBrokenFrameLength ERROR " + e.getMessage());
            e.printStackTrace();
        }
        // Any parsing or writing error keeps the original file path.
        return videoFile.getPath();
    }

    /**
     * While photos linked to this row are still in STATUS_PREPARE_CHECKSUM, nothing is deleted;
     * only a STATUS_UPLOAD_SUCCESS row is moved to STATUS_WAIT_FOR_DELETE. Otherwise a
     * synchronized row has its part ETags, thumbnail and file removed, is recorded in
     * SynchronizedFiles, and its own row is deleted.
     */
    public static void removeFile(UploadFiles file) {
        if (file == null) {
            Log.e("we cannot remove a nullable-file");
            return;
        }
        Log.d(TAG, "removeFile() ->  " + (file.getFilePath() == null ? "" : file.getFilePath()));

        int status = file.getStatus();
        //linkPhotoList:
        List<UploadFiles> linkPhotoList = file.getLinkPhotos();
        // Putting off deletion keeps the video's row and file in place while linked photos still
        // refer to it through videoLinkId.
        if (linkPhotoList.size() > 0) {
            if (STATUS_UPLOAD_SUCCESS == status) {
                file.setStatus(STATUS_WAIT_FOR_DELETE);
                file.save();
            }
            return;
        }
        // Statuses other than the three handled below leave the row unchanged.
        switch (status) {
            case STATUS_SYNCHRONIZED:
                // Attachments go through deleteFileIfOur rather than a plain disk delete.
                UploadFileETag.clearPartETags(file);
                FileUtils.deleteFileFromDisk(file.getThumbnailPath());
                if (TYPE_ATTACHMENTS == file.getType()) {
                    FileUtils.deleteFileIfOur(file.getFilePath());
                } else {
                    FileUtils.deleteFileFromDisk(file.getFilePath());
                }
                SynchronizedFiles.storeUploadFile(file);
                file.delete();
                break;

            // Rows that are ready or uploaded are only marked for deletion, to be picked up by the
            // next deleteUploadedFiles sweep.
            case STATUS_READY:
            case STATUS_UPLOAD_SUCCESS:
                file.setStatus(STATUS_WAIT_FOR_DELETE);
                file.save();
                break;
        }
    }

    /**
     * Unlike the "uploading" queries, this one includes STATUS_UPLOAD_SUCCESS rows.
     */
    public static List<UploadFiles> getNotSynchronizedFiles() {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status != ? and status != ?", STATUS_WAIT_FOR_DELETE, STATUS_SYNCHRONIZED)
                .execute());
    }

    /**
     * ActiveAndroid results are wrapped so callers can iterate without a null check.
     */
    private static List<UploadFiles> nonNullResult(List<UploadFiles> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Sorting by type puts videos (0) before photos (1) and attachments (2).
     */
    public static List<UploadFiles> getPrepareChecksumFiles() {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status=?", UploadFiles.STATUS_PREPARE_CHECKSUM)
                .orderBy("type asc")
                .execute());
    }

    /**
     * ORDER BY is written into the where text: the highest priority comes first, then the oldest
     * syncTimestamp.
     */
    public static List<UploadFiles> getPrepareFiles() {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_PREPARE)
                .execute());
    }

    /**
     * Selects over-Wi-Fi rows whatever their status, videos first.
     */
    public static List<UploadFiles> getHighestPriorityFiles() {
        return nonNullResult(new Select().from(UploadFiles.class).where("upload_priority=?", UploadFiles.PRIORITY_UPLOAD_OVER_WI_FI)
                .orderBy("type asc")
                .execute());
    }

    /**
     * Lists placeholder video rows that have not yet received a recorded file.
     */
    public static List<UploadFiles> getPossibleInvalidVideoFile() {
        return nonNullResult(new Select().from(UploadFiles.class).where("status=? and type=?", UploadFiles.STATUS_PREPARE_VIDEO_LINK, UploadFiles.TYPE_VIDEO)
                .execute());
    }

    /**
     * Rows already uploading win: READY rows are returned only when nothing is in
     * STATUS_UPLOADING.
     */
    public static List<UploadFiles> getUploadingFiles() {
        //try to load one file which is currently uploading
        List<UploadFiles> list = new Select().from(UploadFiles.class).where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_UPLOADING)
                .execute();

        //and pick the first status READY
        if (list.isEmpty()) {
            // Same ordering as above: highest priority first, then the oldest sync time.
            list = new Select().from(UploadFiles.class).where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_READY)
                    .execute();
        }
        return nonNullResult(list);
    }

    /**
     * Returns only the first non-empty group: network errors, then unknown errors, then rows
     * waiting for deletion.
     */
    public static List<UploadFiles> getUploadFilesChecking() {
        List<UploadFiles> list = new Select().from(UploadFiles.class)
                .where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_FILE_NETWORK_ERROR)
                .execute();
        if (list.isEmpty()) {
            list = new Select().from(UploadFiles.class)
                    .where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_FILE_UNKNOWN_ERROR)
                    .execute();
            if (list.isEmpty()) {
                list = new Select().from(UploadFiles.class)
                        .where("status=? ORDER BY upload_priority desc, sync_timestamp", UploadFiles.STATUS_WAIT_FOR_DELETE)
                        .execute();
            }
        }
        return nonNullResult(list);
    }

    /**
     * Oldest syncTimestamp first, so the sweep handles rows in the order they reached this status.
     */
    private static  List<UploadFiles> getFilesByStatus(int status) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status=? ORDER BY sync_timestamp", status)
                .execute());
    }

    /**
     * SQL gives AND priority over OR, so each pair is matched on its own, returning synchronized,
     * uploaded and waiting-for-delete rows of the claim, newest first.
     */
    public static List<UploadFiles> getSuccessfullyUploadedFilesByClaimId(int claimId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("claim_id=? and status=?", claimId, STATUS_SYNCHRONIZED)
                .or("claim_id=? and status = ?", claimId, STATUS_UPLOAD_SUCCESS)
                .or("claim_id=? and status = ?", claimId, STATUS_WAIT_FOR_DELETE)
                .orderBy("sync_timestamp DESC")
                .execute());
    }

    /**
     * Every row of the claim, whatever its status, newest sync first.
     */
    public static List<UploadFiles> getTotalFilesByClaimId(int claimId) {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("claim_id=?", claimId)
                .orderBy("sync_timestamp DESC")
                .execute());
    }

    /**
     * Counts unfinished UploadFiles and PhotoFiles rows for each ticket id, written as a string.
     * Rows without a claim are skipped. Example: two unfinished videos and one photo for ticket 17
     * give "17" mapped to 3.
     */
    public static Map<String, Integer> getMapOfClaimsWithUploadingFiles() {
        List<UploadFiles> files = getAllUploadingFiles();
        Map<String, Integer> claimIdVsItsUploadingFiles = new HashMap<>();
        for (UploadFiles file : files) {
            Claims claim = file.getClaims();
            if (claim == null) {
                continue;
            }
            // The key comes from the related claim's ticket id, not from the claimId field.
            String ticketIdKey = claim.getTicketId() + "";
            if (claimIdVsItsUploadingFiles.containsKey(ticketIdKey)) {
                Integer value = claimIdVsItsUploadingFiles.get(ticketIdKey);
                if (value == null) {
                    value = 1;
                }
                claimIdVsItsUploadingFiles.put(ticketIdKey, ++value);
            } else {
                claimIdVsItsUploadingFiles.put(ticketIdKey, 1);
            }
        }
        // Photo rows add to the same counts, so one ticket can combine both kinds of row.
        List<PhotoFiles> photoFiles = PhotoFiles.getUploadingFilesList();
        for (PhotoFiles file : photoFiles) {
            Claims claim = file.getClaims();
            if (claim == null) {
                continue;
            }
            String ticketIdKey = claim.getTicketId() + "";
            if (claimIdVsItsUploadingFiles.containsKey(ticketIdKey)) {
                Integer value = claimIdVsItsUploadingFiles.get(ticketIdKey);
                if (value == null) {
                    value = 1;
                }
                claimIdVsItsUploadingFiles.put(ticketIdKey, ++value);
            } else {
                claimIdVsItsUploadingFiles.put(ticketIdKey, 1);
            }
        }

        return claimIdVsItsUploadingFiles;
    }

    /**
     * Tries the photo UUID column first, then treats the argument as a file path; returns null
     * when neither matches.
     */
    public static UploadFiles getPhotoFileByHash(String hash) {
        UploadFiles uploadFiles = new Select().from(UploadFiles.class).where("photo_uuid_hash=?", hash)
                .executeSingle();
        return uploadFiles == null ? new Select().from(UploadFiles.class).where("file_path=?", hash)
                .executeSingle() : uploadFiles;
    }

    /**
     * Same two-step lookup as getPhotoFileByHash, using the attachment UUID column.
     */
    public static UploadFiles getAttachmentFileByHash(String hash) {
        UploadFiles uploadFiles = new Select().from(UploadFiles.class).where("attachment_uuid_hash=?", hash)
                .executeSingle();
        return uploadFiles == null ? new Select().from(UploadFiles.class).where("file_path=?", hash)
                .executeSingle() : uploadFiles;
    }

    /**
     * Returns a single row, or null if no row has this path.
     */
    public static UploadFiles getUploadFileByPath(String path) {
        return new Select().from(UploadFiles.class).where("file_path=?", path).executeSingle();
    }

    /**
     * Placeholder video rows still at size 0.
     */
    public static List<UploadFiles> getPreparingUploadFiles() {
        return nonNullResult(new Select().from(UploadFiles.class)
                .where("status = ? and file_size = ?", STATUS_PREPARE_VIDEO_LINK, 0)
                .execute());
    }
}
