/*
 * Holds the full server form of one ticket, read from JSON by Gson into exposed fields keyed by
 * the server's names: photos, videos, audios, generic attachments, notes and contacts, plus a raw
 * reference code and an arrival distance. Four more lists (photosCollection, videosCollection,
 * attachmentsCollection, documentAttachmentsCollection) carry no @Expose annotation and are only
 * read and written through their accessors. Static helpers parse a ticket from a JSON string, drop
 * the current user and duplicates from the contact list, and check whether a profile has a phone
 * or email to contact.
 */
package restmodule.models.ticket;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * Detailed ticket model with attachments of any type, notes and contacts attached to this ticket.
 */
public class TicketDetailed extends Ticket {

    /**
     * Resolves to "TicketDetailedDebug", the log tag used when parsing fails.
     */
    private static final String TAG = TicketDetailed.class.getSimpleName() + "Debug";

    /**
     * Typed as Object so any JSON shape is accepted; Gson fills it with a string, number, map or
     * list as found, and it is handed back untouched by getRefCodeObject.
     */
    @Expose
    @SerializedName("ref_code")
    private Object refCode;
    @Expose
    @SerializedName("arrival_distance")
    private Integer arrivalDistance;
    /**
     * Starts empty so a response that omits the key still yields an empty list, but an explicit
     * JSON null replaces it with null, so callers should not rely on it being non-null.
     */
    @Expose
    @SerializedName("photos")
    private List<Photo> photos = new ArrayList<>();
    @Expose
    @SerializedName("videos")
    private List<Video> videos = new ArrayList<>();
    /**
     * Elements are untyped, so Gson turns each JSON object here into a generic map rather than a
     * model class.
     */
    @Expose
    @SerializedName("audios")
    private List<Object> audios = new ArrayList<>();
    @Expose
    @SerializedName("attachments")
    private List<Attachment> attachments = new ArrayList<>();
    @Expose
    @SerializedName("notes")
    private List<Note> notes = new ArrayList<>();
    @Expose
    @SerializedName("contacts")
    private List<Contact> contacts = new ArrayList<>();

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Object> getAudios() {
        return audios;
    }

    public void setAudios(List<Object> audios) {
        this.audios = audios;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public Integer getArrivalDistance() {
        return arrivalDistance;
    }

    public void setArrivalDistance(Integer arrivalDistance) {
        this.arrivalDistance = arrivalDistance;
    }

    private List<Photo> photosCollection = new ArrayList<>();
    private List<Video> videosCollection = new ArrayList<>();
    private List<Attachment> attachmentsCollection = new ArrayList<>();
    private List<Attachment> documentAttachmentsCollection = new ArrayList<>();

    public List<Photo> getPhotosCollection() {
        return photosCollection;
    }

    public void setPhotosCollection(List<Photo> photosCollection) {
        this.photosCollection = photosCollection;
    }

    public List<Video> getVideosCollection() {
        return videosCollection;
    }

    public void setVideosCollection(List<Video> videosCollection) {
        this.videosCollection = videosCollection;
    }

    public List<Attachment> getAttachmentsCollection() {
        return attachmentsCollection;
    }

    public void setAttachmentsCollection(List<Attachment> attachmentsCollection) {
        this.attachmentsCollection = attachmentsCollection;
    }

    public List<Attachment> getDocumentAttachmentsCollection() {
        return documentAttachmentsCollection;
    }

    public void setDocumentAttachmentsCollection(List<Attachment> documentAttachmentsCollection) {
        this.documentAttachmentsCollection = documentAttachmentsCollection;
    }

    public boolean hasAdditionalRecovering() {
        return false;
    }

    public boolean amIOwner(UserProfile me) {
        // Compares the unboxed int ids, because == on two Integer objects would test identity and
        // could fail for equal ids outside the small cached range; a null profile or null owner
        // gives false.
        return me != null && getOwner() != null && getOwner().getId().intValue() == me.getId().intValue();
    }

    public boolean hasTrades() {
        return false;
    }

    /**
     * Passing the contacts through a HashSet collapses duplicates by Contact's equals and
     * hashCode, so the result follows the set's iteration order, not the server's order. Each
     * remaining contact is kept only if its profile's itIsMe check against the given profile is
     * false; for contacts [A, A, me] the result is [A].
     */
    public static List<Contact> getUniqueContactsExcludeMe(TicketDetailed ticketDetailed, UserProfile userProfileMe) {
        Set<Contact> uniqueContacts = new HashSet<>(ticketDetailed.getContacts());
        List<Contact> notMeUniqueContacts = new ArrayList<>();
        for (Contact contact : uniqueContacts) {
            if (!contact.getUserProfile().itIsMe(userProfileMe)) {
                notMeUniqueContacts.add(contact);
            }
        }
        return notMeUniqueContacts;
    }

    public Object getRefCodeObject() {
        return refCode;
    }

    public static boolean weHaveContactPhone(UserProfile userProfile) {
        // TextUtils.isEmpty treats both null and "" as empty, so a profile with phone "" counts as
        // having no phone.
        return (userProfile != null && !TextUtils.isEmpty(userProfile.getPhone()));
    }

    public static boolean weHaveContactEmail(UserProfile userProfile) {
        return (userProfile != null && !TextUtils.isEmpty(userProfile.getEmail()));
    }

    /**
     * Any exception thrown while reading the JSON is logged under TAG and swallowed, so a caller
     * gets null on bad input and must check for it before use.
     */
    public static TicketDetailed parseTicketFromJson(String jsonResp) {
        TicketDetailed ticketDetailed = null;
        try {
            Type listType = new TypeToken<TicketDetailed>() {
            }.getType();
            ticketDetailed = gson.fromJson(jsonResp, listType);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
        return ticketDetailed;
    }
}
