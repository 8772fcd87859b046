/*
 * Builds upload progress snapshots for either an UploadFiles or a BackupFiles record and posts
 * them on the default EventBus. Each snapshot holds the total and uploaded file counts, the
 * current file's percent, and the database ids of the file and its claim. The counts come from the
 * file's Claims for uploads and from the app settings for backups. Callers that pass isWithDelay
 * share one static time window, so throttled posts from both kinds of record together go out at
 * most once every two seconds. notifyUi skips the window and always posts.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventUploadInfo {
    public static final String TAG = EventUploadInfo.class.getName();
    /**
     * Shared by both postEventUploadInfo overloads, this holds the earliest moment, in epoch
     * milliseconds, at which the next throttled post may go out. Zero lets the first throttled
     * call through.
     */
    private static long lastTime = 0;
    /**
     * Width of the throttle window in milliseconds: after a throttled post at time T, further
     * throttled calls before T plus 2000 build their event but do not post it.
     */
    private static final long DELAY_POST_EVENT = 2000;

    public final int totalFilesCountCurrentTicket;

    public final int currentUploadFileProgress;

    public final int totalUploadedFilesCountInCurrentTicket;

    public final Long currentDBUploadFileID;

    public final Long currentDBTicketID;

    /**
     * Used by notifyUi: the progress field is set to the uploaded count, and both database ids are
     * set to 0L rather than null.
     */
    public EventUploadInfo(int totalFilesCountCurrentTicket, int totalUploadedFilesCountInCurrentTicket) {

        this.totalFilesCountCurrentTicket = totalFilesCountCurrentTicket;
        this.currentUploadFileProgress = totalUploadedFilesCountInCurrentTicket;
        this.totalUploadedFilesCountInCurrentTicket = totalUploadedFilesCountInCurrentTicket;
        this.currentDBUploadFileID = 0l;
        this.currentDBTicketID = currentDBUploadFileID;
    }

    public static int getTotalUploadFile(Users user){
        int result = UploadFiles.getTotalUploadingFile(user);
        return result;
    }

    public static int getTotalUploadFile(){
        int result = UploadFiles.getTotalUploadingFile();
        return result;
    }

    public static int getTotalBackupFiles(){
        return BackupFiles.getTotalBackupFiles();
    }


    /**
     * Takes the file id from the UploadFiles record, and takes the ticket id from its claim only
     * when a claim is attached, otherwise null. It then logs the counts and ids at info level.
     */
    private EventUploadInfo(int totalFilesCountCurrentTicket,
                            int totalUploadedFilesCountInCurrentTicket,
                            int currentUploadFileProgress,
                            UploadFiles uploadFiles) {

        this.totalFilesCountCurrentTicket = totalFilesCountCurrentTicket;
        this.totalUploadedFilesCountInCurrentTicket = totalUploadedFilesCountInCurrentTicket;
        this.currentUploadFileProgress = currentUploadFileProgress;

        currentDBUploadFileID = uploadFiles.getId();
        if (uploadFiles.getClaims() != null) {
            currentDBTicketID = uploadFiles.getClaims().getId();
        } else {
            currentDBTicketID = null;
        }

        Log.i(TAG, "File total: " + totalFilesCountCurrentTicket + ", " +
                "File uploaded: " + totalUploadedFilesCountInCurrentTicket + ","
                + " Current file upload progress:" + currentUploadFileProgress);
        Log.i(TAG, "Current file ID: " + currentDBUploadFileID + ", " +
                "Current ticket ID: " + currentDBTicketID);
    }

    /**
     * Backup records have no claim, so the ticket id is always null here and nothing is logged.
     */
    private EventUploadInfo(int totalFilesCountCurrentTicket,
                            int totalUploadedFilesCountInCurrentTicket,
                            int currentUploadFileProgress,
                            BackupFiles uploadFiles) {

        this.totalFilesCountCurrentTicket = totalFilesCountCurrentTicket;
        this.totalUploadedFilesCountInCurrentTicket = totalUploadedFilesCountInCurrentTicket;
        this.currentUploadFileProgress = currentUploadFileProgress;

        currentDBUploadFileID = uploadFiles.getId();
        currentDBTicketID = null;
    }

    /**
     * The returned event is the same whether or not it was posted, so callers cannot tell from the
     * result whether throttling dropped it.
     */
    public static EventUploadInfo postEventUploadInfo(boolean isWithDelay, UploadFiles uploadFile,
                                                      long progress) {

        Claims curClaim = uploadFile.getClaims();
        int totalFilesCountCurrentTicket = 0;
        int totalUploadedFilesCountInCurrentTicket = 0;

        // Without a claim, both counts stay 0, so subscribers see 0 of 0 files.
        if (curClaim != null) {
            totalFilesCountCurrentTicket = curClaim.getTotalFiles();
            totalUploadedFilesCountInCurrentTicket = curClaim.getUploadedFiles();
        }

        int currentUploadFileProgress = 0;
        // The percent uses long arithmetic before the int cast, so 512 bytes of a 2048-byte file
        // gives 51200 / 2048 = 25; a zero size skips the division and leaves the percent at 0.
        if (uploadFile.getFileSize() != 0l) {
            currentUploadFileProgress = (int) (progress * 100 / uploadFile.getFileSize());
        }

        EventUploadInfo eventUploadInfo = new EventUploadInfo(totalFilesCountCurrentTicket,
                totalUploadedFilesCountInCurrentTicket, currentUploadFileProgress, uploadFile);
        // The check comes before the update: a call at 10000 ms with lastTime at 0 posts and moves
        // lastTime to 12000, a call at 11000 returns unposted, and a call at 12000 posts again.
        // Unthrottled calls neither check nor move lastTime.
        if (isWithDelay) {
            if (lastTime > System.currentTimeMillis()) {
                return eventUploadInfo;
            }
            lastTime = System.currentTimeMillis() + DELAY_POST_EVENT;
        }
        EventBus.getDefault().post(eventUploadInfo);
        return eventUploadInfo;
    }

    public static EventUploadInfo postEventUploadInfo(boolean isWithDelay, BackupFiles uploadFile,
                                                      long progress) {

        // Backup totals come from the shared app settings instead of a claim, so these counts
        // describe the whole backup run.
        int totalFilesCountCurrentTicket = CommonSingleton.getInstance().getAppSetting().getBackupTotalFilesCount();
        int totalUploadedFilesCountInCurrentTicket = CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFileCount();
        int currentUploadFileProgress = 0;
        if (uploadFile.getFileSize() != 0l) {
            currentUploadFileProgress = (int) (progress * 100 / uploadFile.getFileSize());
        }

        EventUploadInfo eventUploadInfo = new EventUploadInfo(totalFilesCountCurrentTicket,
                totalUploadedFilesCountInCurrentTicket, currentUploadFileProgress, uploadFile);
        if (isWithDelay) {
            if (lastTime > System.currentTimeMillis()) {
                return eventUploadInfo;
            }
            lastTime = System.currentTimeMillis() + DELAY_POST_EVENT;
        }
        EventBus.getDefault().post(eventUploadInfo);
        return eventUploadInfo;
    }

    /**
     * Posts at once without the throttle window, and builds the event with the public constructor,
     * so its progress field repeats the progress argument and both ids are 0.
     */
    public static void notifyUi(int total, int progress){
        EventUploadInfo eventUploadInfo = new EventUploadInfo(total, progress);
        EventBus.getDefault().post(eventUploadInfo);
    }


}
