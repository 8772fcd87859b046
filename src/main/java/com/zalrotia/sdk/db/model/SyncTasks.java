/*
 * Persists a queue of pending server operations as rows of the "sync_tasks" table and replays them
 * when a sync runs. The addTask overloads serialize a ticket, note list, arrival wrapper, email,
 * upload record or report into the json column, and most of them first look for an existing row
 * with the same key and type so that a repeated call overwrites it instead of adding a second row.
 * runSyncTicketSyncTasks is static and synchronized, so two runs never overlap, and it drains the
 * queue in a fixed order: reports, emails, upload checks, locally created claims, ticket updates,
 * job completions, notes and arrival confirmations. Most rows are deleted only after their request
 * succeeds, so a failed row waits for the next run. updateOfflineData moves stored ids from a
 * local claim id to the server id once that ticket has been created.
 */
package com.zalrotia.sdk.db.model;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.SendEmail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.BaseModel;
import restmodule.models.Email;
import restmodule.models.RestError;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.RestManager;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each row is one pending operation. type decides how json is decoded and which server call
 * replays it, and remoteId, the Claims reference or task_hash is the key used to find an earlier
 * row for the same target.
 */
@Table(name = "sync_tasks", id = "_id")
public class SyncTasks extends Model {

    private static final String TAG = SyncTasks.class.getSimpleName() + "Debug";

    /**
     * Receives the outcome of runAsycnTicketSyncTasks: complete when the run returns no error, and
     * also when there is no connection; failure when the run returns an error.
     */
    public interface OnSync {

        void complete();

        void failure(SyncOfflineDataError error);
    }

    /**
     * Stored in the type column and paired with the row key in most lookups and deletions; each
     * value is drained by its own step of runSyncTicketSyncTasks.
     */
    public enum Type {

        PUT_TICKET,
        CREATE_NOTE,
        JOB_COMPLETE,
        SEND_EMAIL,
        NOTIFY_UPLOAD_COMPLETE,
        OFFLINE_REPORT,
        CONFIRM_ARRIVAL
    }

    /**
     * One day, 86,400,000 ms. syncCompleteFiles sends an error email for a failing upload check
     * only when its timestamp is older than this, and then restamps the row, so each task mails at
     * most once per day.
     */
    private static final long NOTIFY_FILES_DELAY = TimeUnit.DAYS.toMillis(1L);

    /**
     * One minute, 60,000 ms. syncReports skips a report whose timestamp is newer than this; new
     * report rows are stamped with epoch 0, so their first run is never delayed.
     */
    private static final long REPORT_DELAY = TimeUnit.MINUTES.toMillis(1L);

    /**
     * Counts queued rows of every type plus local claims not yet posted; for example 3 rows and 2
     * local claims give 5.
     */
    public static int getAllTasksCount() {
        //TODO: maybe inc count(createTickets)
        return new Select().from(SyncTasks.class).count() + Claims.getAllLocalClaims().size();
    }

    /**
     * Key for rows that are matched or deleted by hash: email, upload-complete, offline report and
     * arrival-confirmation rows.
     */
    @Column(name = "task_hash")
    private String taskHash;

    public String getTaskHash() {
        return taskHash;
    }

    public void setTaskHash(final String taskHash) {
        this.taskHash = taskHash;
    }

    /**
     * Ticket or claim id the task applies to. For a claim created offline it holds the local id
     * until updateOfflineData swaps in the server id.
     */
    @Column(name = "remoteId")
    private int remoteId;

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(final int remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Queries read rows newest first by this value; for reports and upload checks it also records
     * the last attempt.
     */
    @Column(name = "timestamp")
    private Date timestamp;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Reference to a Claims row; left null by addTask(Type, Ticket) and addTask(ReportWrapper).
     */
    @Column(name = "Claims")
    private Claims claim;

    public Claims getClaim() {
        return claim;
    }

    public void setClaim(final Claims claim) {
        this.claim = claim;
    }

    @Column(name = "type")
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    /**
     * Serialized payload whose class follows from type: Ticket for rows built by makeSyncTask,
     * NoteListRequest, AcceptArrivalWrapper, UploadFiles or ReportWrapper for the other overloads.
     */
    @Column(name = "json")
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    /**
     * Null type or ticket is ignored. Unlike the three-argument overload, this never removes a
     * queued arrival confirmation.
     */
    public static void addTask(final Type type, final Ticket newTicket) {
        if (type == null || newTicket == null) {
            return;
        }

        makeSyncTask(type, newTicket, null);

    }

    /**
     * Upsert keyed on ticket id and type: an earlier row for the same ticket and type is reused
     * and its JSON, timestamp and claim are overwritten, so only the latest edit is queued. The
     * claim is assigned even when null, clearing a previous link. ticket must be non-null because
     * its id is read.
     */
    private static SyncTasks makeSyncTask(final Type type, final Ticket ticket, final Claims claim) {
        String json = BaseModel.getGson().toJson(ticket, Ticket.getReflectType());
        SyncTasks task = new Select()
            .from(SyncTasks.class)
            .where("remoteId=? and type=?", ticket.getId(), type)
            .executeSingle();

        if (task == null) {
            task = new SyncTasks();
        }

        task.type = type;
        task.json = json;
        task.timestamp = new Date();
        task.remoteId = ticket.getId();
        task.claim = claim;
        task.save();
        return task;
    }

    /**
     * ticket must be non-null here because makeSyncTask reads its id. Only a PUT_TICKET for a
     * claim that is not local can drop a pending arrival confirmation.
     */
    public static void addTask(final Type type, final Ticket ticket, final Claims claim) {
        final SyncTasks task = makeSyncTask(type, ticket, claim);

        if (Type.PUT_TICKET == type) {
            if (claim != null && !claim.isLocal()) {
                // we have an existing ticket and NOT EMPTY SyncTask after changes
                removeConfirmArrivalIfExistTheSame(task, claim);
            }
        }
    }

    /**
     * Acts only when the new task's claim has the same ticket id as claim; for example both with
     * ticket id 42 delete the CONFIRM_ARRIVAL row whose remoteId is 42. Rows for other tickets are
     * untouched.
     */
    private static void removeConfirmArrivalIfExistTheSame(final SyncTasks task, final Claims claim) {
        if (task != null && task.claim != null && claim != null) {
            // we have a sync task which has a claim
            if (task.getClaim().getTicketId() != claim.getTicketId()) {
                // this is another ticket, not the one that we have made changes to or just about updated
                return;
            }

            // lets check, if we have made "accept_arrival" for same ticket
            final SyncTasks existSyncConfirmArrival = new Select()
                .from(SyncTasks.class)
                .where("remoteId=? and type=?", claim.getTicketId(), Type.CONFIRM_ARRIVAL)
                .executeSingle();

            if (existSyncConfirmArrival != null) {
                // remove existed tasks for accept_arrival, because we have ticket update and
                //      when we accept arrival on backend, a claim can contain data about
                //      just accepted arrival!
                existSyncConfirmArrival.delete();
                return;
            }
        }
    }

    /**
     * Any type other than CONFIRM_ARRIVAL and a null wrapper are ignored. The row is keyed on the
     * claim id; the wrapper's hash is stored so syncAcceptArrivalTasks can delete exactly this row
     * after the request succeeds.
     */
    public static void addTask(final Type type, final AcceptArrivalWrapper acceptArrivalWrapper) {
        if (Type.CONFIRM_ARRIVAL != type) {
            // we have to create only accept_arrival tasks
            return;
        }

        if (acceptArrivalWrapper != null) {
            final java.lang.reflect.Type aawReflectType = new TypeToken<AcceptArrivalWrapper>() {}.getType();
            final String json = BaseModel.getGson().toJson(acceptArrivalWrapper, aawReflectType);

            SyncTasks task = new Select()
                .from(SyncTasks.class)
                .where("remoteId=? and type=?", acceptArrivalWrapper.getClaimId(), type)
                .executeSingle();

            if (task == null) {
                task = new SyncTasks();
            }

            task.type = type;
            task.json = json;
            task.timestamp = new Date();
            task.remoteId = acceptArrivalWrapper.getClaimId();
            task.taskHash = acceptArrivalWrapper.getHash();
            // The claim is looked up by id and may be null if no local claim has that id.
            task.claim = Claims.getClaimById(acceptArrivalWrapper.getClaimId());
            task.save();
        }
    }

    /**
     * Notes for one claim id accumulate in a single NoteListRequest row. Each new note goes to
     * index 0, so notes A then B are stored as [B, A]. The Claims column stays unset here;
     * syncNotes resolves the claim from remoteId.
     */
    public static void addTask(final Note note) {
        if (note == null) {
            return;
        }

        SyncTasks task = new Select()
            .from(SyncTasks.class)
            .where("remoteId=? and type=?", note.getClaimId(), Type.CREATE_NOTE)
            .executeSingle();

        if (task == null) {
            task = new SyncTasks();
        }

        task.type = Type.CREATE_NOTE;
        NoteListRequest noteListRequest;
        java.lang.reflect.Type type = new TypeToken<NoteListRequest>() {}.getType();
        noteListRequest = new NoteListRequest();
        // Decoding the existing JSON keeps notes already queued; a new row starts from an empty
        // request.
        if (task.json != null) {
            noteListRequest = BaseModel.getGson().fromJson(task.json, type);
        }
        noteListRequest.notes.add(0, note);
        task.json = BaseModel.getGson().toJson(noteListRequest, type);
        task.timestamp = new Date();
        task.remoteId = note.getClaimId();
        task.save();
    }

    /**
     * Same accumulation, but the row is found by the Claims reference and remoteId is not set, so
     * rows created by addTask(Note), which have no claim, are not merged with these.
     */
    public static void addTask(final Claims claim, final Note note) {
        if (note == null || claim == null) {
            return;
        }

        SyncTasks task = new Select()
            .from(SyncTasks.class)
            .where("Claims=? and type=?", claim, Type.CREATE_NOTE)
            .executeSingle();

        if (task == null) {
            task = new SyncTasks();
        }
        task.type = Type.CREATE_NOTE;
        task.claim = claim;
        task.timestamp = new Date();

        NoteListRequest noteListRequest;

        noteListRequest = new NoteListRequest();
        if (task.json != null) {
            noteListRequest = BaseModel.getGson().fromJson(task.json, NoteListRequest.getReflectType());
        }
        noteListRequest.notes.add(0, note);
        task.json = BaseModel.getGson().toJson(noteListRequest, NoteListRequest.getReflectType());
        task.save();
    }

    /**
     * Empty or null emails are ignored. An existing row with the same email hash is updated by the
     * Email object; otherwise Email builds a new row.
     */
    public static void addTask(final Email email) {
        if (email == null || email.isEmpty()) {
            return;
        }
        SyncTasks task = new Select()
            .from(SyncTasks.class)
            .where("task_hash=? and type=?", email.getHash(), Type.SEND_EMAIL)
            .executeSingle();
        if (task != null) {
            task = email.updateExistSyncTask(task);
        } else {
            task = email.getSyncTask();
        }
        ActiveAndroid.beginTransaction();
        try {
            task.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Runs the whole queue on the calling thread, not only emails, and returns only after
        // every step has finished its network calls.
        runSyncTicketSyncTasks();
    }

    /**
     * Only NOTIFY_UPLOAD_COMPLETE is handled; any other type does nothing.
     */
    public static void addTask(final Type task, final UploadFiles bean) {
        switch (task) {
            case NOTIFY_UPLOAD_COMPLETE: {
                // don't add timestamp for synced file
                // todo: add like this for all of other?
                bean.setSyncTimestamp(0L);
                final String json = BaseModel.getGson().toJson(bean, UploadFiles.getTypeToken());
                // The hash is the decimal text of String.hashCode of the JSON.
                final String hash = "" + json.hashCode();

                // lets check, if we have just added this task
                final SyncTasks exist = getTaskByHash(hash);
                // getTaskByHash matches on the hash alone, whatever the type.
                if (exist == null) {
                    // lets create new one
                    SyncTasks syncTask = new SyncTasks();
                    syncTask.setTaskHash(hash);
                    syncTask.setClaim(bean.getClaims());
                    syncTask.setRemoteId(bean.getClaimId());
                    syncTask.setType(task);
                    syncTask.setJson(json);
                    syncTask.setTimestamp(new Date());
                    syncTask.save();
                }
                break;
            }
        }
    }

    /**
     * Each call adds a new row with no duplicate check. Epoch 0 as timestamp makes the report
     * eligible on the first syncReports; a null JSON from ReportWrapper.toJson queues nothing.
     */
    public static void addTask(final ReportWrapper report) {
        final String json = ReportWrapper.toJson(report);
        if (json == null) {
            return;
        }

        SyncTasks syncTask = new SyncTasks();
        syncTask.setTimestamp(new Date(0L));
        syncTask.setJson(json);
        syncTask.setType(Type.OFFLINE_REPORT);
        syncTask.setTaskHash("" + json.hashCode());
        syncTask.save();
    }

    /**
     * An empty or null hash returns null without a query; otherwise the first row with that hash
     * of any type.
     */
    private static SyncTasks getTaskByHash(final String hash) {
        if (TextUtils.isEmpty(hash)) {
            return null;
        }

        return new Select()
            .from(SyncTasks.class)
            .where("task_hash = ?", hash)
            .executeSingle();
    }

    public static void removeEmailSyncTask(final String taskHash) {
        removeSyncTask(taskHash, Type.SEND_EMAIL);
    }

    /**
     * Deletes every row with this hash and type; an empty or null hash makes it a no-op.
     */
    public static void removeSyncTask(final String taskHash, final Type type) {
        if (TextUtils.isEmpty(taskHash)) {
            return;
        }

        new Delete()
            .from(SyncTasks.class)
            .where("task_hash=? and type=?", taskHash, type)
            .execute();
    }

    /**
     * Blocking network work on the calling thread. The only non-null result comes from a
     * RetrofitError while posting a local claim, which returns at once and skips ticket updates,
     * jobs, notes and arrivals until the next run; failures in other steps are logged or ignored
     * and the result is null.
     */
    public synchronized static SyncOfflineDataError runSyncTicketSyncTasks() {

        Log.d(TAG + "runSyncTicketSyncTasks()");
        syncReports();

        syncEmails();

        syncCompleteFiles();

        //noinspection MismatchedQueryAndUpdateOfCollection
        List<SyncTasks> syncTasks ;

        //Send offline tickets
        for (Claims claim : Claims.getAllLocalClaims()) {
            try {
                // A lost request id is regenerated and saved before posting, so a retry after a
                // later failure sends the same id.
                if (claim.getRequestID() == null) {
                    // add a requestId to claims that lost it
                    claim.setRequestID(FileUtils.getRequestUUID());
                    claim.save();
                }
                final Ticket ticket = Claims.toTicket(claim);
                final Ticket newTicket = RestManager.getTicket()
                    .postNewTicket(claim.getUser(), claim.getRequestID(), ticket);
                Audit.add(JSONAudit.create().objectType("ticket").objectId("" + newTicket.getId())
                    .eventType("create").eventStatus("success").level("tenant"));
                // Captured before the claim is replaced: files, queued tasks and notes still refer
                // to this local id.
                final int localId = claim.getTicketId();
                // [pushNoti] when a ticket just created from offline data, call
                //      #storeRecentlyUpdatedClaims for postponed actions, like creating files.
                //      file gonna wait until ticket id will refreshed
                //      in #updateOfflineData() below
                CommonSingleton.getInstance()
                    .storeRecentlyUpdatedClaims(localId, newTicket.getId());
                // The server ticket is saved as a claim built with the local id, then
                // updateOfflineData moves files and a queued task from localId to the server id.
                final Claims newClaim = newTicket.toLocalModel(localId);
                newClaim.save();
                updateOfflineData(localId, newTicket);
                EventSyncClaimComplete.post(localId, newTicket.getId().intValue());
                // refresh of Claim Detail Screen, if it currently opened
                // just catch that Claim that created just now
                EventRefreshClaimDetail.post();

            } catch (ENoAuthSession e) {
                // Auth and other-tenant failures are logged and the loop moves on; nothing is
                // saved for that claim, so it is tried again on the next run.
                Log.e(TAG, SyncOfflineDataError.SyncType.ERROR_TICKET_NO_USER_AUTH);
            } catch (EUserFromOtherTenant e) {
                Log.e(TAG, SyncOfflineDataError.SyncType.ERROR_TICKET_FROM_OTHER_TENANT);
            } catch (RetrofitError error) {
                return new SyncOfflineDataError(SyncOfflineDataError.SyncType.ERROR_TICKET, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Claims posted above come before this query, so their queued updates already carry server
        // ids.
        syncTasks = new Select()
            .from(SyncTasks.class)
            .where("type=?", Type.PUT_TICKET)
            .orderBy("timestamp desc").execute();

        if (syncTasks == null) {
            syncTasks = new ArrayList<>();
        }

        //Send offline ticket updates
        for (final SyncTasks syncTask : syncTasks) {
            final Ticket ticket = BaseModel.getGson()
                .fromJson(syncTask.json, Ticket.getReflectType());

            // A missing owner is filled from the current user's profile before sending.
            if (ticket.getOwner() == null && Users.getCurrentUserLogin() != null) {
                final UserProfile owner = Users.getCurrentUserLogin().getUserProfile();
                if (owner != null) {
                    ticket.setOwner(owner);
                    ticket.setOwnerId(owner.getId());
                }
            }

            // On success the server copy is saved, ids are moved and the row deleted; a
            // RetrofitError leaves the row for the next run.
            try {
                final Ticket ticket1 = RestManager.getTicket()
                    .updateTicket(ticket);
                final Claims claim = ticket1.toLocalModel(ticket1.getId());
                claim.save();
                updateOfflineData(ticket.getId(), ticket1);
                syncTask.delete();
            } catch (RetrofitError error) {
            }

        }

        //Send job complete status
        final List<SyncTasks> completeJobs = new Select().from(SyncTasks.class)
            .where("type=?", Type.JOB_COMPLETE)
            .orderBy("timestamp desc").execute();

        // Job rows use only remoteId as the job id; their JSON is not read.
        for (SyncTasks job : completeJobs) {

            try {
                final int jobId = job.getRemoteId();
                RestManager.getTicket()
                    .completeJobSync(jobId);
                job.delete();
            } catch (RetrofitError error) {
            }

        }

        // Notes and arrivals run after claim posting so claims created in this run already have
        // server ids.
        syncNotes();

        syncAcceptArrivalTasks();
        return null;
    }

    /**
     * A note row is sent only once its claim is found and is no longer local; until then, and on
     * any error, the row stays queued.
     */
    private static void syncNotes() {
        //Send created notes
        List<SyncTasks> syncTasks = new Select()
            .from(SyncTasks.class)
            .where("type=?", Type.CREATE_NOTE)
            .orderBy("timestamp desc").execute();

        if (syncTasks == null) {
            syncTasks = new ArrayList<>();
        }

        for (final SyncTasks syncTask : syncTasks) {

            final NoteListRequest note = (NoteListRequest) BaseModel.getGson()
                .fromJson(syncTask.json, NoteListRequest.getReflectType());

            try {
                Claims claim = null;
                // If the syncTask claim is still null, creating from claimId
                if (syncTask.getClaim() == null) {
                    claim = Claims.getClaimById(syncTask.getRemoteId());
                } else {
                    claim = syncTask.getClaim();
                }
                // [pushNoti] let's check the situation, when a recently claim just created,
                // but it's note will call earlier than ticketId will update
                if (claim == null) {
                    // Maps the old local id through the ids recorded by storeRecentlyUpdatedClaims
                    // when the claim was posted above.
                    final int tempRemoteId = syncTask.getRemoteId();
                    final int newRemoteId = CommonSingleton.getInstance()
                        .getNewRemoteIdFromRecentlyUpdatedClaim(tempRemoteId);
                    claim = Claims.getClaimById(newRemoteId);
                }
                if (claim != null && !claim.isLocal()) {
                    if (note != null) {
                        // Note ids and claim ids are cleared so the request carries only note
                        // content; the target comes from the ticket id argument.
                        for (Note noteItem : note.notes) {
                            noteItem.setId(null);
                            noteItem.setClaimId(null);
                        }
                    }
                    RestManager.getTicket()
                        .createBulkNote(claim.getTicketId(), note);
                    syncTask.delete();
                }
            } catch (RetrofitError error) {
                Log.e("Error when a Note was created");
                error.printStackTrace();
            } catch (Exception e) {
                Log.e("Error when a Note was created");
                e.printStackTrace();
            }

        }
    }

    /**
     * Only tasks whose inspector is the current user are sent; tasks with no inspector or another
     * inspector stay queued and are only logged.
     */
    private static void syncAcceptArrivalTasks() {
        //Send confirmed arrivals
        List<SyncTasks> syncTasks = new Select()
            .from(SyncTasks.class)
            .where("type=?", Type.CONFIRM_ARRIVAL)
            .orderBy("timestamp desc").execute();

        if (syncTasks != null && syncTasks.size() > 0) {
            for (final SyncTasks syncTask : syncTasks) {
                final java.lang.reflect.Type aawReflectType = new TypeToken<AcceptArrivalWrapper>() {}.getType();
                final AcceptArrivalWrapper acceptArrivalWrapper
                    = BaseModel.getGson().fromJson(syncTask.getJson(), aawReflectType);

                if (acceptArrivalWrapper.getInspector() != null) {
                    final Users inspector = acceptArrivalWrapper.getInspector();
                    final Users currentUser = Users.getCurrentUserLogin();
                    if (Users.isTheSameUser(inspector, currentUser)) {
                        // The arrival task is deleted only after the request succeeds, so a failed
                        // request leaves it queued for the next pass.
                        try {
                            RestManager
                                .getTicket()
                                .acceptArrival(
                                    acceptArrivalWrapper, acceptArrivalWrapper.getClaimId(), null
                                );
                            removeSyncTask(acceptArrivalWrapper.getHash(), Type.CONFIRM_ARRIVAL);
                        } catch (RetrofitError error) {
                            error.printStackTrace();
                        }
                    } else {
                        Log.d(TAG,  "different users, sync of arrival not be available. " +
                            inspector.getEmail() + " != " + (currentUser != null ? currentUser.getEmail() : null) +
                            ", task = " + syncTask.getJson());
                    }
                }
            }
        }
    }

    /**
     * Reads at most 2000 rows per run. Success removes the row by hash. On an HTTP error the row
     * stays, an email is sent at most once per day and status 426 also alerts the user; other
     * error kinds leave the row with no action, and any other exception ends the whole step.
     */
    private static void syncCompleteFiles() {
        try {
            final List<SyncTasks> completeFiles = new Select()
                .from(SyncTasks.class)
                .where("type=?", Type.NOTIFY_UPLOAD_COMPLETE)
                .limit(2000)
                .execute();

            if (completeFiles == null) {
                return;
            }

            for (final SyncTasks completeFile : completeFiles) {
                final String file = completeFile.getJson();
                if (TextUtils.isEmpty(file)) {
                    continue;
                }

                final UploadFiles uploadFile = BaseModel.getGson()
                    .fromJson(file, UploadFiles.getTypeToken());

                try {
                    RestManager.getPublic().checkIfUploadCompleted(
                        uploadFile.getTypeAsString(), uploadFile.getFileUUID(), uploadFile.getChecksum()
                    );
                    removeSyncTask(completeFile.getTaskHash(), Type.NOTIFY_UPLOAD_COMPLETE);
                } catch (RetrofitError e) {
                    switch (e.getKind()) {
                        case HTTP: {
                            final Date before = completeFile.getTimestamp();
                            final Date after = new Date();
                            final long beforeMillis = before.getTime();
                            final long afterMillis = after.getTime();

                            // Example: a row stamped at T that fails at T+23h sends nothing; a
                            // failure at T+25h mails and restamps to now, so the next mail comes a
                            // day after that.
                            if (NOTIFY_FILES_DELAY + beforeMillis < afterMillis) {
                                // more than a day passed, lets report the error
                                completeFile.setTimestamp(after);
                                completeFile.save();
                                Email.sendError(
                                    "CRITICAL",
                                    "Can,t check upload completed.",
                                    uploadFile,
                                    e
                                );
                            }

                            // Only status 426 is shown to the user; other HTTP statuses are only
                            // mailed.
                            if (426 == e.getResponse().getStatus()) {
                                // show the error to the user
                                EventAlert.error(RestError.byRetrofit(e));
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SendEmail receives the full list, newest first, and is skipped when nothing is queued.
     */
    private static void syncEmails() {
        final List<SyncTasks> emailsQueue = getSyncByType(Type.SEND_EMAIL);
        if (!emailsQueue.isEmpty()) {
            SendEmail.syncEmailsList(emailsQueue);
        }
    }

    /**
     * For each report old enough: swaps local photo hashes for server UUIDs, restamps the row,
     * then posts it only if every linked file has status -6. Deletion happens in the async success
     * callback, so a failed post stays queued.
     */
    private static void syncReports() {
        Log.d(TAG, "syncReports!");

        long curTs = System.currentTimeMillis();
        for (final SyncTasks syncTask : getSyncByType(Type.OFFLINE_REPORT)) {
            final long reportTs = syncTask.getTimestamp().getTime();
            // Example: a report attempted at 10:00:00 and checked again at 10:00:30 is skipped,
            // since 10:00:00 plus 60 s is after 10:00:30.
            if (reportTs + REPORT_DELAY > curTs) {
                Log.d(TAG, "report delay. not send");
                continue;
            }

            if (TextUtils.isEmpty(syncTask.getJson())) {
                continue;
            }

            final ReportWrapper report = ReportWrapper.fromJson(syncTask.getJson());
            if (report == null) {
                continue;
            }

            Log.d(TAG, "post report " + syncTask.getTaskHash());

            boolean hasUnsynced = false;

            for (final ReportWrapper.ReportPhotos photoUrls : report.reportPhotos) {
                final String uuidHash = photoUrls.getUuidHash();

                Log.d(TAG, "check photo for hash " + uuidHash);

                // search from UploadFiles by this uuid
                UploadFiles bean = UploadFiles.getPhotoFileByHash(uuidHash);
                if (bean == null) {
                    bean = UploadFiles.getAttachmentFileByHash(uuidHash);
                }

                // TODO:why does we check status here?
                if (bean != null && -6 != bean.getStatus()) {
                    Log.e(TAG, "non synchronized file! status "
                        + bean.getStatus() + ", path " + bean.getFilePath());
                    hasUnsynced = true;
                }

                // okay, we find it! lets put to report true uuid
                if (bean != null) {
                    final String mayBeFileUUIDPhoto = bean.getPhotoUUID();
                    final String maybeFileUUIDA = bean.getAttachmentUUID();
                    // The photo UUID is preferred and the attachment UUID is the fallback; a
                    // changed hash is saved at once so the next pass sees the server UUID.
                    String realUUID = TextUtils.isEmpty(mayBeFileUUIDPhoto) ? maybeFileUUIDA : mayBeFileUUIDPhoto;
                    final String reportUuidHash = photoUrls.getUuidHash();
                    if (!TextUtils.isEmpty(realUUID) && !realUUID.equals(reportUuidHash)) {
                        Log.d(TAG, "Change local hash! from " + reportUuidHash + " to " + realUUID);
                        photoUrls.setUuidHash(realUUID);
                        syncTask.setJson(ReportWrapper.toJson(report));
                        syncTask.save();
                    }
                }
            }
            // touch this sync-task for store attempt
            syncTask.setTimestamp(new Date());
            syncTask.save();

            if (hasUnsynced) {
                continue;
            }

            // The callback runs after this loop moves on. On success the row is deleted and a
            // SUCCESS email is queued through CommonSingleton.submit, whose addTask(Email) starts
            // another full sync; on failure only an error email is sent and the row stays.
            RestManager.getTicket().postReport(new Callback<ReportModel.ReportResult>() {
                @Override
                public void success(final ReportModel.ReportResult reportResult, final Response response) {
                    Log.d(TAG, "post successful! " + syncTask.getTaskHash());
                    syncTask.delete();

                    //send mail about report sync
                    final String title = Email.getMailTitle("Offline Report with MIXED Content was sent SUCCESSFUL. " + DateUtilities.getCurrentDateTimeAsString());
                    final String text = Email.getDefaultBody();
                    CommonSingleton.submit(() -> addTask(new Email("SUCCESS", title, text)));
                }

                @Override
                public void failure(final RetrofitError error) {
                    Log.e(TAG, "post failure! " + error.getMessage());
                    Email.sendError("FAILURE", "Offline Report Synchronize Error", null, error);
                }
            }, report);
        }
    }

    /**
     * Never returns null: a null type or null query result gives an empty list. Rows come newest
     * first.
     */
    private static List<SyncTasks> getSyncByType(final Type type) {
        if (type == null) {
            return new ArrayList<>();
        }

        List<SyncTasks> result = new Select()
            .from(SyncTasks.class)
            .where("type=?", type)
            .orderBy("timestamp desc")
            .execute();

        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * A null callback becomes a no-op. With a connection the sync runs on CommonSingleton's
     * executor and the callback is called from there; without one, complete is called at once
     * although nothing was sent.
     */
    public static void runAsycnTicketSyncTasks(final OnSync onSync) {
        OnSync onSyncL = onSync != null ? onSync : new OnSync() {
            @Override
            public void complete() {
            }

            @Override
            public void failure(SyncOfflineDataError error) {
            }
        };

        if (CommonUtils.isHasInternetConnection()) {
            CommonSingleton.submit(() -> {
                final SyncOfflineDataError error = runSyncTicketSyncTasks();
                if (error != null) {
                    onSyncL.failure(error);
                } else {
                    onSyncL.complete();
                }
            });
        } else {
            onSyncL.complete();
        }
    }

    /**
     * A null or zero ticket id is rejected. Upload files move from id to the server id, each saved
     * in its own transaction; then only the first sync task with remoteId equal to id, of any
     * type, is remapped. Example: local id 7, server id 812 gives remoteId 812, and a Ticket JSON
     * with id 7 gets id 812 plus the server customer.
     */
    public static void updateOfflineData(final int id, final Ticket ticket) {

        if (ticket == null || ticket.getId() == null || ticket.getId() == 0) {
            Log.e(TAG, "updateOfflineData error while ticket update");
            return;
        }

        Log.i(TAG, "updateOfflineData(). From localId " + id + " to -> newTicket.getId() = " + ticket.getId());

        // Update associated upload files with newly acquired id
        List<UploadFiles> files = UploadFiles.getClaimById(id);
        for (final UploadFiles file : files) {
            ActiveAndroid.beginTransaction();
            try {
                file.setClaimId(ticket.getId());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        // Update associated sync tasks with newly acquired id
        final SyncTasks task = new Select().from(SyncTasks.class).where("remoteId=?", id).executeSingle();

        if (task == null) {
            return;
        }

        ActiveAndroid.beginTransaction();
        try {
            task.setRemoteId(ticket.getId());

            final java.lang.reflect.Type transType = new TypeToken<Ticket>() {}.getType();
            final Ticket offlineTicket = BaseModel.getGson().fromJson(task.getJson(), transType);
            // The JSON is rewritten only when its ticket id equals the old id; otherwise only
            // remoteId changes.
            if (id == offlineTicket.getId()) {
                offlineTicket.setId(ticket.getId());
                offlineTicket.setCustomerId(ticket.getCustomerId());
                offlineTicket.setCustomer(ticket.getCustomer());
                task.json = BaseModel.getGson().toJson(offlineTicket, transType);
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error while updateOfflineData localTicketId " + id + ", " + e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Saved after the transaction ends, so the new remoteId is kept even when decoding the
        // JSON threw.
        task.save();
        return;
    }

    /**
     * True as soon as any local claim has a user that Users.isDifferentUsers reports as different
     * from the current login; false when there are no local claims.
     */
    public static boolean isHasOfflineTicketsFromOtherTenants() {
        List<Claims> allLocalClaims = Claims.getAllLocalClaims();
        Users usr = Users.getCurrentUserLogin();
        for (Claims c : allLocalClaims) {
            if (Users.isDifferentUsers(usr, c.getUser())) {
                return true;
            }
        }
        return false;
    }
}
