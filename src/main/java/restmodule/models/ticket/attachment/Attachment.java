/*
 * Models one file attached to a ticket, either read from the server's JSON or built locally from a
 * pending UploadFiles record by createAttachmentFromUploadFile. The nested Content holds view
 * renditions, a download block and a playback block, and readiness checks and URL helpers walk
 * that chain with null checks at each step. A static sorter orders attachments by capture time,
 * falling back to creation time, and getDurationAsSeconds turns the server's string duration into
 * whole seconds.
 */
package restmodule.models.ticket.attachment;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.photos.Large;
import restmodule.models.ticket.photos.Small;
import restmodule.models.ticket.video.Playback;
import restmodule.models.ticket.video.VideoFirstFrame;

public class Attachment {

    public static final String TYPE_PHOTO = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_GENERIC = "generic";
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;
    @Expose
    @SerializedName("file_url")
    private String fileUrl;
    @Expose
    @SerializedName("file_extension")
    private String fileExtension;
    @Expose
    @SerializedName("mime_type")
    private String mimeType;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("content")
    private Content content;
    @Expose
    @SerializedName("duration")
    private String durationAsString;
    @Expose
    @SerializedName("taken_at")
    private Date contentCreatedAt;
    @Expose
    @SerializedName("created_at")
    private Date createdAt;
    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;
    //Id of the local upload file this attachment was created from.
    private Long localFileId;

    public String getDurationAsString() {
        return durationAsString;
    }

    public void setDurationAsString(String durationAsString) {
        this.durationAsString = durationAsString;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(Date contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public String getFileExtension() {
        // The extension is derived from fileUrl only on first read when none was given, then
        // cached in the field, so a later setFileUrl does not change an already derived value.
        if (fileExtension == null && fileUrl != null) {
            fileExtension = FileUtils.getExtensionByPath(fileUrl);
        }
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

    public Long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(Long localFileId) {
        this.localFileId = localFileId;
    }

    public boolean isReady() {
        // Without a server id the attachment counts as not ready, so one built from an upload
        // stays not ready even though its playback flag is set to true.
        if (getId() == null) {
            return false;
        } else if (content != null && content.getPlayback() != null) {
            return content.getPlayback().getReady();
        } else if (content != null && content.getDownload() != null) {
            return content.getDownload().getReady();
        } else {
            return false;
        }
    }

    public static Attachment createAttachmentFromUploadFile(UploadFiles upload) {
        Attachment attachment = new Attachment();
        // A stored capture time of 0 is treated as unset and replaced by the current time. The
        // value goes into createdAt, not contentCreatedAt, so sortByContentCreatedAt places local
        // uploads by this fallback date.
        attachment.setCreatedAt((upload.getContentCreatedAt() == 0) ? new Date() : new Date(upload.getContentCreatedAt()));
        attachment.setTitle(upload.getTitle());
        attachment.setFileExtension(upload.getFileExtension());
        attachment.setMimeType(upload.getMimeType());
        attachment.setLocalFileId(upload.getId());
        attachment.setUuidHash(upload.getAttachmentUUID());

        // No download block is created, so ifExistGetDownloadUrl returns null for a locally built
        // attachment.
        Content content = new Content();
        content.setContentType(upload.getAttachmentType());
        content.setView(new View());

        content.getView().setVideoFirstFrame(new VideoFirstFrame());
        // The local thumbnail path is used as the first-frame URL and the local file path fills
        // the playback, small and large URLs, so the same accessors used for server attachments
        // resolve to local files.
        content.getView().getVideoFirstFrame().setUrl(upload.getThumbnailPath());
        content.getView().getVideoFirstFrame().setReady(true);

        content.setPlayback(new Playback());
        content.getPlayback().setHlsUrl(upload.getFilePath());
        content.getPlayback().setReady(true);

        content.getView().setSmall(new Small());
        content.getView().getSmall().setUrl(upload.getFilePath());

        content.getView().setLarge(new Large());
        content.getView().getLarge().setUrl(upload.getFilePath());

        attachment.setContent(content);
        return attachment;
    }

    public boolean isPdfAttachment() {
        // Matches the stored MIME type exactly against the platform's type for the "pdf"
        // extension; a differently cased value or a null from the platform map gives false.
        return getMimeType() != null && getMimeType().equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
    }

    public static String ifExistGetHlsUrl(Attachment attachment) {
        // An empty HLS URL is reported as null here, while hasHlsUrl below only checks for null
        // and so returns true for "".
        return (attachment != null &&
                attachment.getContent() != null &&
                attachment.getContent().getPlayback() != null &&
                !TextUtils.isEmpty(attachment.getContent().getPlayback().getHlsUrl())) ?
                attachment.getContent().getPlayback().getHlsUrl() : null;
    }

    public static String ifExistGetDownloadUrl(Attachment attachment) {
        return (attachment != null &&
                attachment.getContent() != null &&
                attachment.getContent().getDownload() != null &&
                !TextUtils.isEmpty(attachment.getContent().getDownload().getUrl())) ?
                attachment.getContent().getDownload().getUrl() : null;
    }

    public boolean hasHlsUrl() {
        return ( (getContent() != null) && (getContent().getPlayback() != null) && (getContent().getPlayback().getHlsUrl() != null) );
    }

    public static List<Attachment> sortByContentCreatedAt(List<Attachment> attachments) {
        // The list is sorted in place and the same list is returned. Collections.sort is stable,
        // so attachments with equal dates keep their order.
        Collections.sort(attachments, new Comparator<Attachment>() {
            @Override
            public int compare(Attachment lhs, Attachment rhs) {
                Date dateA = lhs.getContentCreatedAt();
                Date dateB = rhs.getContentCreatedAt();
                //Sometimes we can get situation, when attachment was loaded, but there is no contentCreatedAt field...
                if (dateA == null) dateA = lhs.getCreatedAt();
                if (dateB == null) dateB = rhs.getCreatedAt();
                //Sort by created date and leave it into collection like its was appended.
                return dateA.compareTo(dateB);
            }
        });
        return attachments;
    }

    public Integer getDurationAsSeconds() {
        String duration = getDurationAsString();
        Integer result = 0;
        // A null or empty duration gives 0 without attempting to parse.
        if (TextUtils.isEmpty(duration)) {
            return result;
        }
        try {
            // Parsed as a decimal and rounded half up, so "12.4" gives 12 and "12.5" gives 13; an
            // unparsable string prints its stack trace and leaves the result at 0.
            Double d = Double.parseDouble(duration);
            result = (int) Math.round(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
