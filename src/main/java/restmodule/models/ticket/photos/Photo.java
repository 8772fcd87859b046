/*
 * Models a ticket photo as Gson maps it from the server, and also wraps photos that exist only on
 * the device, so both kinds can share one list. Static factories turn upload records, snapshot
 * files and server attachments into Photo objects and set their view URLs; the on-device sources
 * also get the local flag and local file id. getCurrentClaimDetailsPhotoCollection ties these
 * together. It gathers a ticket's device photos, merges the stored server copy by uuidHash so that
 * matching photos appear once, sorts by capture time and applies the titles it has gathered.
 */
package restmodule.models.ticket.photos;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.attachment.View;

public class Photo {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("position")
    @Expose
    private Object position;
    /**
     * The field is typed Object, but getCurrentClaimDetailsPhotoCollection casts it to String when
     * it builds its title map, so photos going through that method need a String or null here.
     */
    @SerializedName("title")
    @Expose
    private Object title;
    /**
     * Acts as the key that matches a device photo with its server copy; the collection method puts
     * a file path here when the value is null.
     */
    @SerializedName("uuid_hash")
    @Expose
    private String uuidHash;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("content")
    @Expose
    private Content content;
    @SerializedName("created_at")
    @Expose
    private Date createdAt;
    @SerializedName("updated_at")
    @Expose
    private Date updatedAt;
    /**
     * Read from the JSON key taken_at. It is the primary sort key, with createdAt used when it is
     * null.
     */
    @SerializedName("taken_at")
    @Expose
    private Date contentCreatedAt;

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(Date contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    /**
     *
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The position
     */
    public Object getPosition() {
        return position;
    }

    /**
     * 
     * @param position
     *     The position
     */
    public void setPosition(Object position) {
        this.position = position;
    }

    /**
     * 
     * @return
     *     The title
     */
    public Object getTitle() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(Object title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The uuidHash
     */
    public String getUuidHash() {
        return uuidHash;
    }

    /**
     * 
     * @param uuidHash
     *     The uuid_hash
     */
    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    /**
     * 
     * @return
     *     The latitude
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * 
     * @param latitude
     *     The latitude
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * 
     * @return
     *     The longitude
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * 
     * @param longitude
     *     The longitude
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * 
     * @return
     *     The type
     */
    public String getType() {
        return type;
    }

    /**
     * 
     * @param type
     *     The type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The content
     */
    public Content getContent() {
        return content;
    }

    /**
     * 
     * @param content
     *     The content
     */
    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * 
     * @return
     *     The createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * 
     * @param createdAt
     *     The created_at
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * 
     * @return
     *     The updatedAt
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * 
     * @param updatedAt
     *     The updated_at
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * True only when content and its download both exist and the download reports ready. None of
     * the factories here set a download, so the photos they build are not ready.
     */
    public boolean isReady() {
        if (content != null && content.getDownload() != null) return content.getDownload().getReady();
        return false;
    }

    /**
     * The factories that build from on-device upload or snapshot records set this to true;
     * createPhotoFromAttachment leaves it false.
     */
    private boolean isLocal = false;

    /**
     *
     * @return isLocal
     *
     */
    public boolean isLocal() {
        return isLocal;
    }


    /**
     * sets local state
     * @param isLocal
     */
    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Id of the upload or snapshot record a local photo was built from; createPhotoFromAttachment
     * leaves it null.
     */
    private Long localFileId;

    public Long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(Long localFileId) {
        this.localFileId = localFileId;
    }

    /**
     * Builds a local photo from an upload record using its photo UUID. The creation time falls
     * back to the current time when missing. The small and large view URLs both point at the same
     * file path, medium and origin stay unset, and the server id stays null.
     */
    public static Photo createPhotoFromUploadFile(UploadFiles uploadFile){
        Photo photo = new Photo();
        photo.setLatitude(String.valueOf(uploadFile.getLatitude()));
        photo.setLongitude(String.valueOf(uploadFile.getLongitude()));
        photo.setType(uploadFile.getTypeAsString());
        photo.setUuidHash(uploadFile.getPhotoUUID());
        photo.setCreatedAt(uploadFile.getCreateDateTime() == null ? new Date() : uploadFile.getCreateDateTime());
        photo.setLocalFileId(uploadFile.getId());
        photo.setTitle(uploadFile.getTitle());
        Content content = new Content();
        content.setView(new View());
        content.getView().setSmall(new Small());
        content.getView().getSmall().setUrl(uploadFile.getFilePath());
        content.getView().setLarge(new Large());
        content.getView().getLarge().setUrl(uploadFile.getFilePath());
        photo.setContent(content);

        photo.setLocal(true);
        return photo;
    }

    /**
     * Same as createPhotoFromUploadFile, except that uuidHash comes from the attachment UUID and
     * the small view is marked ready.
     */
    public static Photo createPhotoFromUploadAttachment(UploadFiles uploadFile){
        Photo photo = new Photo();
        photo.setLatitude(String.valueOf(uploadFile.getLatitude()));
        photo.setLongitude(String.valueOf(uploadFile.getLongitude()));
        photo.setType(uploadFile.getTypeAsString());
        photo.setUuidHash(uploadFile.getAttachmentUUID());
        photo.setCreatedAt(uploadFile.getCreateDateTime() == null ? new Date() : uploadFile.getCreateDateTime());
        photo.setLocalFileId(uploadFile.getId());
        photo.setTitle(uploadFile.getTitle());
        Content content = new Content();
        content.setView(new View());
        content.getView().setSmall(new Small());
        content.getView().getSmall().setUrl(uploadFile.getFilePath());
        content.getView().getSmall().setReady(true);
        content.getView().setLarge(new Large());
        content.getView().getLarge().setUrl(uploadFile.getFilePath());
        photo.setContent(content);

        photo.setLocal(true);
        return photo;
    }

    /**
     * Converts a server attachment into a non-local photo of type Photo. It copies id, timestamps,
     * uuidHash and title, and takes all four view sizes from the attachment. The attachment's
     * content and view must be non-null, because they are dereferenced without checks.
     */
    public static Photo createPhotoFromAttachment(Attachment uploadFile){
        Photo photo = new Photo();
        photo.setType("Photo");
        photo.setId(uploadFile.getId());
        photo.setCreatedAt(uploadFile.getCreatedAt());
        photo.setUpdatedAt(uploadFile.getUpdatedAt());
        photo.setUuidHash(uploadFile.getUuidHash());
        photo.setTitle(uploadFile.getTitle());
        Content content = new Content();
        content.setView(new View());
        content.getView().setSmall(uploadFile.getContent().getView().getSmall());
        content.getView().setMedium(uploadFile.getContent().getView().getMedium());
        content.getView().setLarge(uploadFile.getContent().getView().getLarge());
        content.getView().setOrigin(uploadFile.getContent().getView().getOrigin());

        photo.setContent(content);

        return photo;
    }

    /**
     * Builds a local photo from a snapshot file. When the UUID is null or empty, the file path
     * becomes the uuidHash so the photo still has a matching key. createdAt falls back to now, but
     * updatedAt takes the raw creation time and may be null.
     */
    public static Photo createPhotoFromOnlineShapshot(PhotoFiles snapshotFile){
        Photo photo = new Photo();
        photo.setType("Photo");

        photo.setLocalFileId(snapshotFile.getId());
        photo.setCreatedAt(snapshotFile.getCreateDateTime() == null ? new Date() : snapshotFile.getCreateDateTime());
        photo.setUpdatedAt(snapshotFile.getCreateDateTime());
        String uuid = snapshotFile.getPhotoUUID();
        photo.setUuidHash(TextUtils.isEmpty(uuid) ? snapshotFile.getPath(): uuid);
        photo.setTitle(snapshotFile.getTitle());
        Content content = new Content();
        content.setView(new View());
        content.getView().setSmall(new Small());
        content.getView().getSmall().setUrl(snapshotFile.getPath());
        content.getView().setLarge(new Large());
        content.getView().getLarge().setUrl(snapshotFile.getPath());

        photo.setContent(content);

        photo.setLocal(true);
        return photo;
    }

    /**
     * Maps each snapshot to a photo and keeps list order. The list must be non-null, unlike in
     * convertPhotoFilesToPhoto.
     */
    public static List<Photo> createPhotoListFromOnlineSnapshots(List<PhotoFiles> list){
        List<Photo> photoElements = new ArrayList<>();
        for (PhotoFiles photoFile : list){
            photoElements.add(createPhotoFromOnlineShapshot(photoFile));
        }
        return photoElements;
    }

    /**
     * Merges a ticket's device and server photos. Device entries are collected first and their
     * titles are recorded by uuidHash. Server photos and image attachments that match a device
     * entry are dropped but overwrite its title; the rest are appended. For example, a device
     * photo A titled Front plus a server photo A titled Front view gives one photo titled Front
     * view; if the server title were empty, Front would stay.
     */
    public static List<Photo> getCurrentClaimDetailsPhotoCollection(int ticketId, boolean containAndroidFile){
        Map<String,String> titleByUuidMap = new HashMap<>();
        List<Photo> photos = new ArrayList<>();
        List<UploadFiles> uploadFiles =  UploadFiles.getClaimPhotos(ticketId);
        for (UploadFiles uploadFile : uploadFiles){
            // Records not marked as uploaded are kept only when containAndroidFile is true.
            if (!(containAndroidFile || uploadFile.isAwsIsUpload())){
                continue;//we skip files which are not uploaded
            }
            Photo photo = Photo.createPhotoFromUploadFile(uploadFile);
            // A missing UUID is replaced by the file path, so the photo still has a key for the
            // title map and the server match.
            if(photo.getUuidHash() == null){
                photo.setUuidHash(uploadFile.getFilePath());
            }
            photos.add(photo);
            titleByUuidMap.put(photo.getUuidHash(), (String) photo.getTitle());
        }

        uploadFiles =  UploadFiles.getClaimAttachments(ticketId);
        for (UploadFiles uploadFile : uploadFiles){
            if (!(containAndroidFile || uploadFile.isAwsIsUpload())){
                continue;//we skip files which are not uploaded
            }
            if(!"image".equals(uploadFile.getAttachmentType())){continue;}
            Photo photo = Photo.createPhotoFromUploadAttachment(uploadFile);
            if(photo.getUuidHash() == null){
                photo.setUuidHash(uploadFile.getFilePath());
            }
            photos.add(photo);
            titleByUuidMap.put(photo.getUuidHash(), (String) photo.getTitle());

        }


      // Snapshot files are read only when device files are wanted, and their titles enter the map
      // the same way.
      if (containAndroidFile) {
          List<PhotoFiles> filesSnapshotList = PhotoFiles.getFilesByTicketId(ticketId);
          List<Photo> filesList = convertPhotoFilesToPhoto(filesSnapshotList);
          for (Photo photo : filesList) {
              photos.add(photo);
              titleByUuidMap.put(photo.getUuidHash(), (String) photo.getTitle());
          }
      }

        // The stored server copy of the ticket is the second source: its photos plus image
        // attachments converted by createPhotoFromAttachment. When no copy is stored, contains
        // stays null and the merge is skipped.
        TicketDetailed cl = ClaimDetails.fromLocal(ticketId);
        List<Photo> contains = null;
        if(cl != null){
            contains = cl.getPhotos();
            if (contains == null){
                contains = new ArrayList<>();
            }

            List<Attachment> atts = cl.getAttachments();
            if (atts != null){
                for (Attachment att : atts){
                    if("image".equals(att.getContent().getContentType())){
                        contains.add(Photo.createPhotoFromAttachment(att));
                    }

                }
            }
        }


        // Server entries that share a uuidHash with a device entry never reach the result; when
        // several share a key, the last title written wins. Server entries are not added to the
        // map, so two server entries with the same key both remain.
        if (contains != null) {
            for (Photo photo : contains) {
                String photoCode = photo.getUuidHash();
                if (titleByUuidMap.containsKey(photoCode)) {
                    titleByUuidMap.put(photoCode, (String) photo.getTitle());
                }else {
                    photos.add(photo);
                }
            }
        }
        Photo.sortByContentCreatedAt(photos);
        for (Photo photo : photos) {
            // Empty or null titles from the map never overwrite, so a server copy with a blank
            // title keeps the device title.
            if (titleByUuidMap.containsKey(photo.uuidHash) && !TextUtils.isEmpty(titleByUuidMap.get(photo.uuidHash))) {
                photo.setTitle(titleByUuidMap.get(photo.uuidHash));
            }
        }
        return photos;
    }

    /**
     * A null list yields an empty result rather than an exception.
     */
    private static List<Photo> convertPhotoFilesToPhoto(List<PhotoFiles> filesList){
        List<Photo> photos = new ArrayList<>();
        if(filesList == null){
            return photos;
        }
        for(PhotoFiles file : filesList){
            photos.add(Photo.createPhotoFromOnlineShapshot(file));
        }
        return photos;
    }

    /**
     * Sorts the given list in place in ascending order and returns that same list. Each photo's
     * key is contentCreatedAt, or createdAt when that is null. For example, a photo taken at 09:00
     * but created at 12:00 sorts before one with no taken time that was created at 10:00.
     */
    public static List<Photo> sortByContentCreatedAt(List<Photo> photos){
        Collections.sort(photos, (p1, p2) -> {
            Date contentCreated1 = p1.getContentCreatedAt(), contentCreated2 = p2.getContentCreatedAt();
            if (contentCreated1 == null) {
                contentCreated1 = p1.getCreatedAt();
            }
            if (contentCreated2 == null) {
                contentCreated2 = p2.getCreatedAt();
            }
            return contentCreated1.compareTo(contentCreated2);
        });
        return photos;
    }
}
