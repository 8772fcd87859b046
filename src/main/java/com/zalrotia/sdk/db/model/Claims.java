/*
 * Stores a locally cached ticket as a row of the ActiveAndroid "claims" table. Plain columns sit
 * alongside text columns that hold Gson-serialized values (restrictions, custom fields, assistance
 * list, user access ids, source tag, point of contact), which getters parse and setters
 * re-serialize. Static helpers find rows by local _id or by server ticketId, list and page the
 * rows the logged-in user may see, run text searches and collect rows whose files are still
 * uploading. toTicket and fromLocal turn a row into the REST Ticket model, and
 * syncWithServerIfNeed posts a device-created row through RestManager. The selected ticket id
 * lives in CommonSingleton, and setSelectCurrentTicketId records in the static isChanged flag
 * whether it moved.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import restmodule.Restrictions;
import restmodule.models.AssistanceModel;
import restmodule.models.BaseModel;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The primary key column is "_id"; queries below write it as "_ID", which SQLite matches because
 * column names are case-insensitive.
 */
@SuppressWarnings("unused")
@Table(name = "claims", id = "_id")
public class Claims extends Model {

    /**
     * Shared Gson for the custom fields column, the assistance list column and the stored Ticket
     * JSON read by fromLocal; it skips final, transient and static fields and formats dates with
     * milliseconds and a zone offset. The restrictions, access-id and owner columns go through
     * BaseModel.getGson() instead, so each column should be read with the same instance that
     * writes it.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    /**
     * Server-side ticket id, separate from the local _id; the int overload of getClaimById,
     * fromLocal and deleteClaimByTicketId look rows up by this column.
     */
    @Column(name = "ticketId")
    private int ticketId;

    @Column(name = "customerId")
    private int customerId;

    @Column(name = "status")
    private int status;

    @Column(name = "total_files")
    private int totalFiles;

    @Column(name = "sliders_workflow")
    private String slidersWorkflow;

    @Column(name = "measurements_system_unit")
    private String measurementsSystemUnit;

    @Column(name = "is_measurements_enabled")
    private boolean isMeasurementsEnabled;

    @Column(name = "max_attachment_size_bytes")
    private long maxAttachmentSizeInBytes;

    @Column(name = "back_button_label")
    private String backButtonLabel;

    @Column(name = "custom_eula")
    private String customEula;

    @Column(name = "do_not_serve_closed_tickets")
    private boolean doNotServeClosedTickets;

    @Column(name = "restrictions_json")
    private String restrictionsJson;

    @Column(name = "uploaded_files")
    private int uploadedFiles;

    @Column(name = "claimNumber")
    private String claimNumber = "";

    @Column(name = "privacyNumber")
    private String privacyNumber = "";

    @Column(name = "statusText")
    private String statusText = "";

    @Column(name = "lastName")
    private String lastName = "";

    @Column(name = "firstName")
    private String firstName = "";

    @Column(name = "address")
    private String address = "";

    @Column(name = "city")
    private String city = "";

    @Column(name = "state")
    private String state = "";

    @Column(name = "zip")
    private String zip = "";

    @Column(name = "phone")
    private String phone = "";

    @Column(name = "createdAt")
    private long createdAt = 0;

    @Column(name = "updatedAt")
    private long updatedAt = 0;

    @Column(name = "refreshedAt")
    private long refreshedAt = 0;

    @Column(name = "longitude")
    private double longitude = 0;

    @Column(name = "latitude")
    private double latitude = 0;

    @Column(name = "referenceUID")
    private String referenceUID = "";

    @Column(name = "ownerId")
    private int ownerId = 0;

    /**
     * Raw JSON of the server Ticket; fromLocal rebuilds non-local tickets from it, and toTicket
     * reads only the owner from it.
     */
    @Column(name = "json")
    private String json;

    /**
     * Rows sorted by the list queries put true values first through "is_local desc";
     * syncWithServerIfNeed only posts rows where this is true.
     */
    @Column(name = "is_local")
    private boolean isLocal;

    @Column(name = "is_assigned")
    private boolean isAssigned;

    @Column(name = "is_gallery_enabled")
    private boolean isGalleryEnabled;

    /**
     * Filled in lazily by syncWithServerIfNeed and saved before the post, so a repeated sync of
     * the same row sends the same id again.
     */
    @Column(name = "request_id")
    private String requestID;

    @Column(name = "trades")
    private String trades;

    @Column(name = "roof_completed_at")
    private long roofCompletedAt;

    @Column(name = "self_service_flow")
    private boolean selfServiceFlow;

    @Column(name = "thumbnail_url")
    private String thumbnailUrl;

    @Column(name = "thumbnail_path")
    private String thumbnailPath;

    @Column(name = "claim_display_name")
    private String claimDisplayName;

    @Column(name = "assistance_json")
    private String assistanceJson;

    /**
     * ActiveAndroid stores this as the related Users row id in the "Users" column, which getClaims
     * filters on with "Users=?".
     */
    @Column(name = "Users")
    private Users user;

    @Column(name = "point_of_contact_json")
    private String pointOfContactAsJson;

    public String getPointOfContactAsJson() {
        return pointOfContactAsJson;
    }

    public void setPointOfContactAsJson(String pointOfContactAsJson) {
        this.pointOfContactAsJson = pointOfContactAsJson;
    }

    /**
     * JSON array of local Users ids that may open this claim; null is read as an empty list.
     */
    @Column(name = "users_local_ids_json")
    private String usersLocalIdsAccessJson;

    public String getUsersLocalIdsAccessJson() {
        return usersLocalIdsAccessJson;
    }

    public void setUsersLocalIdsAccessJson(String usersLocalIdsAccessJson) {
        this.usersLocalIdsAccessJson = usersLocalIdsAccessJson;
    }

    /**
     * Only replaces the in-memory column value; nothing reaches the database until the caller
     * calls save().
     */
    private void storeClaimUserListAsJson(List<Long> idList) {
        Type type = new TypeToken<List<Long>>() {
        }.getType();
        this.usersLocalIdsAccessJson = BaseModel.getGson().toJson(idList, type);
    }

    /**
     * Returns a new mutable list on each call, so callers may change it without touching the
     * column. A null column or a parse failure both yield an empty list.
     */
    public List<Long> getClaimUsersList() {
        if (usersLocalIdsAccessJson == null) {
            return new ArrayList<>();
        } else {
            try {
                Type type = new TypeToken<List<Long>>() {
                }.getType();
                return BaseModel.getGson().fromJson(usersLocalIdsAccessJson, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }
    }

    /**
     * Skips ids already present, so the stored array holds no duplicates; the change is kept only
     * after save().
     */
    public void addUserAccess(long id) {
        List<Long> ids = getClaimUsersList();
        if (!ids.contains(id)) {
            ids.add(id);
            storeClaimUserListAsJson(ids);
        }
    }

    /**
     * The long argument cannot match List.remove(int), so it is boxed and the element is removed
     * by value rather than by index. Example: for ids [3, 9], removing 9 leaves [3].
     */
    public void removeUserAccess(long id) {
        List<Long> ids = getClaimUsersList();
        if (ids.contains(id)) {
            ids.remove(id);
            storeClaimUserListAsJson(ids);
        }
    }

    /**
     * Access is granted when the id is in the JSON access list or equals the linked user's id.
     * Example: access list [4, 7], linked user 12 and id 12 gives true through the second check
     * even though 12 is not in the list.
     */
    public boolean isUserHasAccess(long id) {
        boolean resultWithClaimUsersList = getClaimUsersList().contains(id);

        Users user = getUser();

        boolean resultWithClaimUserId = false;

        if (user != null) {
            if (user.getId() != null) {
                resultWithClaimUserId = user.getId() == id;
            }
        }

        return resultWithClaimUserId || resultWithClaimUsersList;
    }

    /**
     * Looks the id up as a local _id first and then as a ticketId, and a ticketId match replaces
     * an _id match. Example: if row A has _id 42 and row B has ticketId 42, B is returned. A null
     * or non-positive id returns null without querying.
     */
    public static Claims findClaimById(Long id) {
        Claims result = null;
        if (id != null && id > 0) {
            Claims byId = new Select()
                    .from(Claims.class)
                    .where("_ID = ?", id)
                    .executeSingle();

            if (byId != null) {
                result = byId;
            }

            Claims byTicketId = new Select()
                    .from(Claims.class)
                    .where("ticketId=?", id)
                    .executeSingle();

            if (byTicketId != null) {
                result = byTicketId;
            }
        }

        return result;
    }

    public String getSlidersWorkflow() {
        return slidersWorkflow;
    }

    public void setSlidersWorkflow(String slidersWorkflow) {
        this.slidersWorkflow = slidersWorkflow;
    }

    public String getMeasurementsSystemUnit() {
        return measurementsSystemUnit;
    }

    public void setMeasurementsSystemUnit(String measurementsSystemUnit) {
        this.measurementsSystemUnit = measurementsSystemUnit;
    }

    public boolean isMeasurementsEnabled() {
        return isMeasurementsEnabled;
    }

    public void setMeasurementsEnabled(boolean measurementsEnabled) {
        isMeasurementsEnabled = measurementsEnabled;
    }

    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    public void setMaxAttachmentSizeInBytes(long maxAttachmentSizeInBytes) {
        this.maxAttachmentSizeInBytes = maxAttachmentSizeInBytes;
    }

    public String getBackButtonLabel() {
        return backButtonLabel;
    }

    public void setBackButtonLabel(String backButtonLabel) {
        this.backButtonLabel = backButtonLabel;
    }

    public String getCustomEula() {
        return customEula;
    }

    public void setCustomEula(String customEula) {
        this.customEula = customEula;
    }

    /**
     * A parse failure is logged and turned into null, so callers see a missing value and a broken
     * value the same way.
     */
    public Restrictions getRestrictions() {
        if (restrictionsJson != null) {
            try {
                Type type = new TypeToken<Restrictions>() {
                }.getType();
                return BaseModel.getGson().fromJson(restrictionsJson, type);
            } catch (Exception e) {
                Log.e("!!!!", "getRestrictionsJson error " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Passing null clears the column instead of storing the JSON literal null.
     */
    public void setRestrictions(Restrictions restrictionsJson) {
        if (restrictionsJson == null) {
            this.restrictionsJson = null;
        } else {
            Type type = new TypeToken<Restrictions>() {
            }.getType();
            this.restrictionsJson = BaseModel.getGson().toJson(restrictionsJson, type);
        }
    }

    public boolean isDoNotServeClosedTickets() {
        return doNotServeClosedTickets;
    }

    public void setDoNotServeClosedTickets(boolean doNotServeClosedTickets) {
        this.doNotServeClosedTickets = doNotServeClosedTickets;
    }

    @Column(name = "antifraud_message_accepted")
    private boolean isAntiFraudMessageAccepted;

    /**
     * Passing an int selects the getClaimById(int) overload, so the argument is matched against
     * ticketId, not the local _id. An unknown ticket reads as not accepted.
     */
    public static boolean isAntiFraudMessageAccepted(int ticketId) {
        Claims ticket = getClaimById(ticketId);
        return ticket != null && ticket.isAntiFraudMessageAccepted;
    }

    /**
     * Unlike the plain setters, this saves the row at once; if no row has that ticketId, nothing
     * happens.
     */
    public static void setAntiFraudMessageAccepted(int ticketId, boolean isAccepted) {
        Claims ticket = getClaimById(ticketId);
        if (ticket != null) {
            ticket.isAntiFraudMessageAccepted = isAccepted;
            ticket.save();
        }
    }

    /**
     * Defaults to "both" for rows created on the device; isVideoCapture compares against it
     * ignoring case.
     */
    @Column(name = "video_capture")
    private String videoCapture = "both";

    public String getVideoCapture() {
        return videoCapture;
    }

    public void setVideoCapture(String videoCapture) {
        this.videoCapture = videoCapture;
    }

    public boolean isVideoCapture(String name) {
        return this.videoCapture.equalsIgnoreCase(name);
    }

    @Column(name = "external_system_record_id")
    private String externalSystemRecordId = "";

    public String getExternalSystemRecordId() {
        return externalSystemRecordId;
    }

    public void setExternalSystemRecordId(String externalSystemRecordId) {
        this.externalSystemRecordId = externalSystemRecordId;
    }

    @Column(name = "account_uid")
    private String accountUid = "";

    public String getAccountUid() {
        return accountUid;
    }

    public void setAccountUid(String accountUid) {
        this.accountUid = accountUid;
    }

    /**
     * Serialized and parsed by SourceTag's own toJSON/fromJSON rather than by either Gson instance
     * here.
     */
    @Column(name = "source_tag_json")
    private String SourceTagJSON;

    public SourceTag getSourceTag() {
        return SourceTagJSON != null ? SourceTag.fromJSON(SourceTagJSON) : null;
    }

    public void setSourceTag(SourceTag sourceTag) {
        this.SourceTagJSON = sourceTag != null ? SourceTag.toJSON(sourceTag) : null;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Column(name = "refreshed_at_sync")
    private long refreshedAtSync;

    /**
     * Holds arbitrary JSON for custom fields; because it is read with TypeToken<Object>, Gson
     * returns generic maps, lists, strings and Double numbers rather than a typed model.
     */
    @Column(name = "custom_fields")
    private String stringCustomFields;

    public long getRefreshedAtSync() {
        return refreshedAtSync;
    }

    public void setRefreshedAtSync(long refreshedAtSync) {
        this.refreshedAtSync = refreshedAtSync;
    }

    /**
     * A null column makes Gson return null, so callers get null rather than an empty object.
     */
    public Object getCustomFields() {
        Type type = new TypeToken<Object>() {
        }.getType();
        return gson.fromJson(stringCustomFields, type);
    }

    public void setCustomFields(Object customFields) {
        Type type = new TypeToken<Object>() {
        }.getType();
        this.stringCustomFields = gson.toJson(customFields, type);
    }

    /**
     * Process-wide flag shared by all instances; setSelectCurrentTicketId overwrites it on every
     * call and setIsChange can reset it.
     */
    public static boolean isChanged = false;

    /**
     * Null until some id has been selected; the value is a local row id, as
     * getSelectedCurrentTicket shows.
     */
    public static Long getSelectCurrentTicketId() {
        return CommonSingleton.getInstance().getCurrentTicketId();
    }

    /**
     * The flag is reset first, then set only when a previous id existed and differs from the new
     * one. Example: 5 then 7 gives true, 5 then 5 gives false, and a first selection with no
     * previous id gives false.
     */
    public static void setSelectCurrentTicketId(long selectCurrentTicketId) {
        isChanged = false;
        if (getSelectCurrentTicketId() != null) {
            if (selectCurrentTicketId != getSelectCurrentTicketId()) {
                isChanged = true;
            }
        }
        CommonSingleton.getInstance().setCurrentTicketId(selectCurrentTicketId);
    }

    /**
     * Loads by local _id through Model.load, so the stored selection must be a row id, not a
     * server ticketId.
     */
    public static Claims getSelectedCurrentTicket() {
        if (getSelectCurrentTicketId() != null) {
            return Model.load(Claims.class, getSelectCurrentTicketId());
        }
        return null;
    }

    public long getArrivalConfirmedAt() {
        return arrivalConfirmedAt;
    }

    public void setArrivalConfirmedAt(long arrivalConfirmedAt) {
        this.arrivalConfirmedAt = arrivalConfirmedAt;
    }

    @Column(name = "arrival_confirmed_at")
    private long arrivalConfirmedAt;

    @Column(name = "inspection_completed_at")
    private long inspectionCompletedAt;

    @Column(name = "assigned_to_me")
    private int assignedToMe;

    @Column(name = "LocalSession")
    private LocalSession session;

    /**
     * Related rows are found through their "Claims" foreign-key column pointing at this row's id.
     */
    public List<Demonstrations> getDemonstrations() {
        return getMany(Demonstrations.class, "Claims");
    }

    public List<UploadFiles> getUploadFiles() {
        return getMany(UploadFiles.class, "Claims");
    }

    /**
     * Only rows linked to the logged-in user through the "Users" column are returned, unlike the
     * paged overload, which checks the access list; local rows come first, then by coordinates or
     * by last update.
     */
    public static List<Claims> getClaims(boolean isSortByLocation) {
        Users cu = Users.getCurrentUserLogin();
        if (cu == null) {
            return new ArrayList<>();
        }

        if (isSortByLocation) {
            return new Select()
                    .from(Claims.class)
                    .where("Users=?", cu.getId())
                    .orderBy("is_local desc, longitude desc, latitude desc")
                    .execute();
        } else {
            return new Select()
                    .from(Claims.class)
                    .where("Users=?", cu.getId())
                    .orderBy("is_local desc, updatedAt desc")
                    .execute();
        }
    }

    /**
     * Pages are 1-based. Every row is loaded and filtered in memory by isUserHasAccess before
     * slicing. Example: page 3 with count 10 skips 20 accessible rows and returns items 20 to 29,
     * or fewer when the list is shorter. A page 1 or lower starts at 0.
     */
    public static List<Claims> getClaims(boolean isSortByLocation, int page, int count) {
        List<Claims> claimResult = new ArrayList<>();
        Users cu = Users.getCurrentUserLogin();

        if (cu == null || cu.getId() == null) {
            return claimResult;
        }

        // The time-ordered branch sorts by createdAt here, while the unpaged overload sorts by
        // updatedAt.
        String orderBy = isSortByLocation
                ? "is_local desc, longitude desc, latitude desc"
                : "is_local desc, createdAt desc";

        long currentUserId = cu.getId();

        // Index of the first accessible row on the requested page.
        int monster = 0;

        if (page > 1) {
            monster = (page - 1) * count;
        }

        List<Claims> claims = new Select().from(Claims.class).orderBy(orderBy).execute();

        if (claims != null) {
            for (Claims claim : claims) {
                if (claim.isUserHasAccess(currentUserId)) {
                    claimResult.add(claim);
                } else {
                    // Each excluded row is logged with its access JSON.
                    toErrorLog("user " + currentUserId + " " + "does not have an access to the claim. "
                            + "usersLocalIdsAccessJson = " + claim.getUsersLocalIdsAccessJson());
                }
            }
        }

        List<Claims> resultClaims = new ArrayList<>();

        // A start index at or past the end, including any request on an empty list, returns an
        // empty page.
        if (monster >= claimResult.size()) {
            return resultClaims;
        }

        int lastItems = Math.min(monster + count, claimResult.size());
        for (int i = monster; i < lastItems; i++) {
            resultClaims.add(claimResult.get(i));
        }

        // Logged only when a page is built; the early returns above skip this summary.
        toErrorLog("getClaims() finished. isSortByLocation? " + isSortByLocation + ", " + "page " + page + ", count " + count + ", result " + resultClaims.size());

        return resultClaims;
    }

    private static void toErrorLog(String message) {
        Log.e(Claims.class.getSimpleName() + " -> " + message);
    }

    /**
     * Selects rows flagged as self-service without any user filter, newest update first and local
     * rows leading.
     */
    public static List<Claims> getSelfServiceFlowClaims() {
        return new Select().from(Claims.class).where("self_service_flow=?", true).orderBy("is_local desc, updatedAt desc").execute();
    }

    public static int getSelfServiceFlowClaimsCount() {
        return new Select().from(Claims.class).where("self_service_flow=?", true).count();
    }

    /**
     * True when at least one self-service row exists, whoever it belongs to.
     */
    public static boolean isContainedSelfServiceClaims() {
        return getSelfServiceFlowClaimsCount() != 0;
    }

    /**
     * Newest local rows first by row id, capped at 1000 rows.
     */
    public static List<Claims> getAllLocalClaims() {
        return new Select()
                .from(Claims.class)
                .where("is_local = 1")
                .orderBy("_id" + " " + "desc")
                .limit(1000)
                .execute();
    }

    /**
     * Matches the local _id. Callers holding a Long, such as the upload helpers below, unbox to
     * this long overload; an int argument would pick the ticketId overload instead.
     */
    public static Claims getClaimById(long id) {
        return new Select()
                .from(Claims.class)
                .where("_ID = ?", id)
                .executeSingle();
    }

    /**
     * Rows that already exist on the server are passed straight to the callback with a null
     * Response and no network call. localClaim must not be null.
     */
    public static void syncWithServerIfNeed(final Claims localClaim, final Callback<Claims> callback) {
        if (!localClaim.isLocal()) {
            callback.success(localClaim, null);
            return;
        }

        // The request id is generated and saved before the ticket is built, so toTicket copies it
        // into the posted request.
        if (TextUtils.isEmpty(localClaim.requestID)) {
            localClaim.requestID = FileUtils.getRequestUUID();
            localClaim.save();
        }

        final Ticket ticket = Claims.toTicket(localClaim);

        RestManager.getTicket().postNewTicket(localClaim.getRequestID(), ticket, new Callback<Ticket>() {
            @Override
            public void success(Ticket t, Response response) {
                // The callback receives the Claims returned by toLocalModel for this ticketId, not
                // localClaim itself.
                Claims localTicket = t.toLocalModel(localClaim.getTicketId());
                localClaim.save();
                callback.success(localTicket, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    public int getTicketId() {
        return ticketId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getStatus() {
        return status;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    /**
     * The label uses the server ticketId, not the claimNumber column; local rows have no server id
     * yet and show "unassigned".
     */
    public String getClaimNumberForAdapter() {
        if (!isLocal) {
            return "Claim #" + getTicketId();
        } else {
            return "unassigned";
        }
    }

    public String getPrivacyNumber() {
        return privacyNumber;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Maps the numeric status through Ticket.TicketStatus to a colour resolved against the given
     * context.
     */
    public int getStatusColor(Context context) {
        return Ticket.TicketStatus.getTicketStatusByStatus(getStatus()).getColor(context);
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    /**
     * Adds the PhotoFiles count for this ticketId. Example: 4 files here plus 3 snapshot files
     * gives 7.
     */
    public int getTotalFilesWithSnapshots() {
        return totalFiles + PhotoFiles.getTotalFiles(getTicketId());
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public int getUploadedFiles() {
        return uploadedFiles;
    }

    /**
     * Same sum for uploaded counts, also keyed on ticketId.
     */
    public int getUploadedFilesWithSnapshots() {
        return uploadedFiles + PhotoFiles.getUploadedFiles(getTicketId());
    }

    public void setUploadedFiles(int uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getPhone() {
        return phone;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getReferenceUID() {
        return referenceUID;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public LocalSession getSession() {
        return session;
    }

    public void setSession(LocalSession session) {
        this.session = session;
    }

    // Is claim created locally and still not stored to server
    public boolean isLocal() {
        return isLocal;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setPrivacyNumber(String privacyNumber) {
        this.privacyNumber = privacyNumber;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setReferenceUID(String referenceUID) {
        this.referenceUID = referenceUID;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Reads the static flag set by setSelectCurrentTicketId.
     */
    public static boolean isChange() {
        return isChanged;
    }

    public static void setIsChange(boolean isChanged) {
        Claims.isChanged = isChanged;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public long getRefreshedAt() { return refreshedAt; }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public int getAssignedToMe() {
        return assignedToMe;
    }

    public void setAssignedToMe(int assignedToMe) {
        this.assignedToMe = assignedToMe;
    }

    public long getInspectionCompletedAt() {
        return inspectionCompletedAt;
    }

    public void setInspectionCompletedAt(long inspectionCompletedAt) {
        this.inspectionCompletedAt = inspectionCompletedAt;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean assigned) {
        this.isAssigned = assigned;
    }

    public boolean isGalleryEnabled() {
        return isGalleryEnabled;
    }

    public void setGalleryEnabled(boolean galleryEnabled) {
        this.isGalleryEnabled = galleryEnabled;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getTrades() {
        return trades;
    }

    /**
     * Returns null when either coordinate is exactly 0, so a point with latitude 0 and longitude
     * 30 counts as no location.
     */
    public LatLng getLatLng() {
        return latitude != 0 && longitude != 0 ? new LatLng(latitude, longitude) : null;
    }

    public void setTrades(String trades) {
        this.trades = trades;
    }

    public long getRoofCompletedAt() { return roofCompletedAt; }

    public void setRoofCompletedAt(long roofCompletedAt) { this.roofCompletedAt = roofCompletedAt; }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isSelfServiceFlow() {
        return selfServiceFlow;
    }

    public void setSelfServiceFlow(boolean selfServiceFlow) {
        this.selfServiceFlow = selfServiceFlow;
    }

    public String getClaimDisplayName() {
        return claimDisplayName;
    }

    public void setClaimDisplayName(String claimDisplayName) {
        this.claimDisplayName = claimDisplayName;
    }

    /**
     * A null column returns null rather than an empty list.
     */
    public List<AssistanceModel> getAssistanceModelList() {
        Type type = new TypeToken<List<AssistanceModel>>() {
        }.getType();
        return gson.fromJson(assistanceJson, type);
    }

    public void setAssistanceModelList(List<AssistanceModel> assistanceModelList) {
        Type type = new TypeToken<List<AssistanceModel>>() {
        }.getType();
        this.assistanceJson = gson.toJson(assistanceModelList, type);
    }

    /**
     * Matches the server ticketId column and returns the first match.
     */
    public static Claims getClaimById(int ticketId) {
        return new Select().from(Claims.class).where("ticketId=?", ticketId).executeSingle();
    }

    /**
     * Local rows are rebuilt from their columns through toTicket; other rows are parsed from the
     * stored server JSON, so column edits on those rows are not reflected here. When no row
     * matches, the empty Claims is not local and has null json, so Gson returns null and so does
     * this method. A parse error instead leaves the empty Ticket created above.
     */
    public static Ticket fromLocal(int ticketId) {
        Ticket ticket = new Ticket();
        Claims ticketOriginal = new Select().from(Claims.class).where("ticketId=?", ticketId).executeSingle();
        if (ticketOriginal == null) ticketOriginal = new Claims();
        if (ticketOriginal.isLocal()) {
            ticket = toTicket(ticketOriginal);
        } else {
            try {
                Type type = new TypeToken<Ticket>() {
                }.getType();
                ticket = gson.fromJson(ticketOriginal.json, type);
            } catch (Exception e) {
                Log.e("!!!!", "fromLocal -> ticketId -> " + ticketId + ", error! " + e.getMessage());
            }
        }
        return ticket;
    }

    /**
     * Copies columns onto a new Ticket and wraps the customer fields in a new Customer. Any
     * timestamp stored as 0 becomes a null Date; other values are epoch milliseconds passed to new
     * Date.
     */
    public static Ticket toTicket(Claims entity) {
        Ticket returnValue = new Ticket();
        returnValue.setId(entity.ticketId);
        returnValue.setCustomerId(entity.customerId);
        returnValue.setStatus(entity.status);
        returnValue.setStatusText(entity.statusText);
        returnValue.setClaimNumber(entity.claimNumber);

        returnValue.setCustomer(new Customer());
        returnValue.getCustomer().setId(entity.customerId);
        returnValue.getCustomer().setLastName(entity.lastName);
        returnValue.getCustomer().setFirstName(entity.firstName);
        returnValue.getCustomer().setAddress(entity.address);
        returnValue.getCustomer().setCity(entity.city);
        returnValue.getCustomer().setState(entity.state);
        returnValue.getCustomer().setZip(entity.zip);
        returnValue.getCustomer().setPhone(entity.phone);
        returnValue.getCustomer().setAccountUid(entity.getAccountUid());

        returnValue.setExternalSystemRecordId(entity.getExternalSystemRecordId());
        returnValue.setSourceTag(entity.getSourceTag());
        returnValue.setUser(entity.getUser());

        returnValue.setUsersLocalIdsAccessJson(entity.getUsersLocalIdsAccessJson());

        if (entity.arrivalConfirmedAt != 0) {
            returnValue.setArrivalConfirmedAt(new Date(entity.arrivalConfirmedAt));
        } else {
            returnValue.setArrivalConfirmedAt(null);
        }

        if (entity.inspectionCompletedAt != 0) {
            returnValue.setInspectionCompletedAt(new Date(entity.inspectionCompletedAt));
        } else {
            returnValue.setInspectionCompletedAt(null);
        }

        if (entity.createdAt != 0) {
            returnValue.setCreatedAt(new Date(entity.createdAt));
        } else {
            returnValue.setCreatedAt(null);
        }

        if (entity.updatedAt != 0) {
            returnValue.setUpdatedAt(new Date(entity.updatedAt));
        } else {
            returnValue.setUpdatedAt(null);
        }

        if (entity.refreshedAt != 0) {
            returnValue.setRefreshedAt(new Date(entity.refreshedAt));
        } else {
            returnValue.setRefreshedAt(null);
        }

        returnValue.setLatitude(entity.latitude);
        returnValue.setLongitude(entity.longitude);
        returnValue.setReferenceUid(entity.referenceUID);
        returnValue.setOwnerId(entity.ownerId);
        returnValue.setAssigned(entity.isAssigned);

        returnValue.setDisplayName(entity.getClaimDisplayName());
        // getId() is the local row id; it is null for an entity that was never saved.
        returnValue.setLocalId(entity.getId());
        returnValue.isLocal = entity.isLocal;

        returnValue.localThumbnail = entity.getThumbnailPath();
        returnValue.setThumbnailUrl(entity.getThumbnailUrl());
        returnValue.setGalleryEnabled(entity.isGalleryEnabled());
        returnValue.setDoNotServeClosedTickets(entity.isDoNotServeClosedTickets());
        returnValue.setAssistanceModelList(entity.getAssistanceModelList());
        returnValue.setCustomFields(entity.getCustomFields());
        returnValue.setRestrictions(entity.getRestrictions());
        returnValue.setCustomEula(entity.getCustomEula());
        returnValue.setBackButtonLabel(entity.getBackButtonLabel());
        returnValue.setMaxAttachmentSizeInBytes(entity.getMaxAttachmentSizeInBytes());
        returnValue.setMeasurementsEnabled(entity.isMeasurementsEnabled());
        returnValue.setMeasurementsSystemUnit(entity.getMeasurementsSystemUnit());
        returnValue.setSlidersWorkflow(entity.getSlidersWorkflow());
        returnValue.setRequestId(entity.getRequestID());
        // Rebuilt from the stored point-of-contact JSON on every conversion.
        returnValue.setPointOfContact(UserProfile.fromJson(entity.getPointOfContactAsJson()));

        // Only the owner is taken from the stored server JSON; a parse error is printed and the
        // ticket is returned without an owner.
        if (entity.getJson() != null) {
            try {
                Type type = new TypeToken<Ticket>() {
                }.getType();
                final Ticket fromServerTicket = BaseModel.getGson().fromJson(entity.getJson(), type);
                if (fromServerTicket.getOwner() != null) {
                    returnValue.setOwner(fromServerTicket.getOwner());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnValue;
    }

    /**
     * Converts every search hit through toTicket, keeping the query's row order.
     */
    public static List<Ticket> searchClaim(String query) {
        List<Claims> list = searchClaimByQuery(query);
        List<Ticket> listTicket = new ArrayList<>();
        for (Claims claims : list) {
            listTicket.add(toTicket(claims));
        }
        return listTicket;
    }

    /**
     * Wraps the query in % on both sides and tests it with LIKE against eight columns. Characters
     * such as % or _ inside the query act as wildcards. Because _id is included, the query "12"
     * also matches row 112. A null query returns an empty list.
     */
    public static List<Claims> searchClaimByQuery(String query) {
        if (query == null) {
            return new ArrayList<>();
        }

        String pattern = "%" + query + "%";

        List<Claims> result = new Select().from(Claims.class).where("address Like ? or " +
                "referenceUID Like ? or " +
                "claim_display_name like ? or " +
                "claimNumber like ? or " +
                "city like ? or " +
                "_id like ? or " +
                "lastName Like ? or " +
                "firstName like ?",
                pattern, pattern, pattern, pattern, pattern, pattern, pattern, pattern).execute();

        // A null result from the query is turned into an empty list.
        return result == null ? new ArrayList<>() : result;
    }

    /**
     * Ids from regular and photo uploads go into a HashSet, so each claim appears once, but the
     * list order follows set iteration and not any column.
     */
    public static List<Claims> getAllClaimsWithUploadFiles() {
        List<Claims> claimsList = new ArrayList<>();
        Set<Long> claimsIdSet = new HashSet<>();

        List<UploadFiles> uploadingFiles = UploadFiles.getAllUploadingFiles();
        List<PhotoFiles> uploadingPhotoFiles = PhotoFiles.getUploadingFilesList();

        for (UploadFiles uFile : uploadingFiles) {
            if (uFile.getClaims() != null) {
                claimsIdSet.add(uFile.getClaims().getId());
            }
        }

        for (PhotoFiles pFile : uploadingPhotoFiles) {
            claimsIdSet.add(pFile.getClaims().getId());
        }

        for (Long id : claimsIdSet) {
            Claims claim = getClaimById(id);
            if (claim != null) {
                claimsList.add(claim);
            }
        }

        return claimsList;
    }

    /**
     * Same deduplication as the method above, limited to the given user's uploading files, with
     * null claims skipped in both loops.
     */
    public static List<Claims> getAllClaimsWithUploadFilesByUser(Users user) {
        List<Claims> claimsList = new ArrayList<>();
        Set<Long> claimsIdSet = new HashSet<>();

        List<UploadFiles> uploadingFiles = UploadFiles.getUploadingFilesByUser(user);
        List<PhotoFiles> uploadingPhotoFiles = PhotoFiles.getUploadingFilesByUser(user);

        for (UploadFiles uFile : uploadingFiles) {
            if (uFile.getClaims() != null) {
                claimsIdSet.add(uFile.getClaims().getId());
            }
        }

        for (PhotoFiles pFile : uploadingPhotoFiles) {
            if (pFile.getClaims() != null) {
                claimsIdSet.add(pFile.getClaims().getId());
            }
        }

        for (Long id : claimsIdSet) {
            Claims claim = getClaimById(id);
            if (claim != null) {
                claimsList.add(claim);
            }
        }

        return claimsList;
    }

    /**
     * Serializes the whole model with BaseModel's Gson, not the class-level instance.
     */
    public static String claimToJson(Claims claims) {
        Type typeClaims = new TypeToken<Claims>() {
        }.getType();

        return BaseModel.getGson().toJson(claims, typeClaims);
    }

    /**
     * Joins address, city, state and zip with ", ", skipping empty parts. Example: empty address,
     * "Austin", "TX" and empty zip give "Austin, TX". A single space is returned when all four
     * parts are empty.
     */
    public String getFullAddress() {
        StringBuilder fullAddress = new StringBuilder();

        if (!TextUtils.isEmpty(getAddress())) {
            fullAddress.append(getAddress());
        }
        if (!TextUtils.isEmpty(getCity())) {
            if (fullAddress.length() > 0) {
                fullAddress.append(", ");
            }
            fullAddress.append(getCity());
        }
        if (!TextUtils.isEmpty(getState())) {
            if (fullAddress.length() > 0) {
                fullAddress.append(", ");
            }
            fullAddress.append(getState());
        }
        if (!TextUtils.isEmpty(getZip())) {
            if (fullAddress.length() > 0) {
                fullAddress.append(", ");
            }
            fullAddress.append(getZip());
        }
        if (fullAddress.length() == 0) {
            fullAddress.append(" ");
        }

        return fullAddress.toString();
    }

    /**
     * Deletes only the first row with that ticketId; a missing row is ignored.
     */
    public static void deleteClaimByTicketId(int ticketId) {
        Claims claim = new Select().from(Claims.class).where("ticketId=?", ticketId).executeSingle();
        if (claim != null) {
            claim.delete();
        }
    }

    /**
     * Orders claims by refreshedAt ascending; equal timestamps compare as 0.
     */
    public static class ClaimsComparator implements Comparator<Claims> {
        @Override
        public int compare(Claims o1, Claims o2) {
            if (o1.getRefreshedAt() < o2.getRefreshedAt()) {
                return -1;
            } else if (o1.getRefreshedAt() > o2.getRefreshedAt()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Filters by object identity, not by id, so a row is kept only when getUser() returns the very
     * same Users instance that was passed in. A null user returns every hit unfiltered.
     */
    public static List<Claims> searchClaimByQuery(String query, Users currentUser) {
        List<Claims> claimsList = searchClaimByQuery(query);
        if (currentUser == null) {
            return claimsList;
        } else {
            List<Claims> list = new ArrayList<>();
            for (Claims claims : claimsList) {
                if (currentUser == claims.getUser()) {
                    list.add(claims);
                }
            }
            return list;
        }
    }
}
