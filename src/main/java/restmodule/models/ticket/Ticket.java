/*
 * Represents a ticket as received from and sent to the server through Gson, and converts it to and
 * from the locally stored ActiveAndroid Claims row. toLocalModel finds or creates the Claims row
 * that matches the remote id and copies this ticket's fields into it, including a JSON copy of the
 * whole ticket. getClaimByLocalId goes the other way: it loads the row by local id and, once that
 * row is no longer marked local, copies its remote identity and details back into this ticket.
 * Several fields are kept in pairs by their setters (status and statusText, customer and
 * customerAttributes, sourceTag and sourceTagId). Helpers derive the status enum, a map LatLng,
 * the effective video capture mode and assignment expiry from these fields.
 */
package restmodule.models.ticket;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.content.ContextCompat;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk2.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import restmodule.Restrictions;
import restmodule.models.AssistanceModel;
import restmodule.models.BaseModel;
import restmodule.models.profile.UserProfile;
import restmodule.net.wrappers.TicketWrapper;

public class Ticket extends BaseModel {

    /**
     * Gson Type for Ticket, captured once through an anonymous TypeToken subclass;
     * getReflectType() returns it, and toLocalModel passes it when serialising the ticket into the
     * claim's JSON.
     */
    private static final Type sTicketType = new TypeToken<Ticket>() {
    }.getType();
    /**
     * The following value means that the customer can switch between online and offline video modes.
     */
    public static final String BOTH = "both";
    /**
     * The following value means that the capture of videos is only locked in offline mode.
     */
    public static final String OFFLINE = "offline";
    /**
     * The following value means that the capture of videos is locked in online mode: the customer
     * can only use a real-time video connection.
     */
    public static final String ONLINE = "online";

    /**
     * Allowed values of the sliders_workflow field, grouped by the SlidersWorkflowStatus
     * annotation below.
     */
    public static final String SLIDERS_ACCEPT_ASSIGNMENT = "accept_assignment_flow";
    public static final String SLIDERS_CONFIRM_ARRIVAL = "confirm_arrival_flow";
    public static final String SLIDERS_DISABLED = "disabled";

    /**
     * Both StringDef annotations have SOURCE retention, so they only guide lint checks on
     * annotated parameters and returns; at runtime any string can still be stored in the annotated
     * fields.
     */
    @StringDef(value = {BOTH, OFFLINE, ONLINE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoCaptureMode {

    }

    @StringDef(value = {SLIDERS_ACCEPT_ASSIGNMENT, SLIDERS_CONFIRM_ARRIVAL, SLIDERS_DISABLED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SlidersWorkflowStatus {

    }

    /**
     * Maps the server's numeric status codes to display text and a colour resource. Declaration
     * order is not numeric order: ASSIGNED (250) falls between PROGRESS (200) and CLOSED (300) by
     * code but is declared last.
     */
    public enum TicketStatus {

        TICKET_STATUS_OPEN(100, "Open", R.color.ticket_color_open),
        TICKET_STATUS_PROGRESS(200, "In progress", R.color.ticket_color_pending),
        TICKET_STATUS_CLOSED(300, "Close", R.color.ticket_color_closed),
        TICKET_STATUS_ASSIGNED(250, "Assigned", R.color.ticket_color_assigned);
        private int status;
        private String statusText;
        private int color;

        public int getStatus() {
            return status;
        }

        public String getStatusText() {
            return statusText;
        }

        /**
         * The stored value is a colour resource id, so it is resolved to an actual ARGB colour
         * through the given context each time.
         */
        public int getColor(Context context) {
            return ContextCompat.getColor(context, color);
        }

        /**
         * Linear scan over the four constants; any code outside 100, 200, 250 and 300 (for example
         * 150) ends in a RuntimeException rather than a null return, so callers must pass a known
         * code.
         */
        public static TicketStatus getTicketStatusByStatus(int status) {
            for (TicketStatus t : values()) {
                if (t.status == status) {
                    return t;
                }
            }
            throw new RuntimeException("Ticket status not found");
        }

        TicketStatus(int status, String statusText, int color) {
            this.status = status;
            this.statusText = statusText;
            this.color = color;
        }
    }

    @Column(name = "users_local_ids_json")
    private String usersLocalIdsAccessJson;

    public String getUsersLocalIdsAccessJson() {
        return usersLocalIdsAccessJson;
    }

    public void setUsersLocalIdsAccessJson(String usersLocalIdsAccessJson) {
        this.usersLocalIdsAccessJson = usersLocalIdsAccessJson;
    }

    @Expose
    @SerializedName("anti_fraud_message")
    private String anti_fraud_message;

    @Expose
    @SerializedName("user")
    private Users user;

    @Expose
    @SerializedName("customer_attributes")
    private Customer customerAttributes;

    @Expose
    @SerializedName("assigned_to_me")
    private boolean isAssignedToMe;

    @Expose
    @SerializedName("point_of_contact")
    private UserProfile pointOfContact;

    /**
     * Local thumbnail image
     */
    public String localThumbnail;

    @Expose
    @Nullable
    @SerializedName("request_id")
    private String requestId;

    /**
     * Nullable; holds one of the SLIDERS_* values when the server sends it, and is copied to and
     * from the Claims row in both conversion methods.
     */
    @Expose
    @Nullable
    @SerializedName("sliders_workflow")
    private String slidersWorkflow;

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@Nullable String requestId) {
        this.requestId = requestId;
    }

    public UserProfile getPointOfContact() {
        return pointOfContact;
    }

    public void setPointOfContact(@Nullable UserProfile pointOfContact) {
        this.pointOfContact = pointOfContact;
    }

    @Nullable
    public String getSlidersWorkflow() {
        return slidersWorkflow;
    }

    /**
     * The annotation limits values only at compile time through lint; nothing here rejects other
     * strings.
     */
    public void setSlidersWorkflow(@SlidersWorkflowStatus String slidersWorkflow) {
        this.slidersWorkflow = slidersWorkflow;
    }

    public void setCustomerAttributes(Customer customerAttributes) {
        this.customerAttributes = customerAttributes;
    }

    public void setAssignedToMe(boolean assignedToMe) {
        isAssignedToMe = assignedToMe;
    }

    public void setAnti_fraud_message(String anti_fraud_message) {
        this.anti_fraud_message = anti_fraud_message;
    }

    public void setLocalThumbnail(String localThumbnail) {
        this.localThumbnail = localThumbnail;
    }

    /**
     * Treats a null or an exact 0.0 on either axis as no location, so a point such as (0.0, 12.5)
     * also yields null; callers must handle a null return.
     */
    public LatLng getLatLng(){
        if(latitude == null || latitude == 0.0 || longitude == null || longitude == 0.0) {
            return null;
        } else {
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * A null argument clears both coordinates together, so getLatLng then returns null;
     * setLocationAsLatLng below follows the same rule for an Android Location.
     */
    public void setLatLng(@Nullable LatLng latLng) {
        latitude = (latLng != null ? latLng.latitude : null);
        longitude = (latLng != null ? latLng.longitude : null);
    }

    public void setLocationAsLatLng(@Nullable Location location) {
        latitude = (location != null ? location.getLatitude() : null);
        longitude = (location != null ? location.getLongitude() : null);
    }

    @Expose
    private Integer id;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("full_address")
    private String fullAddress;
    @Expose
    private Customer customer;
    @Expose
    @SerializedName("claim_number")
    private String claimNumber;
    @Expose
    @SerializedName("reference_uid")
    private String referenceUid;
    @Expose
    @SerializedName("source_tag_id")
    public String sourceTagId;
    @Expose
    @SerializedName("source_tag")
    private SourceTag sourceTag;
    /**
     * defines if ticket is assigned
     **/
    @Expose
    @SerializedName("is_assigned")
    private boolean isAssigned;
    @Expose
    @SerializedName("external_system_record_id")
    private String externalSystemRecordId;
    /**
     * Starts as BOTH on a newly constructed ticket; getVideoCapture also maps any unrecognised
     * stored value back to BOTH.
     */
    @Expose
    @SerializedName("video_capture")
    private String videoCapture = BOTH;

    @Expose
    private Double latitude;

    @Expose
    private Double longitude;

    public boolean isLocal = false;

    /**
     * Starts true for a new ticket; setNeedSync is the only code here that changes it.
     */
    public boolean isNeedSync = true;

    @Expose
    private Integer status;

    @Expose
    @SerializedName("status_text")
    private String statusText;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;
    /**
     * defines when ticket is assigned to user
     **/
    @Expose
    @SerializedName("assigned_at")
    private Date assignedAt;

    /**
     * defines when the inspection is completed
     **/
    @Expose
    @SerializedName("inspection_completed_at")
    private Date inspectionCompletedAt;

    /**
     * defines when the assignment was accepted
     **/
    @Expose
    @SerializedName("accepted_assignment_at")
    private Date acceptedAssignmentAt;
    @Expose
    @SerializedName("arrival_confirmed_at")
    private Date arrivalConfirmedAt;
    @Expose
    @SerializedName("created_at")
    private Date createdAt;
    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;
    @Expose
    @SerializedName("refreshed_at")
    private Date refreshedAt;
    @Expose
    @SerializedName("owner_id")
    private Integer ownerId;
    
    @Expose
    @SerializedName("custom_fields")
    private Object customFields;

    @Expose
    @SerializedName("client_assistance")
    private List<AssistanceModel> assistanceModelList;

    @Expose
    @SerializedName("gallery_in_self_service")
    private boolean isGalleryEnabled;

    @Expose
    @SerializedName("do_not_serve_closed_tickets")
    private boolean doNotServeClosedTickets;

    @Expose
    @Nullable
    @SerializedName("restrictions")
    private Restrictions restrictions;

    @Expose
    @SerializedName("custom_eula")
    private String customEula;

    @Expose
    @SerializedName("back_button_label")
    private String backButtonLabel;

    @Expose
    @SerializedName("attachment_max_size")
    private long maxAttachmentSizeInBytes;

    @Expose
    @SerializedName("measurements_system_unit")
    private String measurementsSystemUnit;

    @Expose
    @SerializedName("owner")
    private UserProfile owner;

    @Expose
    @SerializedName("job_completed_at")
    private Date jobCompletedAt;

    @Expose
    @SerializedName("is_measurements_enabled")
    private boolean isMeasurementsEnabled;

    @Expose
    @SerializedName("is_notes_disabled")
    private boolean isNotesDisabled;

    public static Type getReflectType() {
        return sTicketType;
    }

    @Nullable
    public String getAntiFraudMessage() {
        return anti_fraud_message;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    /**
     * Declared here but used by getCustomerId/setCustomerId above; toLocalModel writes it to the
     * claim, then overwrites that value with the customer object's id when a customer is present.
     */
    @Expose
    @SerializedName("customer_id")
    private Integer customerId;

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Assigns the same object to customer and customerAttributes so both serialised keys carry one
     * customer; getClaimByLocalId keeps the pair in step the same way.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        customerAttributes = customer;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getReferenceUid() {
        return referenceUid;
    }

    public void setReferenceUid(String referenceUid) {
        this.referenceUid = referenceUid;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public SourceTag getSourceTag() {
        return sourceTag;
    }

    /**
     * Keeps sourceTagId in step with the tag: it becomes the tag's id as a string (for example 42
     * becomes "42"), and a null tag clears the id as well.
     */
    public void setSourceTag(SourceTag sourceTag) {
        this.sourceTag = sourceTag;
        if (sourceTag != null) {
            this.sourceTagId = String.valueOf(sourceTag.getId());
        } else {
            this.sourceTagId = null;
        }
    }

    public void setSourceTagId(String sourceTagId) {
        this.sourceTagId = sourceTagId;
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

    public Date getRefreshedAt() {
        return refreshedAt;
    }

    public void setRefreshedAt(Date refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    @Nullable
    public Date getArrivalConfirmedAt() {
        return arrivalConfirmedAt;
    }

    public void setArrivalConfirmedAt(@Nullable Date arrivalConfirmedAt) {
        this.arrivalConfirmedAt = arrivalConfirmedAt;
    }

    public Date getInspectionCompletedAt() {
        return inspectionCompletedAt;
    }

    public void setInspectionCompletedAt(Date inspectionCompletedAt) {
        this.inspectionCompletedAt = inspectionCompletedAt;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean assigned) {
        isAssigned = assigned;
    }

    public Boolean isAssignedToMe() {
        return isAssignedToMe;
    }

    public void setAssignedToMe(Boolean assignedToMe) {
        isAssignedToMe = assignedToMe;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * Row id of the matching Claims record; getClaimByLocalId queries the Claims table by _ID with
     * this value.
     */
    public Long localId;

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public boolean isNeedSync() {
        return isNeedSync;
    }

    public void setNeedSync(boolean needSync) {
        isNeedSync = needSync;
    }

    /**
     * Checks equality of the tickets by id
     * @param ticket Ticket to be compared with current
     * @return true if both tickets have the same id
     */
    public boolean equalById(Ticket ticket) {
        return ticket.id.equals(this.id);
    }

    @Nullable
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(@Nullable String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Nullable
    public Date getAssignedAt() {
        return assignedAt;
    }

    public void setAssignedAt(@Nullable Date assignedAt) {
        this.assignedAt = assignedAt;
    }

    @Nullable
    public Date getAcceptedAssignmentAt() {
        return acceptedAssignmentAt;
    }

    public void setAcceptedAssignmentAt(@Nullable Date acceptedAssignmentAt) {
        this.acceptedAssignmentAt = acceptedAssignmentAt;
    }

    /**
     * Delegates to TicketStatus.getTicketStatusByStatus, so a status code outside the four known
     * values throws instead of returning null.
     */
    public TicketStatus getTicketStatus() {
        return TicketStatus.getTicketStatusByStatus(getStatus());
    }

    /**
     * Writes both the numeric code and the matching text, for example TICKET_STATUS_ASSIGNED gives
     * status 250 and statusText "Assigned", so the two fields stay consistent.
     */
    public void setTicketStatus(TicketStatus ticketStatus) {
        this.status = ticketStatus.getStatus();
        this.statusText = ticketStatus.getStatusText();
    }

    public String getExternalSystemRecordId() {
        return externalSystemRecordId;
    }

    public void setExternalSystemRecordId(String externalSystemRecordId) {
        this.externalSystemRecordId = externalSystemRecordId;
    }

    /**
     * Returns the stored value only when it is exactly "online" or "offline"; null, an empty value
     * or a different case such as "ONLINE" all come back as BOTH.
     */
    @VideoCaptureMode
    public String getVideoCapture() {
        if (ONLINE.equals(videoCapture) || OFFLINE.equals(videoCapture)) return videoCapture;
        else return BOTH;
    }

    public void setVideoCapture(@Nullable @VideoCaptureMode String videoCapture) {
        this.videoCapture = videoCapture;
    }

    /**
     * Check whether current video capture corresponds with checked value
     * @param videoCapture checked video capture value
     * @return true if video capture equals the checked value, ignoring case
     */
    public boolean isVideoCapture(@Nullable @VideoCaptureMode String videoCapture) {
        return this.videoCapture.equalsIgnoreCase(videoCapture);
    }

    /**
     * Counts a ticket with no assignment time as expired. Otherwise it is expired when the
     * server's assignment window is non-zero and has passed, or when arrival has already been
     * confirmed, whatever the window.
     */
    public boolean isAssignmentExpired() {
        if(getAssignedAt() == null) {
            return true;
        }
        // Expiry instant is assignedAt plus the server setting in milliseconds; for example
        // assigned at 10:00 with 1,800,000 ms gives 10:30.
        Date expireDate = new Date(getAssignedAt().getTime() +
                CommonSingleton.getInstance().getServerSetting().getAssignmentTimeMs());
        // The window has passed when expireDate is not after now, so at exactly 10:30 the ticket
        // is expired and at 10:29 it is not. A window of 0 ms never expires by time, leaving
        // arrival confirmation as the only trigger.
        return (CommonSingleton.getInstance().getServerSetting().getAssignmentTimeMs() != 0L && !expireDate.after(DateUtilities.getCurrentDateAsDate()))
                || getArrivalConfirmedAt() != null;
    }

    public Object getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Object customFields) {
        this.customFields = customFields;
    }

    public List<AssistanceModel> getAssistanceModelList() {
        return assistanceModelList;
    }

    public void setAssistanceModelList(List<AssistanceModel> assistanceModelList) {
        this.assistanceModelList = assistanceModelList;
    }

    public boolean isGalleryEnabled() {
        return isGalleryEnabled;
    }

    public void setGalleryEnabled(boolean galleryEnabled) {
        isGalleryEnabled = galleryEnabled;
    }

    public boolean isDoNotServeClosedTickets() {
        return doNotServeClosedTickets;
    }

    @Nullable
    public Restrictions getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(@Nullable Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public void setDoNotServeClosedTickets(boolean doNotServeClosedTickets) {
        this.doNotServeClosedTickets = doNotServeClosedTickets;
    }

    public String getCustomEula() {
        return customEula;
    }

    public void setCustomEula(String customEula) {
        this.customEula = customEula;
    }

    public String getBackButtonLabel() {
        return backButtonLabel;
    }

    public void setBackButtonLabel(String backButtonLabel) {
        this.backButtonLabel = backButtonLabel;
    }

    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    public void setMaxAttachmentSizeInBytes(long maxAttachmentSizeInBytes) {
        this.maxAttachmentSizeInBytes = maxAttachmentSizeInBytes;
    }

    public String getMeasurementsSystemUnit() {
        return measurementsSystemUnit;
    }

    public void setMeasurementsSystemUnit(String measurementsSystemUnit) {
        this.measurementsSystemUnit = measurementsSystemUnit;
    }

    @Nullable
    public Date getJobCompletedAt() {
        return jobCompletedAt;
    }

    public void setJobCompletedAt(@Nullable Date jobCompletedAt) {
        this.jobCompletedAt = jobCompletedAt;
    }

    @Nullable
    public UserProfile getOwner() {
        return owner;
    }

    public void setOwner(@Nullable UserProfile owner) {
        this.owner = owner;
    }

    public boolean isMeasurementsEnabled() {
        return isMeasurementsEnabled;
    }

    public void setMeasurementsEnabled(boolean measurementsEnabled) {
        isMeasurementsEnabled = measurementsEnabled;
    }

    public boolean isNotesDisabled() {
        return isNotesDisabled;
    }

    public void setNotesDisabled(boolean notesDisabled) {
        isNotesDisabled = notesDisabled;
    }


    /**
     * Builds a fresh TicketWrapper, lets it copy the fields it selects from the given ticket, and
     * returns the ticket the wrapper then holds, which callers use as the object to send.
     */
    public static Ticket convertTicketToDataTransferObject(Ticket ticket) {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicketWithSpecificFields(ticket);
        return ticketWrapper.getTicket();
    }

    /**
     * Loads the Claims row whose _ID equals localId and returns it. When this ticket is still
     * marked local but the stored row is not, it copies the row's server-side values back into
     * this ticket, replacing id, status, customer, timestamps, location and flags.
     */
    public Claims getClaimByLocalId() {
        Claims claim = new Select().from(Claims.class).where("_ID = ?", localId).executeSingle();
        // isLocal is overwritten from the claim further down, so after one successful copy this
        // branch is skipped on later calls.
        if (isLocal && !claim.isLocal()) {
            id = claim.getTicketId();
            customerId = claim.getCustomerId();
            status = claim.getStatus();
            statusText = claim.getStatusText();
            claimNumber = claim.getClaimNumber();
            // Rebuilds the customer from the claim's flat columns instead of reusing the old
            // object, so customer fields the claim does not store are left unset.
            customer = new Customer();
            customer.setId(claim.getCustomerId());
            customer.setLastName(claim.getLastName());
            customer.setFirstName(claim.getFirstName());
            customer.setAddress(claim.getAddress());
            customer.setCity(claim.getCity());
            customer.setState(claim.getState());
            customer.setZip(claim.getZip());
            customer.setPhone(claim.getPhone());
            customer.setAccountUid(claim.getAccountUid());
            requestId = claim.getRequestID();
            // Mirrors setCustomer so both customer fields refer to the rebuilt object.
            customerAttributes = customer;

            // Claims stores timestamps as epoch milliseconds with 0 meaning unset; each such 0
            // becomes a null Date here, and toLocalModel turns Dates back into milliseconds.
            if(claim.getArrivalConfirmedAt() != 0) {
                arrivalConfirmedAt = new Date(claim.getArrivalConfirmedAt());
            } else {
                arrivalConfirmedAt = null;
            }
            if(claim.getInspectionCompletedAt() != 0) {
                inspectionCompletedAt = new Date(claim.getInspectionCompletedAt());
            } else {
                inspectionCompletedAt = null;
            }

            if (claim.getCreatedAt() != 0) {
                createdAt = new Date(claim.getCreatedAt());
            } else {
                createdAt = null;
            }

            if (claim.getUpdatedAt() != 0) {
                updatedAt = new Date(claim.getUpdatedAt());
            } else {
                updatedAt = null;
            }
            if (claim.getRefreshedAt() != 0) {
                refreshedAt = new Date(claim.getRefreshedAt());
            } else {
                refreshedAt = null;
            }
            // The point of contact is kept in the claim as JSON text and parsed back into a
            // UserProfile.
            pointOfContact = UserProfile.fromJson(claim.getPointOfContactAsJson());
            latitude = claim.getLatitude();
            longitude = claim.getLongitude();
            referenceUid = claim.getReferenceUID();
            ownerId = claim.getOwnerId();
            // Takes the claim's non-local flag, which is what stops this copy from running again.
            isLocal = claim.isLocal();
            isAssigned = claim.isAssigned();
            localId = claim.getId();
            isGalleryEnabled = claim.isGalleryEnabled();
            doNotServeClosedTickets = claim.isDoNotServeClosedTickets();
            assistanceModelList = claim.getAssistanceModelList();
            slidersWorkflow = claim.getSlidersWorkflow();
            this.usersLocalIdsAccessJson = claim.getUsersLocalIdsAccessJson();
        }

        return claim;
    }


    /**
     * Finds the Claims row for this ticket by either this.id or the given id, or creates a new
     * one, then copies every persisted field into it and returns it.
     */
    public Claims toLocalModel(int id) {
        // Matching on both ids covers a row stored under the ticket's own id as well as one stored
        // under the caller's id.
        Claims claim = new Select().from(Claims.class).where("ticketId IN (?, ?)", this.id, id).executeSingle();
        if (claim == null) {
            // the new remote id also becomes the ticket id fallback below
            int newRemoteId = CommonSingleton.getInstance().getNewRemoteIdFromRecentlyUpdatedClaim(id);
            // -1 is the lookup's no-match value; otherwise the recently updated claim's new remote
            // id replaces the parameter, is used for a second query, and also serves as the ticket
            // id fallback below.
            if (newRemoteId != -1) {
                id = newRemoteId;
                claim = new Select().from(Claims.class).where("ticketId IN (?, ?)", this.id, id).executeSingle();
            }
        }
        // With no match on either attempt a new, empty Claims instance is filled instead.
        if (claim == null) {
            claim = new Claims();
        }

        // The ticket's own id wins; the possibly replaced parameter is used only when this.id is
        // null.
        claim.setTicketId(this.id != null ? this.id : id);
        // A null customerId leaves the row's existing customer id untouched; a customer object
        // further down can still override it.
        if(customerId != null) {
            claim.setCustomerId(customerId);
        }
        // A missing status is stored as 0, which matches none of the TicketStatus codes.
        claim.setStatus(status != null ? status : 0);
        claim.setStatusText(statusText);
        claim.setClaimNumber(claimNumber);
        claim.setVideoCapture(videoCapture);
        claim.setPrivacyNumber(null);
        claim.setClaimDisplayName(displayName);
        // When a customer object is present its id replaces the customerId set above, with 0 for a
        // customer without an id, and its contact fields are copied column by column.
        if (customer != null) {
            claim.setCustomerId(customer.getId() != null ? customer.getId() : 0);
            claim.setLastName(customer.getLastName());
            claim.setFirstName(customer.getFirstName());
            claim.setAddress(customer.getAddress());
            claim.setCity(customer.getCity());
            claim.setState(customer.getState());
            claim.setZip(customer.getZip());
            claim.setPhone(customer.getPhone());
            claim.setAccountUid(customer.getAccountUid());
        }
        if(ownerId != null) {
            claim.setOwnerId(ownerId);
        }
        claim.setSourceTag(sourceTag);

        // A null arrival or inspection time is not written, so a found row keeps its earlier value
        // rather than being reset.
        if(arrivalConfirmedAt != null) {
            claim.setArrivalConfirmedAt(arrivalConfirmedAt.getTime());
        }
        if(inspectionCompletedAt != null) {
            claim.setInspectionCompletedAt(inspectionCompletedAt.getTime());
        }
        // Missing creation or update times are stamped with the current time when the conversion
        // runs.
        claim.setCreatedAt(createdAt != null ? createdAt.getTime() : (new Date()).getTime());
        claim.setUpdatedAt(updatedAt != null ? updatedAt.getTime() : (new Date()).getTime());
        // Must run after setCreatedAt: a missing refresh time falls back to the creation time just
        // stored on the claim.
        claim.setRefreshedAt(refreshedAt != null ? refreshedAt.getTime() : claim.getCreatedAt());
        // Missing coordinates are stored as 0, which getLatLng reads as no location.
        claim.setLongitude(longitude != null ? longitude : 0);
        claim.setLatitude(latitude != null ? latitude : 0);
        claim.setReferenceUID(referenceUid);
        // This later call stores 0 when ownerId is null, so the row's owner id is always
        // rewritten.
        claim.setOwnerId(ownerId != null ? ownerId : 0);
        claim.setIsLocal(isLocal);
        claim.setAssigned(isAssigned);
        claim.setExternalSystemRecordId(getExternalSystemRecordId());
        claim.setCustomFields(this.customFields);
        // Without a user on the ticket, the currently logged-in user is attached; if neither
        // exists, user and access are left unchanged.
        Users user = this.user == null ? Users.getCurrentUserLogin() : this.user;
        if (user != null) {
            claim.setUser(user);
            claim.addUserAccess(user.getId());
        }
        claim.setThumbnailUrl(thumbnailUrl);
        claim.setGalleryEnabled(this.isGalleryEnabled);
        claim.setDoNotServeClosedTickets(this.doNotServeClosedTickets);
        claim.setAssistanceModelList(this.assistanceModelList);
        claim.setRestrictions(this.restrictions);
        claim.setCustomEula(this.customEula);
        claim.setBackButtonLabel(this.backButtonLabel);
        claim.setMaxAttachmentSizeInBytes(this.getMaxAttachmentSizeInBytes());
        claim.setMeasurementsEnabled(this.isMeasurementsEnabled());
        claim.setMeasurementsSystemUnit(this.getMeasurementsSystemUnit());
        claim.setSlidersWorkflow(this.getSlidersWorkflow());
        claim.setPointOfContactAsJson(UserProfile.toJson(pointOfContact));
        claim.setRequestID(requestId);
        // Serialises the whole ticket with the Type from getReflectType() and keeps the result as
        // the row's JSON copy alongside the separate columns.
        claim.setJson(gson.toJson(this, getReflectType()));

        return claim;
    }
}
