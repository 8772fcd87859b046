/*
 * Represents a ticket video, either received from the server or built locally from an upload
 * record or an attachment, with a nested Content holding the first-frame view and the playback
 * data. The two factory methods set isLocal and localFileId, which record whether the video is
 * tied to an on-device upload record. findLocalHlsPath resolves a video's uuid hash to a file that
 * exists on disk. Readiness needs both a server id and a ready playback entry.
 * getNonNullDemonstrationId falls back from the stored id to the attached Demonstrations object.
 */
package restmodule.models.ticket.video;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.ticket.attachment.Attachment;

public class Video {

    public Demonstrations getDemonstration() {
        return demonstrations;
    }

    public void setDemonstration(Demonstrations demonstrations) {
        this.demonstrations = demonstrations;
    }

    /**
     * Has no JSON mapping annotations; it is filled through setDemonstration, for example by
     * createVideoFromUploadFile, and used as a fallback in getNonNullDemonstrationId.
     */
    private Demonstrations demonstrations;

    /**
     * Returns a path only when the video has a non-empty uuid hash, an upload record is found for
     * it, and that record's external file path is set and exists on disk; every other case,
     * including a null video, yields null.
     */
    public static String findLocalHlsPath(Video video) {
        if (video == null) {
            return null;
        }
        if (!TextUtils.isEmpty(video.getUuidHash())) {
            UploadFiles uploadFile = FileUtils.findUploadFileByUuid(video.getUuidHash());
            if (uploadFile != null
                    && uploadFile.getExternalFilePath() != null
                    && new File(uploadFile.getExternalFilePath()).exists()) {
                return uploadFile.getExternalFilePath();
            }
        }
        return null;
    }

    /**
     * Mutable flag handed out by getPlayingNow; setPlayingNow replaces the object, so references
     * obtained earlier no longer track this video's flag.
     */
    private AtomicBoolean playingNow = new AtomicBoolean(false);

    public AtomicBoolean getPlayingNow() {
        return playingNow;
    }

    public void setPlayingNow(AtomicBoolean playingNow) {
        this.playingNow = playingNow;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(Date contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    @SerializedName("taken_at")
    @Expose
    private Date contentCreatedAt;

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("uuid_hash")
    @Expose
    private String uuidHash;
    @SerializedName("demonstration_id")
    @Expose
    private Integer demonstrationId;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    @SerializedName("audio_recording_status")
    @Expose
    private String audioRecordingStatus;
    @SerializedName("file_checksum")
    @Expose
    private String fileChecksum;
    @SerializedName("content")
    @Expose
    private Content content;
    @SerializedName("created_at")
    @Expose
    private Date createdAt;
    @SerializedName("updated_at")
    @Expose
    private Date updatedAt;
    @Expose
    @SerializedName("upload_progress")
    private Integer uploadProgress;
    @Expose
    @SerializedName("duration")
    private Integer duration;
    /**
     * Defaults to false; createVideoFromUploadFile always sets it, and createVideoFromAttachment
     * derives it from the attachment's localFileId.
     */
    private boolean isLocal = false;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAudioRecordingStatus() {
        return audioRecordingStatus;
    }

    public void setAudioRecordingStatus(String audioRecordingStatus) {
        this.audioRecordingStatus = audioRecordingStatus;
    }

    public String getFileChecksum() {
        return fileChecksum;
    }

    public void setFileChecksum(String fileChecksum) {
        this.fileChecksum = fileChecksum;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(Integer uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * A video without a server id is never ready, whatever its playback says.
     * createVideoFromUploadFile sets no id, so its videos report false here even though their
     * playback is flagged ready.
     */
    public boolean isReady() {
        if (getId() == null) {
            return false;
        }
        return this.content != null && this.content.getPlayback() != null && this.content.getPlayback().getReady();
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * Id of the local upload record; createVideoFromAttachment uses its presence to decide isLocal
     * and to look up the duration.
     */
    private Long localFileId;

    public Long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(Long localFileId) {
        this.localFileId = localFileId;
    }

    /**
     * Builds a local video entirely from the upload record. Coordinates become strings via
     * String.valueOf, and a content creation time of 0 falls back to the current time. The
     * thumbnail path fills the first-frame url and the file path fills the HLS url, both marked
     * ready. No id is set, and upload progress starts at 0.
     */
    public static Video createVideoFromUploadFile(final UploadFiles file) {
        final Video video = new Video();
        video.setLatitude(String.valueOf(file.getLatitude()));
        video.setLongitude(String.valueOf(file.getLongitude()));
        video.setDemonstrationId(file.getDemonstrationId());
        video.setDemonstration(file.getDemonstration());
        video.setDuration(file.getDuration());
        video.setCreatedAt(file.getContentCreatedAt() == 0 ? new Date() : new Date(file.getContentCreatedAt()));
        video.setUuidHash(file.getVideoUUID());
        video.setUploadProgress(0);
        video.setLocalFileId(file.getId());
        final Content content = new Content();
        content.setContentType("video");
        content.setView(new View());
        content.getView().setVideoFirstFrame(new VideoFirstFrame());
        content.getView().getVideoFirstFrame().setUrl(file.getThumbnailPath());
        content.getView().getVideoFirstFrame().setReady(true);
        content.setPlayback(new Playback());
        content.getPlayback().setHlsUrl(file.getFilePath());
        content.getPlayback().setReady(true);
        video.setContent(content);
        video.isLocal = true;
        return video;
    }

    public static Video createVideoFromAttachment(final Attachment attachment) {
        final Video video = new Video();
        video.setId(attachment.getId());
        // When the attachment has no id, the demonstration id is a random value from 0 to
        // Integer.MAX_VALUE - 2, because nextInt excludes its bound.
        video.setDemonstrationId((attachment.getId() == null ? new Random().nextInt(Integer.MAX_VALUE - 1) : attachment.getId()));
        video.setCreatedAt(attachment.getCreatedAt());
        video.setUpdatedAt(attachment.getUpdatedAt());
        video.setUploadProgress(0);
        video.setLocalFileId(attachment.getLocalFileId());
        video.setUuidHash(attachment.getUuidHash());
        // A local file id marks the video as local. Its duration then comes from the upload record
        // and stays null if that record is not found, while a remote video takes the attachment's
        // duration in seconds.
        video.isLocal = (attachment.getLocalFileId() != null);
        if (video.isLocal) {
            final UploadFiles file = UploadFiles.getUploadFilesById(attachment.getLocalFileId());
            if (file != null) {
                video.setDuration(file.getDuration());
            }
        } else {
            video.setDuration(attachment.getDurationAsSeconds());
        }
        final Content content = new Content();
        content.setContentType("video");
        content.setView(new View());
        // Expects the attachment to have content with a view; the first-frame and playback objects
        // are taken from it as returned, not rebuilt.
        content.getView().setVideoFirstFrame(attachment.getContent().getView().getVideoFirstFrame());
        content.setPlayback(attachment.getContent().getPlayback());
        video.setContent(content);
        return video;
    }

    /**
     * Prefers a non-null, non-zero demonstrationId, then the attached demonstration's id narrowed
     * to int, then 0. For example, a demonstrationId of 0 with a demonstration whose id is 42
     * gives 42.
     */
    public int getNonNullDemonstrationId() {
        if (this.demonstrationId != null &&
                this.demonstrationId != 0) {
            return this.demonstrationId;
        } else if (this.getDemonstration() != null) {
            return this.getDemonstration().getId().intValue();
        } else {
            return 0;
        }
    }

    /**
     * Plain equality of the two ids, so the argument order does not matter.
     */
    public static boolean isTheSameDemonstrationId(final int contextId, final int videoId) {
        return videoId == contextId;
    }

}
