/*
 * Runs a long-lived Android service that keeps queued files moving to the server. A background
 * HandlerThread loop ticks every 30 seconds and posts EventBus events; subscriber methods on this
 * same object then delete finished records, prepare files by creating server-side demonstration,
 * video, photo or attachment objects that carry AWS upload credentials, upload the bytes to AWS
 * and confirm each upload with the server. Snapshot PhotoFiles follow their own
 * prepare-then-upload pair of handlers. Backup files are uploaded in a separate loop that ends by
 * writing and uploading a JSON report. Static AtomicBoolean flags let only one run of each handler
 * proceed at a time, and a broadcast stops the service once nothing is left to send.
 */
package com.zalrotia.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.activeandroid.ActiveAndroid;
import com.amazonaws.AmazonServiceException;
import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.backup.JSONBackup;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgBackupCancelException;
import com.zalrotia.sdk.exceptions.LvgBackupFailException;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.LvgFirebaseDatabaseManager;
import com.zalrotia.sdk.services.Events.EventDeleteDownloadedFiles;
import com.zalrotia.sdk.services.Events.EventDeleteOfflineFiles;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;
import com.zalrotia.sdk.services.Events.EventSortFiles;
import com.zalrotia.sdk.services.Events.EventSyncWarningStatusReport;
import com.zalrotia.sdk.services.Events.EventUploadBackupCancel;
import com.zalrotia.sdk.services.Events.EventUploadBackupComplete;
import com.zalrotia.sdk.services.Events.EventUploadBackupFailed;
import com.zalrotia.sdk.services.Events.EventUploadBackupFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadOfflineFiles;
import com.zalrotia.sdk.services.Events.EventUploadOnlineSnapshotFile;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.ValidateFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Attachment;
import restmodule.models.Demonstration;
import restmodule.models.Email;
import restmodule.models.Photo;
import restmodule.models.RestError;
import restmodule.models.Session;
import restmodule.models.Video;
import restmodule.models.sync.Sync;
import restmodule.models.sync.SyncListRequest;
import restmodule.net.RestManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Extends BaseUploadService, which supplies the AWS helpers, notifications, foreground start and
 * the isBackupCanceled and isUpdateQueryNeeded flags used below.
 */
public class UploadOfflineFileService extends BaseUploadService {

    /**
     * StoreBox-backed preferences that keep two scheduling timestamps across process restarts;
     * SaveMode.APPLY means writes go through SharedPreferences.apply rather than a blocking
     * commit.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("UPLOAD_SERVICE_SETTING_PREFERENCES")
    private interface IServiceSetting {

        /**
         * Epoch milliseconds at which the next daily upload report is due;
         * onEventPrepareOfflineFiles reads 0 as "never scheduled" and then skips the email.
         */
        @KeyByString("REF_SEND_REPORT_TIME")
        long getSendReportTime();

        /**
         * Written only by onEventPrepareOfflineFiles, with the next 11 o'clock UTC after the
         * report check.
         */
        @KeyByString("REF_SEND_REPORT_TIME")
        void setSendReportTime(long time);
        /**
         * Epoch milliseconds of the last sync-warning pass that either sent its list or found
         * nothing to send; the next pass waits one device sync period from here.
         */
        @KeyByString("REF_SEND_SYNC_WARNING_STATUS_TIME")
        long getSendSyncWarningStatusTime();

        /**
         * Left unchanged when the request fails, so the next loop tick tries again instead of
         * waiting a full period.
         */
        @KeyByString("REF_SEND_SYNC_WARNING_STATUS_TIME")
        void setSendSyncWarningStatusTime(long time);

    }

    /**
     * Static and assigned in onCreate; the report handlers dereference it, so they depend on
     * onCreate having run first.
     */
    private static IServiceSetting serviceSetting;

    /**
     * Public name constant for the service.
     */
    public static final String SERVICE_NAME = "UploadOfflineFile";
    /**
     * Log tag used throughout this service.
     */
    public static final String TAG = "UploadService";

    /**
     * Handler on the background looper; its single message runs the endless polling loop until
     * stop() is called.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Kept so onDestroy can unregister it; Android throws if a receiver is unregistered twice or
     * never registered.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Receives the local stop broadcast sent by stopUploadService.
     */
    private BroadcastReceiver stopReceiver;
    /**
     * Each busy flag guards one handler: entry does compareAndSet(false, true) and returns when
     * another run already holds it, and a finally block clears it; being static, the guard also
     * spans a recreated service instance.
     */
    private static final AtomicBoolean isUploadFileBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isSendReportBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isCheckSumFileBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isSyncWarningStatusReportBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isUploadBackupBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isOnlinePrepareBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isOnlineUploadBusy = new AtomicBoolean(false);
    private static final AtomicBoolean isSyncTaskBusy = new AtomicBoolean(false);
    /**
     * Built from Package.toString plus the simple class name, so the action string is unique to
     * this class; only this service registers for it.
     */
    private static final String LVG_STOP_UPLOAD_ACTION =
            UploadOfflineFileService.class.getPackage() + UploadOfflineFileService.class.getSimpleName() + " -> stop service";
    /**
     * Tick counter of the polling loop; drives which events are posted on each 30 second tick.
     */
    private int counter = 0;

    /**
     * One hour between non-forced Firebase info updates.
     */
    public static final long FIREBASE_REPORT_TIMEOUT = TimeUnit.MINUTES.toMillis(60);
    /**
     * Starts at 0, so the first non-forced updateFirebaseReport call in a process always runs.
     */
    private long lastFirebaseReportTime;

    /**
     * Throttles Firebase updates: a forced call runs at once, otherwise only when more than an
     * hour has passed; the timestamp is taken before the task starts, so a failed update still
     * counts as the latest one.
     */
    private void updateFirebaseReport(boolean force) {
        long now = System.currentTimeMillis();
        if (force || (lastFirebaseReportTime + FIREBASE_REPORT_TIMEOUT) < now) {
            lastFirebaseReportTime = now;
            try {
                // The update runs inside an LvgAsyncTask; any exception thrown while creating or
                // starting it is printed and not passed on.
                new LvgAsyncTask<>(() -> {
                    LvgFirebaseDatabaseManager.updateFirebaseInfo();
                    return null;
                }).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets up the service in a fixed order: foreground state, event subscription, receivers, error
     * reset, preferences and finally the loop thread that starts posting events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Refreshes upload statistics before any handler runs.
        UploadStatistic.getInstance().update();
        // On Android O and later a started service must enter the foreground promptly, so this
        // happens before other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startNotifyForegroundService();
        }
        // onStartCommand also registers, and EventBus throws when the same subscriber is
        // registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Every connectivity change asks the job service to run at once, so uploads resume as soon
        // as a network returns.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LvgUploadJobService.startImmediately("offline service connectivityReceiver");
            }
        };

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Stop requests are ignored while any upload file is still pending; otherwise the job is
        // rescheduled, notifications are cleared and a forced Firebase update is sent.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UploadFiles.getTotalUploadingFile() > 0) {
                    return;
                }
                LvgUploadJobService.planeJob();
                Notification.cancelAll();
                updateFirebaseReport(true);
                // On O and later only the foreground state and its notification are dropped and
                // the service keeps running; older versions stop the service outright.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                } else {
                    stopSelf();
                }
            }
        };

        registerReceiver(stopReceiver, new IntentFilter(LVG_STOP_UPLOAD_ACTION));
        // Runs before the loop starts so files left in high error states get another chance in
        // this run.
        resetNetworkErrorState();
        // Must be assigned before makeLoopThread, because the first loop tick posts a sync warning
        // event whose handler reads serviceSetting.
        serviceSetting = StoreBox.create(getApplicationContext(), IServiceSetting.class);
        makeLoopThread();
    }

    /**
     * Resets any uploading file whose status is above 100 to -2 and logs its details; for example,
     * a file left at 170 by an earlier AWS failure, or 150 after a missing thumbnail, returns to
     * -2 here.
     */
    private void resetNetworkErrorState() {
        List<UploadFiles> allFiles = UploadFiles.getAllUploadingFiles();
        for (UploadFiles file : allFiles) {
            if (file.getStatus() > 100) {
                file.saveNewStatus(-2);
                Log.d(TAG, "File path:" + file.getFilePath());
                Log.d(TAG, "File type:" + file.getTypeAsString());
                Log.d(TAG, "File status:" + file.getStatus());
                Log.d(TAG, "File demonstration:" + file.getDemonstrationUUID());
            }
        }
    }

    /**
     * Starts a background-priority HandlerThread and sends one message; handleMessage loops until
     * stopped and never returns, so that single message keeps the looper busy for the life of the
     * service.
     */
    private void makeLoopThread() {
        HandlerThread thread = new HandlerThread("UploadOfflineFile", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
        // arg1 is not read by handleMessage; sending the message is what starts the loop.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = 0;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Called on each start request; it re-enters the foreground, forces a Firebase update and
     * posts the cleanup, backup, prepare and upload events so work starts without waiting for the
     * next loop tick.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startNotifyForegroundService();
        }
        updateFirebaseReport(true);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Guards against a missing handler so a second loop thread is not started when onCreate
        // already made one.
        if (mServiceHandler == null) {
            makeLoopThread();
        }
        EventDeleteOfflineFiles.postStartProcessFile();
        EventUploadBackupFiles.post();
        EventPrepareOfflineFiles.postStartProcessFile();
        EventUploadOfflineFiles.postStartProcessFile();
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Owns the polling loop that drives all periodic work; it runs on the HandlerThread, not on
     * the main thread.
     */
    final class ServiceHandler extends Handler {
        /**
         * Cleared by stop(); the loop checks it only between ticks.
         */
        boolean isRunning = true;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * The loop exits after its current sleep ends, so stopping can take up to 30 seconds.
         */
        public void stop() {
            isRunning = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Trace of counter: tick 0 posts the sync warning; tick 1 posts nothing; tick 2 posts
            // the warning, runs the full cycle and resets counter to 0, which the increment makes
            // 1; so both the warning and the full cycle then repeat every second tick, about once
            // a minute.
            while (isRunning) {
                try {
                    // Locks the handler object itself, not the service, so it does not exclude the
                    // service's synchronized handlers.
                    synchronized (this) {
                        Log.d("test_service", new Object[]{"Start Work === " + counter});
                        if (counter % 2 == 0) {
                            EventSyncWarningStatusReport.postStartProcessReport();
                        }
                        if (counter >= 2) {
                            counter = 0;
                            Log.d("test_service", "Start Working  === " + counter);
                            // Non-forced, so Firebase is updated at most once an hour by the loop.
                            updateFirebaseReport(false);
                            EventDeleteOfflineFiles.postStartProcessFile();
                            EventDeleteDownloadedFiles.postStartProcessFile();
                            OfflineUploadStatistic.updateStatistic(getApplicationContext());
                            EventUploadBackupFiles.post();

                            // Passing null as the event argument still triggers the snapshot
                            // prepare handler.
                            EventPrepareOnlineSnapshotFile.postStartProcessFile(null);
                            EventUploadOnlineSnapshotFile.postStartProcessFile();
                            // Offline prepare and upload are held back while a backup runs; the
                            // backup handler owns the network then.
                            if (!CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
                                boolean hasUploads = UploadFiles.getTotalUploadingFile() > 0;
                                // Re-enters the foreground only when there is something to upload
                                // and the platform needs it.
                                if (hasUploads && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                                    startNotifyForegroundService();
                                }
                                EventPrepareOfflineFiles.postStartProcessFile();
                                EventUploadOfflineFiles.postStartProcessFile();
                            }
                        }
                        // The sleep happens inside the lock; an InterruptedException falls into
                        // the catch below and the loop goes on.
                        Thread.sleep(30000);
                        counter++;
                    }
                } catch (Exception e) {
                    ErrorHandler.getInstance().setError(e, "Critical error");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends the loop, unsubscribes from events and removes both receivers before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        mServiceHandler.stop();
        EventBus.getDefault().unregister(this);
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        Log.d("test_service", "OnDestroy");
        super.onDestroy();
    }

    /**
     * BACKGROUND mode runs this off the main thread; it creates server photo objects for every
     * snapshot PhotoFiles record, then asks the upload handler to send them.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void EventPrepareOnlineSnapshotFile(EventPrepareOnlineSnapshotFile event) {
        // A second concurrent run returns at once; the running one covers all records.
        if (!isOnlinePrepareBusy.compareAndSet(false, true)) return;
        try {
            synchronized (this) {
                // No snapshot work while a backup is running or a stream is active.
                if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) return;
                if (CommonSingleton.getInstance().isStreaming()) return;
                List<PhotoFiles> allItems = PhotoFiles.selectAll();
                if (!allItems.isEmpty()) {
                    for (PhotoFiles photoFile : allItems) {

                        // Rechecked per photo so a backup that starts mid-loop stops further
                        // preparation.
                        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) break;
                        prepareFileToUpload(photoFile);
                    }
                }
                // The upload step is chained only when no stream is active, since streaming would
                // hold uploads back anyway.
                if (!CommonSingleton.getInstance().isStreaming()) {
                    EventUploadOnlineSnapshotFile.postStartProcessFile();
                }
            }
        } finally {
            isOnlinePrepareBusy.set(false);
        }

    }

    /**
     * Uploads prepared snapshot photos to AWS, confirms each with the server, turns it into an
     * UploadFiles record and removes the PhotoFiles record; it may stop the service when all work
     * is done.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void EventUploadOnlineSnapshotFile(EventUploadOnlineSnapshotFile event) {
        if (!isOnlineUploadBusy.compareAndSet(false, true)) return;
        try {
            synchronized (this) {
                if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) return;
                // Set before the early returns so the finally block always has a matching reset.
                CommonSingleton.getInstance().setOnlineDataUploading(true);
                // While the stream screen is open the upload yields to streaming and waits for a
                // later trigger.
                if (CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isStreamActivityOpen()) return;
                UploadStatistic.getInstance().update();
                List<PhotoFiles> allItems = PhotoFiles.selectAll();
                if (allItems.isEmpty()) return;
                // Count taken before the pass so the end of the method can tell whether this pass
                // finished the last pending photo.
                int countUploading = PhotoFiles.getCountUploadingFiles();
                for (PhotoFiles photoFile : allItems) {
                    if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
                        break;
                    }
                    // A record whose file is gone or empty can never upload, so both the record
                    // and the file are removed and an error is logged.
                    File file = new File(photoFile.getPath());
                    if (!file.exists()) {
                        photoFile.deleteRecAndFile();
                        ErrorHandler.getInstance().setError(new Exception("File not exist"), "");
                        continue;
                    }
                    if (file.length() == 0) {
                        photoFile.deleteRecAndFile();
                        ErrorHandler.getInstance().setError(new Exception("File size is 0 byte"), "");
                        continue;
                    }
                    // Safe to call again on every pass: prepareFileToUpload returns at once when
                    // the server object already exists.
                    prepareFileToUpload(photoFile);
                    // Preparation can take time, so the stream state is checked again before any
                    // upload.
                    if (CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isStreamActivityOpen()) {
                        return;
                    }
                    // Only photos that already have a server object and AWS credentials can be
                    // uploaded.
                    if (photoFile.isCreate()) {
                        // The AWS flag is saved right after the upload, so a later failure in the
                        // server check does not cause a second upload.
                        if (!photoFile.isAwsUploaded()) {
                            try {
                                awsUploadPhoto(photoFile);
                                photoFile.setAwsIsUploaded(true);
                                photoFile.save();
                                UploadStatistic.getInstance().update();
                            } catch (AwsUploadException ex) {
                            } catch (AwsClientNotReadyException ex) {
                                ex.printStackTrace();
                                Email.sendError("CRITICAL", "Online upload photo service," +
                                        " AWS service critical error,", null, ex);
                            }
                        }
                        // Server confirmation runs even when the AWS upload happened on an earlier
                        // pass.
                        if (photoFile.isAwsUploaded()) {
                            try {
                                RestManager.getPublic().checkIfUploadCompleted(photoFile);
                                // The photo becomes an UploadFiles record saved with status -6,
                                // and its claim gains one total and one uploaded file, so the
                                // claim counters stay in step.
                                UploadFiles file1 = photoFile.convertPhotoToUploadFile();
                                file1.setStatus(-6);
                                file1.save();

                                // update claim data
                                Claims claim = file1.getClaims();
                                claim.setTotalFiles(claim.getTotalFiles() + 1);
                                claim.setUploadedFiles(claim.getUploadedFiles() + 1);
                                claim.save();

                                // The PhotoFiles record goes last, after the replacement record
                                // and claim are saved, so a failure earlier leaves it for retry.
                                photoFile.delete();

                                EventUpdateUI.postUpdateSnapshotUploadCount();
                                // In non-BASE variants the claim's refresh time is stamped with
                                // the current time.
                                if (CommonSingleton.getInstance().getAppType() != LibraryVariants.BASE) {
                                    Claims localClaim = Claims.getClaimById(photoFile.getTicketId());
                                    localClaim.setRefreshedAtSync(System.currentTimeMillis());
                                    localClaim.save();
                                }
                            } catch (RetrofitError error) {
                                if (error.getKind() == RetrofitError.Kind.HTTP) {
                                    Email.sendError("CRITICAL", "Online upload photo, Zalrotia Server Error critical error,", null, error);
                                }
                            }
                        }
                    }
                }
                // Example: 3 photos pending at start and 0 now means this pass finished them, so
                // completion is posted and, with no offline files left either, the stop broadcast
                // is sent.
                if (countUploading > 0 && PhotoFiles.getCountUploadingFiles() == 0) {
                    EventUploadComplete.postEventUploadComplete();
                    if (getFileCounter() == 0) {
                        stopUploadService();
                    }
                }
            }
        } finally {
            // Clears the flags, then reschedules the job if photos are still pending, so remaining
            // work is not lost after an early return.
            CommonSingleton.getInstance().setOnlineDataUploading(false);
            isOnlineUploadBusy.set(false);
            if (PhotoFiles.getCountUploadingFiles() > 0) {
                LvgUploadJobService.startImmediately("UploadOnlineSnapshotService -> itself");
            }
        }

    }

    /**
     * Synchronized on the service; does two server steps in order, creating a demonstration when
     * needed, then the photo object whose AWS key, policy and signature the upload needs.
     */
    private synchronized void prepareFileToUpload(PhotoFiles file) {
        try {
            // Once the photo object exists there is nothing left to prepare.
            if (file.isCreate()) {
                return;
            }
            // Request IDs are generated once and saved before any network call, so a retry after
            // failure reuses the same ID.
            if (null == file.getDemoRequestID()) {
                file.setDemoRequestID(FileUtils.getRequestUUID());
                file.save();
            }
            // create demonstration
            if (file.getDemonstrationUUID() == null && !CommonSingleton.getInstance().isValidDemonstration()) {
                // Passes the creation time of the previous demonstration, or null when there is
                // none.
                String originalCreateTime = CommonSingleton.getInstance().getDemonstration() != null
                        ? CommonSingleton.getInstance().getDemonstration().getCreatedAt() : null;
                Demonstration demonstration = RestManager.getDemonstration().getNew(
                        file.getDemoRequestID(), file.getTicketId(), null, originalCreateTime);
                file.setDemonstrationUUID(demonstration.getDemonstrationUUID());
                file.setDemonstrationId(demonstration.getId());
                file.save();
                // write to audit
                Audit.add(JSONAudit.create().eventType("create").objectType("Demonstration")
                        .objectId(String.valueOf(demonstration.getId()))
                        .level("tenant").eventStatus("success"));
                // The new demonstration is stored in the singleton, so following photos in the
                // same pass find it valid and skip creation.
                CommonSingleton.getInstance().setDemonstration(demonstration);
            }

            if (null != file.getDemonstrationUUID()) {
                // demonstration has been created
                // create photo
                if (null == file.getPhotoRequestID()) {
                    file.setPhotoRequestID(FileUtils.getRequestUUID());
                    file.save();
                }
                File photoFile = new File(file.getPath());
                // Checksum and size are recomputed and saved on each attempt before the photo
                // object is requested.
                file.setCheckSum(FileUtils.getMD5(file.getPath()));
                file.setFileSize(photoFile.length());
                file.save();
                byte[] createdThumbnail = FileUtils.createThumbnailForUpload(new File(photoFile.getPath()),
                        CommonSingleton.getInstance().getServerSetting());
                // Outside the BASE variant, the first prepared photo becomes the claim's thumbnail
                // when it has none yet.
                if (CommonSingleton.getInstance().getAppType() != LibraryVariants.BASE) {
                    Claims claim = Claims.getClaimById(file.getTicketId());
                    if (TextUtils.isEmpty(claim.getThumbnailPath())) {
                        claim.setThumbnailPath(photoFile.getPath());
                        claim.save();
                    }
                }
                Photo photo = RestManager.getPhoto().createPhotoObject(file.getPhotoRequestID(), file.getDemonstrationUUID(),
                        file.getVideoUUID(), file.geLatLng(), String.valueOf(file.getFileSize()),
                        file.getCheckSum(), file.getPosition(),
                        createdThumbnail,
                        file.getPath(), file.getTitle(), DateUtilities.getDateTimeAsISOString(file.getCreateDateTime()), null);
                // A null photo leaves isCreate false, so the next pass tries again.
                if (photo != null) {
                    file.setCreate(true);
                    file.setPhotoUUID(photo.getPhotoUUID());
                    file.setAwsKey(photo.getAwsKey());
                    file.setAwsPolicy(photo.getAwsPolicy());
                    file.setAwsSignature(photo.getAwsSignature());
                    file.save();
                    // write to audit
                    Audit.add(JSONAudit.create().eventStatus("success").level("tenant")
                            .objectType("photo").objectId(String.valueOf(photo.getId())).eventStatus("success"));
                }
            }
        } catch (RetrofitError error) {
            // Network failures leave the record untouched for a retry; any other error moves it to
            // an UploadFiles record at status -3 and removes the PhotoFiles record inside one
            // transaction, so neither state is left half-written.
            if (RetrofitError.Kind.NETWORK == error.getKind()) {
                // do nothing
            } else {
                UploadFiles uploadFile = file.convertPhotoToUploadFile();
                Email.sendError("CRITICAL", "Error when prepare online file", uploadFile, error);
                Log.e(TAG, error.getMessage());
                ActiveAndroid.beginTransaction();
                try {
                    uploadFile.setStatus(-3);
                    uploadFile.save();
                    file.delete();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }
    }

    /**
     * Adds one to the uploaded-file total and to the photo or video count by file type; other
     * types change only the total.
     */
    private void updateBackupProgress(BackupFiles file) {
        int updateTotalUploadFileCount = CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFileCount();
        int backupPhotoCount = CommonSingleton.getInstance().getAppSetting().getBackupPhotoCount();
        int backupVideoCount = CommonSingleton.getInstance().getAppSetting().getBackupVideoCount();
        CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFileCount(++updateTotalUploadFileCount);
        if (file.getFileType() == 2) {
            // update photo count
            CommonSingleton.getInstance().getAppSetting().setBackupPhotoCount(++backupPhotoCount);
        }
        if (file.getFileType() == 1) {
            // update video count
            CommonSingleton.getInstance().getAppSetting().setBackupVideoCount(++backupVideoCount);
        }

    }

    /**
     * Only raises the flag; the backup loop checks it after each uploaded file.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventCancelBackup(EventUploadBackupCancel event) {
        isBackupCanceled.set(true);
    }

    /**
     * Two second pause after each backup file so progress broadcasts follow the saved changes.
     */
    public static final long DELAY_UPDATE = TimeUnit.SECONDS.toMillis(2);

    /**
     * Outcome text written into the backup report.
     */
    private enum BackUpCompleteStatus {
        SUCCESS("Success"),
        FAILURE("Failure");

        private String status;

        public String getStatus() {
            return status;
        }

        BackUpCompleteStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Uploads all backup files in passes until none remain, then writes the report; it ends early
     * on cancel or after too many failures.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventSendBackupFiles(EventUploadBackupFiles event) {
        if (!isUploadBackupBusy.compareAndSet(false, true)) return;
        try {
            // Returns when no backup has been started.
            if (!CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) return;
            // Consecutive failure count; reset after each success and checked only after a whole
            // pass, so failures add up across passes while nothing succeeds.
            int attempts = 0;

            while (true) {
                try {
                    // Totals are recomputed from the database on every pass, so progress stays
                    // right after earlier passes removed files.
                    List<BackupFiles> allFile = BackupFiles.getBackupFiles();
                    CommonSingleton.getInstance().getAppSetting().setBackupTotalFilesCount(allFile.size());
                    CommonSingleton.getInstance().getAppSetting().setBackupTotalFilesSize(BackupFiles.getTotalBackupFilesSize());
                    CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFileCount(BackupFiles.getTotalUploadBackupFiles());
                    CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFilesSize(BackupFiles.getTotalUploadBackupFileSize());
                    for (BackupFiles backupFile : allFile) {
                        try {
                            // A missing file's record is deleted and the current pass ends; the
                            // next pass rereads the list without it.
                            if (!new File(backupFile.getFilePath()).exists()) {
                                backupFile.delete();
                                break;
                            }
                            // The stored cancel setting is checked before each upload.
                            if (CommonSingleton.getInstance().getAppSetting().isBackupCancel()) {
                                isBackupCanceled.set(false);
                                throw new LvgBackupCancelException("Backup Canceled");
                            }
                            uploadBackupFileAWS(backupFile);
                            updateBackupProgress(backupFile);
                            // The record is removed only after the upload and the progress update,
                            // so an interrupted upload is retried.
                            backupFile.safetyDelete(1);
                            // The event flag is checked after each upload, so cancel waits for the
                            // file in flight.
                            if (isBackupCanceled.compareAndSet(true, false)) {
                                isBackupCanceled.set(false);
                                throw new LvgBackupCancelException("Backup Canceled");
                            }
                            attempts = 0;
                            // add delay to updated brocast after actual changes in file
                            Thread.sleep(DELAY_UPDATE);
                        } catch (InterruptedException | AwsUploadException | AwsClientNotReadyException ex) {
                            attempts++;
                            ex.printStackTrace();
                        }
                    }
                    if (attempts > 10) {
                        throw new LvgBackupFailException("Upload backup failed");
                    }

                    // The loop ends only when the backup list is empty; then the report is written
                    // with SUCCESS.
                    if (!chooseBackupFileToUpload()) {
                        finalizingBackup(getApplicationContext(), BackUpCompleteStatus.SUCCESS,
                                CommonSingleton.getInstance().getAppSetting().getBackupCreateTime());
                        break;
                    }
                } catch (LvgBackupFailException ex) {
                    EventUploadBackupFailed.post("Internet connection problem");
                    ex.printStackTrace();
                    break;
                } catch (LvgBackupCancelException ex) {
                    finalizingBackup(getApplicationContext(), BackUpCompleteStatus.FAILURE,
                            CommonSingleton.getInstance().getAppSetting().getBackupCreateTime());
                    BackupFiles.clearBackupFiles();
                    EventUploadOfflineFiles.postStartProcessFile();
                    ex.printStackTrace();
                    break;
                }
            }
        } finally {
            isUploadBackupBusy.set(false);
        }
    }

    /**
     * Writes backup_report.json to backup storage, registers it as a type 4 backup file, uploads
     * it and posts completion; each failure marks the backup failed and posts why.
     */
    private void finalizingBackup(Context context, BackUpCompleteStatus status, long backUpCreateTime) {
        Log.d(TAG, "BackUP start upload report");
        File sdCard = FileUtils.getBackUpStorageDir();
        // Without backup storage no report can be written, so the method stops here.
        if (null == sdCard) {
            CommonSingleton.getInstance().getAppSetting().setBackupFailed(true);
            EventUploadBackupFailed.post("Can't create backup report");
            return;
        }
        String resultJson = JSONBackup.createResultFile(getApplicationContext(), status.getStatus());
        File jsonFile = new File(sdCard.getPath() + File.separator + "backup_report.json");
        try {
            FileWriter fileWriter = new FileWriter(jsonFile);
            fileWriter.write(resultJson);
            fileWriter.close();
        } catch (IOException e) {
            CommonSingleton.getInstance().getAppSetting().setBackupFailed(true);
            EventUploadBackupFailed.post("Can,t write backup report");
            e.printStackTrace();
        }

        try {
            BackupFiles backupFiles = BackupFiles.add(jsonFile.getAbsolutePath(), backUpCreateTime, 4);
            sendBackUpReport(backupFiles);
            NotificationByCmd.notifyFinishBackup();
            CommonSingleton.getInstance().getAppSetting().setBackupComplete(true);
            EventUploadBackupComplete.post();
            // The notify email is sent only for a successful backup.
            if (BackUpCompleteStatus.SUCCESS == status) {
                Email.sendBackupNotify();
            }
            // The report record is removed only after a successful upload.
            backupFiles.safetyDelete(1);
        } catch (AmazonServiceException | AwsClientNotReadyException ex) {
            CommonSingleton.getInstance().getAppSetting().setBackupFailed(true);
            EventUploadBackupFailed.post("Can't sent backup report file");
            Email.sendError("CRITICAL", "Can't sent backup report file", null, ex);
        }
        Log.d(TAG, "BackUP finish upload report");
    }

    /**
     * True while any backup file remains; a null list counts as empty.
     */
    private boolean chooseBackupFileToUpload() {
        List<BackupFiles> files = BackupFiles.getBackupFiles();
        return files != null && !files.isEmpty();
    }


    /**
     * Five minutes in milliseconds, 300000, which fits an int.
     */
    public static final int POLING_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Sends the server a list of files that stayed unsynced longer than the device sync period, at
     * most once per period.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventSyncWarningStatusReport(EventSyncWarningStatusReport event) {
        // Without a connection the handler returns before taking the busy flag.
        if (!CommonUtils.isHasInternetConnection()) return;
        if (!isSyncWarningStatusReportBusy.compareAndSet(false, true)) return;
        try {

            // Period in hours times milliseconds per hour; for example 24 gives 86,400,000 ms.
            double deviceFilesSyncPeriodHours = CommonSingleton.getInstance().getServerSetting().getDeviceFilesSyncPeriod() * TimeUnit.HOURS.toMillis(1);
            long now = System.currentTimeMillis();

            // Example: last send at T with a 24 hour period means nothing runs until T plus
            // 86,400,000 ms.
            if (now < serviceSetting.getSendSyncWarningStatusTime() + deviceFilesSyncPeriodHours) {
                return;
            }
            Log.d(TAG, "onEventSyncWarningStatusReport -> try to send!");
            List<UploadFiles> failedFiles = UploadFiles.getNotSynchronizedFiles();
            SyncListRequest syncListRequest = new SyncListRequest();

            for (UploadFiles file : failedFiles) {
                // Fill list to send after cycle
                long timeoutMillis = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(70);
                // Files still being recorded are not reported.
                if (!CommonSingleton.getInstance().isUploadFileRecording(file)) {
                    // Example with a 24 hour period: a file made 30 hours ago whose last sync try
                    // was 10 minutes ago is listed; one whose last try was 2 hours ago is not.
                    if (file.getSyncTimestamp() >= timeoutMillis && now > file.getCreateDateTimeAsLong() + deviceFilesSyncPeriodHours) {
                        Sync sync = new Sync();
                        sync.setName(file.getFilePath());
                        sync.setSize(file.getFileSize());
                        sync.setType(file.getTypeAsString());
                        sync.setCreatedAt(file.getCreateDateTime());
                        sync.setError(file.getStatusAsString());
                        sync.getCustomField().put("File Status", file.getStatusAsString());
                        // Fills a missing claim ID from the linked claim and saves it before it is
                        // copied into the report.
                        if (0 == file.getClaimId() && file.getClaims() != null) {
                            file.setClaimId(file.getClaims().getTicketId());
                            file.save();
                        }

                        // TODO validation NULL
                        sync.setTicketId(file.getClaimId());
                        // Demonstration fields are added only when a demonstration is linked and
                        // its ID is non-zero.
                        if (file.getDemonstration() != null && file.getDemonstrationId() != 0) {
                            sync.setDemonstrationId(file.getDemonstrationId());
                            sync.setDemonstrationUuidHash(file.getDemonstrationUUID());
                        }
                        syncListRequest.files.add(sync);
                    }
                }
            }

            // Snapshot photos are listed once older than the period, with no recent-sync check and
            // the error set to "Undefined".
            List<PhotoFiles> allPhotoFilesItem = PhotoFiles.selectAll();
            if (!allPhotoFilesItem.isEmpty()) {
                for (PhotoFiles photoFiles : allPhotoFilesItem) {
                    if (now > photoFiles.getCreateDateTimeAsLong() + deviceFilesSyncPeriodHours) {
                        Sync sync = new Sync();
                        sync.setName(photoFiles.getPath());
                        sync.setSize(photoFiles.getFileSize());
                        sync.setType("Photo");
                        sync.setCreatedAt(photoFiles.getCreateDateTime());
                        sync.setError("Undefined");
                        sync.setTicketId(photoFiles.getTicketId());
                        if (photoFiles.getDemonstrationId() != 0) {
                            sync.setDemonstrationId(photoFiles.getDemonstrationId());
                        }
                        sync.setDemonstrationUuidHash(photoFiles.getDemonstrationUUID());
                        syncListRequest.files.add(sync);
                    }
                }
            }

            // An empty list still stamps the time, so the next check waits a full period.
            if (syncListRequest.files.isEmpty()) {
                Log.i(TAG, "onEventSyncWarningStatusReport -> there are no files to request");
                serviceSetting.setSendSyncWarningStatusTime(System.currentTimeMillis());
            } else {
                try {
                    Log.d(TAG, "onEventSyncWarningStatusReport -> syncListRequest.files.size = " +
                            syncListRequest.files.size());
                    RestManager.getPublic().uploadSyncError(syncListRequest);
                    serviceSetting.setSendSyncWarningStatusTime(System.currentTimeMillis());
                } catch (RetrofitError error) {
                    // On network errors the time is not stamped, so the next loop tick tries
                    // again.
                    if (error.getKind() == RetrofitError.Kind.NETWORK) {
                        return;
                    } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                        Log.e(TAG, error.getMessage() == null ? "RetrofitError.Kind.HTTP error" : error.getMessage());
                        Email.sendError("CRITICAL", "Can't complete Sync Warning Status request", null, error);
                    }
                }
            }

        } catch (Exception ex) {
            // LvgSettingIsNull ends the pass silently; other errors are printed and reported.
            if (!(ex instanceof LvgSettingIsNull)) {
                ex.printStackTrace();
                ErrorHandler.getInstance().setError(ex, "Something wrong in onEventSyncWarningStatusReport");
            }
        } finally {
            isSyncWarningStatusReportBusy.set(false);
        }
    }


    /**
     * Removes local download records and files through DownloadFiles.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventDeleteDownloadedFiles(EventDeleteDownloadedFiles event) {
        DownloadFiles.deleteDownloadedFiles();
    }

    /**
     * Removes upload records that UploadFiles counts as finished.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventDeleteOfflineFiles(EventDeleteOfflineFiles event) {
        UploadFiles.deleteUploadedFiles();
    }

    /**
     * Runs three stages in order, each behind its own busy flag: the daily report check, checksums
     * for new files, then sync tasks and server-side preparation.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPrepareOfflineFiles(EventPrepareOfflineFiles event) {

        // With nothing to send, no stage runs.
        int countFilesToSend = getFileCounter();
        if (countFilesToSend == 0) return;

        notifyProgressUpdate(countFilesToSend, 100, 0);

        // Sends the daily report at most once a day; a run while the flag is held skips only this
        // stage.
        if (isSendReportBusy.compareAndSet(false, true)) {

            try {
                DateTime todayDate = new DateTime(DateTimeZone.UTC);
                long lastReportTime = serviceSetting.getSendReportTime();

                // Example: due time 11:00 UTC today and now 11:05 means the report email is sent,
                // statistics are cleared and the next due time is set for tomorrow; a stored 0
                // skips the email.
                if (todayDate.getMillis() > lastReportTime) {
                    if (lastReportTime != 0) {
                        Email.sendReportAboutSuccessUploadedFiles();
                    }
                    /* set next day for set report time - 11 am UTC */
                    DateTime nextDate = new DateTime(DateTimeZone.UTC)
                            .plusDays(1)
                            .withMinuteOfHour(0)
                            .withHourOfDay(11);
                    serviceSetting.setSendReportTime(nextDate.getMillis());
                    OfflineUploadStatistic.clear();
                }

            } finally {
                isSendReportBusy.set(false);
            }

        }

        // Computes checksums for files waiting for that step.
        if (isCheckSumFileBusy.compareAndSet(false, true)) {
            try {
                List<UploadFiles> list = UploadFiles.getPrepareFiles();
                for (UploadFiles file : list) {
                    file.prepareFileCalcChecksum();
                }
            } finally {
                isCheckSumFileBusy.set(false);
            }
        }

        // Locks the service, so this stage cannot overlap other synchronized handlers.
        if (isSyncTaskBusy.compareAndSet(false, true)) {
            synchronized (this) {
                try {
                    // Pending sync tasks run first; their failures are emailed except network
                    // errors.
                    SyncOfflineDataError error = SyncTasks.runSyncTicketSyncTasks();
                    if (error != null) {
                        if (error.getRetrofitError() != null) {
                            if (error.getRetrofitError().getKind() != RetrofitError.Kind.NETWORK) {
                                Email.sendError("CRITICAL", error.getSyncType().getErrorText(),
                                        null, error.getRetrofitError());
                            }
                        }
                    }
                    try {
                        UploadStatistic.getInstance().update();
                        // Files that already have a checksum are prepared one by one with a
                        // session check.
                        List<UploadFiles> uploadingFileList = UploadFiles.getPrepareChecksumFiles();
                        for (UploadFiles file : uploadingFileList) {
                            Log.d("try prepare file id:" + file.getId());
                            if (validateUploadApprove(getApplicationContext(), true, file)) {
                                try {
                                    // Files that fail validation are skipped and stay in place for
                                    // a later pass.
                                    ValidateFile.FilesStatus status = ValidateFile.validationFile(file.getFilePath());
                                    if (status != ValidateFile.FilesStatus.VALID_FILE) {
                                        continue;
                                    }
                                    processPrepareFile(file);
                                } catch (EUserFromOtherTenant ex) {
                                    String users = "unknown";
                                    if (file.getUser() != null) {
                                        if (!TextUtils.isEmpty(file.getUser().getEmail())) {
                                            users = file.getUser().getEmail();
                                        }
                                    }
                                    Log.e("Uploader", " user: " + users);
                                    UploadStatistic.getInstance().incError();
                                } catch (ENoAuthSession ex) {
                                    Email.sendError("CRITICAL",
                                            "No User auth, user is logout or session lost", file, ex);
                                    UploadStatistic.getInstance().incError();
                                } catch (ECantCreateThumbnail ex) {
                                    // A missing thumbnail moves the file to status 150, which
                                    // resetNetworkErrorState returns to -2 at the next service
                                    // start.
                                    file.saveNewStatus(150);
                                    Email.sendError("CRITICAL", "Skip file upload, file not exits on sd", file, ex);
                                    UploadStatistic.getInstance().incError();
                                }
                            }
                            // Posted after each file, approved or not; the upload handler's busy
                            // flag lets only one run proceed.
                            EventUploadOfflineFiles.postStartProcessFile();
                        }
                    } catch (Exception ex) {
                        ErrorHandler.getInstance().setError(ex, "Critical error");
                        Email.sendError("CRITICAL", "Unhandled exception, application crashed ", null, ex);
                        UploadStatistic.getInstance().incError();
                        throw ex;
                    }
                } finally {
                    isSyncTaskBusy.set(false);
                }
            }
        }
    }

    /**
     * Makes sure the file has a claim and user, then gets server IDs: attachments go straight to
     * the attachment step, video and photo files first need a server demonstration.
     */
    protected void processPrepareFile(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (!Session.sessionAndUserValidation(file)) {
            return;
        }
        Claims localClaim = file.getClaims();
        // Falls back to the claim of the current ticket; with none, the file is treated as having
        // no session.
        if (localClaim == null) {
            localClaim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
            if (localClaim == null) {
                throw new ENoAuthSession();
            }

            try {
                ActiveAndroid.beginTransaction();
                file.setClaims(localClaim);
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        // A file without a user takes the claim's user.
        if (file.getUser() == null) {
            if (localClaim != null) {
                try {
                    ActiveAndroid.beginTransaction();
                    file.setUser(localClaim.getUser());
                    file.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }

        // Files of claims still local wait until the claim exists on the server.
        if (localClaim.isLocal()) {
            return;
        }

        if (2 == file.getType()) {
            prepareAttachmentFile(file);
        } else {
            try {
                // Runs for files with no demonstration or a local one, which still needs a server
                // ID.
                if (file.getDemonstration() == null || file.getDemonstration().isLocal()) {

                    if (file.getDemoRequestID() == null) {

                        ActiveAndroid.beginTransaction();
                        try {
                            file.setDemoRequestID(FileUtils.getRequestUUID());
                            file.save();
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }

                    Log.d(TAG, "processPrepareFile -> try to update demonstration!");
                    // Reuses the offline demonstration the singleton was running, or starts one
                    // for the claim, so the file has a local demonstration to sync.
                    if (file.getDemonstration() == null) {
                        ActiveAndroid.beginTransaction();
                        try {

                            // check current offline demonstrations
                            Demonstrations offlineDemo = CommonSingleton.getInstance().stopOfflineDemonstration();
                            if (offlineDemo != null) {
                                file.setDemonstration(offlineDemo);
                            } else {
                                file.setDemonstration(CommonSingleton.getInstance().startOfflineDemonstration(localClaim));
                            }

                            file.save();
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                    // Sends the saved request ID and the local creation time, so a retry uses the
                    // same request ID.
                    Demonstration demonstrationFromServer = RestManager.getDemonstration().getNewBackground(file.getUser(),
                            file.getDemoRequestID(), localClaim.getTicketId(),
                            file.getDemonstration().getCreateDateTimeAsISOString());
                    Audit.add(JSONAudit.create().eventStatus("success").eventType("create")
                            .objectId(String.valueOf(demonstrationFromServer.getId())).objectType("Demonstration")
                            .level("tenant"));
                    // The local demonstration is merged with the server reply and saved on the
                    // file.
                    Demonstrations demonstration = Demonstrations.syncLocalDemonstration(file.getDemonstration(), demonstrationFromServer);

                    // now file demonstration id will be real
                    ActiveAndroid.beginTransaction();
                    try {
                        file.setDemonstration(demonstration);
                        file.save();
                        ActiveAndroid.setTransactionSuccessful();
                        Log.d(TAG, "processPrepareFile -> fileId " + file.getId() + " has received demonstration " + demonstration.getDemonstrationId() + " and now is it a local? " + demonstration.isLocal());
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
                // IDs, UUID and code are copied onto the file on every call, including files that
                // already had a server demonstration.
                ActiveAndroid.beginTransaction();
                try {
                    file.setDemonstrationId(file.getDemonstration().getDemonstrationId());
                    file.setDemonstrationUUID(file.getDemonstration().getDemonstrationUUID());
                    file.setDemonstrationCode(file.getDemonstration().getCode());
                    file.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

            } catch (RetrofitError error) {
                Email.sendError("FAILURE", "Demonstration creation failure", file, error);
                UploadStatistic.getInstance().incError();
                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    EventAlert eventAlert = new EventAlert(EventAlert.Type.ERROR);
                    eventAlert.errorCode = 401;
                    EventBus.getDefault().post(eventAlert);
                }
                return;
            }
            // A zero demonstration ID means the server has not supplied one yet, so no object is
            // created.
            if (file.getDemonstrationId() != 0) {
                // Both are called; each returns unless the file has its own type, so only one
                // acts.
                prepareVideoFile(file);
                preparePhotoFile(file);
            }
        }
    }

    /**
     * Creates the server video object, storing its UUID and AWS credentials at status -1; the -1
     * check at the top makes a second call return without a new request.
     */
    private void prepareVideoFile(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (-1 == file.getStatus()) {
            return;
        }
        if (file.getType() != 0) {
            return;
        }

        if (file.getVideoRequestID() == null) {
            ActiveAndroid.beginTransaction();
            try {
                file.setVideoRequestID(FileUtils.getRequestUUID());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        try {
            Video video = RestManager.getVideo().createVideoObjectBackground(file);
            ActiveAndroid.beginTransaction();
            try {
                file.setVideoUUID(video.getVideoUUID());
                file.setStatus(-1);
                file.setAwsKey(video.getAwsKey());
                file.setAwsPolicy(video.getAwsPolicy());
                file.setAwsSignature(video.getAwsSignature());
                file.save();
                // write to audit
                Audit.add(JSONAudit.create().level("tenant").objectType("Video").objectId(String.valueOf(video.getId()))
                        .eventType("create").eventStatus("success"));
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // link photo
            List<UploadFiles> links = file.getLinkPhotos();
            if (!links.isEmpty()) {
                for (UploadFiles linkFile : links) {
                    // update transaction
                    ActiveAndroid.beginTransaction();
                    try {
                        linkFile.setDemonstrationId(file.getDemonstration().getDemonstrationId());
                        linkFile.setDemonstrationUUID(file.getDemonstration().getDemonstrationUUID());
                        linkFile.setDemonstrationCode(file.getDemonstration().getCode());
                        linkFile.save();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    preparePhotoFile(linkFile);
                }
            }
        } catch (RetrofitError error) {
            // All server errors go to processError, which may reset the demonstration.
            processError(error, file);
        }
    }

    /**
     * Creates the server photo object at status -1 with AWS credentials; the -1 check makes repeat
     * calls return early.
     */
    private void preparePhotoFile(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (file.getStatus() == -1) {
            return;
        }
        if (file.getType() != 1) {
            return;
        }

        if (file.getPhotoRequestID() == null) {
            ActiveAndroid.beginTransaction();
            try {
                file.setPhotoRequestID(FileUtils.getRequestUUID());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        try {
            // A photo whose linked video is still in prepare mode is left for a later pass.
            if (file.validateLinkVideo() != UploadFiles.LinkVideoValidateStatus.VIDEO_LINK_IN_PREPARE_MODE) {
                Photo photo = RestManager.getPhoto().createPhotoObjectBackground(file);
                ActiveAndroid.beginTransaction();
                try {
                    file.setPhotoUUID(photo.getPhotoUUID());
                    file.setStatus(-1);
                    file.setAwsKey(photo.getAwsKey());
                    file.setAwsPolicy(photo.getAwsPolicy());
                    file.setAwsSignature(photo.getAwsSignature());
                    file.save();
                    // write to audit
                    Audit.add(JSONAudit.create().eventStatus("success").eventType("create")
                            .objectId(String.valueOf(photo.getId())).objectType("photo").level("tenant"));
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        } catch (RetrofitError error) {
            processError(error, file);
        }
    }

    /**
     * Creates the server attachment object; files without a checksum are moved to -3 first, and
     * oversized images may be replaced before the request.
     */
    private void prepareAttachmentFile(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (file.getStatus() == -1) {
            return;
        }

        if (file.getType() != 2) {
            return;
        }

        if (TextUtils.isEmpty(file.getChecksum())) {
            file.saveNewStatus(-3);
            return;
        }

        if ("image".equals(file.getAttachmentType())) {
            FileUtils.replaceImageFileIfSizeBiggerThanAccepted(file);
        }

        if (file.getAttachmentRequestID() == null) {
            ActiveAndroid.beginTransaction();
            try {
                file.setAttachmentRequestID(FileUtils.getRequestUUID());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        try {
            Attachment attachment = RestManager.getAttachment().createAttachmentsObjectBackground(file);
            ActiveAndroid.beginTransaction();
            try {
                file.setAttachmentUUID(attachment.getUploading().getUuidHash());
                file.setStatus(-1);
                file.setAwsKey(attachment.getKey());
                file.setAwsPolicy(attachment.getPolicy());
                file.setAwsSignature(attachment.getSignature());
                // The attachment ID is stored as both demonstration ID and remote ID.
                file.setDemonstrationId(attachment.getId());
                file.setRemoteId(attachment.getId());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } catch (RetrofitError error) {
            processError(error, file);
        }
    }

    /**
     * Returns the first uploading file that passes the approval checks, or null.
     */
    private UploadFiles chooseFileToUpload() {
        List<UploadFiles> uploadingFile = UploadFiles.getUploadingFiles();
        for (UploadFiles file : uploadingFile) {
            if (validateUploadApprove(getApplicationContext(), false, file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Uploads approved files one after another, then re-checks files waiting for server
     * confirmation, and stops the service when nothing is left.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventUploadOfflineFiles(EventUploadOfflineFiles event) {
        if (!isUploadFileBusy.compareAndSet(false, true)) return;
        synchronized (this) {
            try {
                CommonSingleton.getInstance().setOfflineDataUploading(true);
                // Local count, separate from the loop-tick field: trace shows the break fires
                // after the 152nd processed file, so one run handles at most 152 uploads.
                int counter = 0;
                while (true) {
                    UploadFiles file = chooseFileToUpload();
                    if (file != null) {
                        processUploadFile(file);
                    }
                    if (counter > 150) {
                        break;
                    }
                    counter++;
                    // The loop ends as soon as no approved file remains.
                    if (chooseFileToUpload() == null) {
                        break;
                    }
                }

                // Files waiting for confirmation are handled only while a connection exists.
                List<UploadFiles> uploadingFileList = UploadFiles.getUploadFilesChecking();
                for (UploadFiles file : uploadingFileList) {
                    if (validateUploadApprove(getApplicationContext(), false, file)) {
                        if (CommonUtils.isHasInternetConnection()) {
                            processUploadFile(file);
                        }
                    }
                }
            } catch (Exception ex) {
                Email.sendError("CRITICAL", "Unhandled exception, application crashed ", null, ex);
                ex.printStackTrace();
                throw ex;
            } finally {
                CommonSingleton.getInstance().setOfflineDataUploading(false);
                isUploadFileBusy.set(false);
                // Sends the stop broadcast, which the receiver ignores while uploads remain.
                if (getFileCounter() == 0) {
                    stopUploadService();
                }
            }
        }
    }

    /**
     * Only raises the flag the base class checks before querying files again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventSortFiles(EventSortFiles event) {
        isUpdateQueryNeeded.set(true);
    }

    /**
     * Uploads one file to AWS when its credentials are valid and confirms it with the server;
     * otherwise the file goes back to status -2 for preparation again.
     */
    private synchronized void processUploadFile(final UploadFiles file) {
        int countFilesToSend = getFileCounter();
        if (countFilesToSend == 0) {
            return;
        }
        // Progress is based on the approved-file count.
        notifyProgressUpdate(countFilesToSend, 100, 0);

        if (file.isAwsValidation()) {
            try {
                // The stored AWS flag skips the byte transfer on a retry that only needs
                // confirmation.
                if (!file.isAwsIsUpload()) {
                    file.saveNewStatus(0);
                    uploadFileAWS(file);
                }
                if (file.isAwsIsUpload()) {
                    UploadStatistic.getInstance().update();
                    notifyServerUploadComplete(file);
                }
                if (getFileCounter() == 0) {
                    EventUploadComplete.postEventUploadComplete();
                }
            } catch (AwsUploadException ex) {
                Log.e(TAG, "AWS uploading exception!!!!: " + ex.getMessage());
                Email.sendError("CRITICAL", "AWS Uploading Failed!", file, ex);
            } catch (Exception ex) {
                file.saveNewStatus(170);

                abortMultipartUpload(file);
                String ticketId = file.getClaims() != null ? String.valueOf(file.getClaims().getTicketId()) : "Undefine";
                String message = file.getTypeAsString() + "AWS upload failure, file unknown error, Ticket ID:" + ticketId
                        + ", Demo ID:" + file.getDemonstrationId();
                ex.printStackTrace();
                Log.e(TAG, "file uploading to AWS has error: " + ex.getMessage());
                Email.sendError("CRITICAL", message, file, ex);
            }
        } else {
            // Offset, status and sync time are reset together in one transaction, then preparation
            // is posted.
            ActiveAndroid.beginTransaction();
            try {
                file.setOffset(0);
                file.setStatus(-2);
                file.setSyncTimestamp(System.currentTimeMillis());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            EventPrepareOfflineFiles.postStartProcessFile();
        }
    }

    /**
     * Asks the server whether the upload arrived, for files at status 0 or -1, and marks it
     * uploaded when the server answers.
     */
    private void notifyServerUploadComplete(final UploadFiles file) {
        try {
            if (file.getStatus() == 0 || file.getStatus() == -1) {
                RestManager.getPublic().checkIfUploadCompleted(file.getTypeAsString(), file.getFileUUID(), file.getChecksum());
                setStatusUploadSuccess(file);
            }
        } catch (RetrofitError error) {
            file.setSyncTimestamp(System.currentTimeMillis());
            file.save();
            // 400 error means that the file does not exist on AWS. We must reload it.
            if (RetrofitError.Kind.HTTP == error.getKind() && error.getResponse().getStatus() == 400) {
                Log.e(TAG, "400 error means that the file does not exist on AWS. We must reload it." + error.getMessage());
                try {
                    // Clears the AWS state, sets -3, drops stored part ETags and deletes the
                    // object so the file is uploaded again from the start.
                    file.clearAwsUploadAndSave();
                    file.saveNewStatus(-3);
                    UploadFileETag.clearPartETags(file);
                    deleteFileAWS(file);
                } catch (AwsUploadException ex) {
                    Log.e(TAG, "Can't delete file: " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                // Network errors leave the file as is so a later pass retries.
                if (RetrofitError.Kind.NETWORK == error.getKind()) {
                    return;
                }
                Email.sendError("CRITICAL", "Can,t check upload completed.", file, error);
                // Other errors queue a sync task that repeats the notification and the file is
                // still marked uploaded.
                SyncTasks.addTask(SyncTasks.Type.NOTIFY_UPLOAD_COMPLETE, file);
                setStatusUploadSuccess(file);
            }
        }
    }

    /**
     * Sets status 1 and adds one uploaded file to the claim.
     */
    private static void setStatusUploadSuccess(UploadFiles file) {
        if (file == null) {
            return;
        }
        file.saveNewStatus(1);
        Claims claims = file.getClaims();
        claims.setUploadedFiles(claims.getUploadedFiles() + 1);
        claims.save();
    }


    /**
     * Counts pending work: approved uploading files plus snapshot photos not yet uploaded; without
     * a connection it returns the raw uploading count.
     */
    @Override
    protected int getFileCounter() {

        // When the application type is 5 or nobody is logged in, files of every user are counted.
        boolean isAmbulanceApp = ApplicationType.getApplicationType() == 5;
        Users user = Users.getCurrentUserLogin();
        List<UploadFiles> uploadingFiles;
        if (isAmbulanceApp || user == null) {
            uploadingFiles = UploadFiles.getAllUploadingFiles();
        } else {
            uploadingFiles = UploadFiles.getUploadingFilesForCurrentUserOrNullUser(user);
        }
        // Offline, approval is not checked and snapshot photos are not added.
        if (!CommonUtils.isHasInternetConnection()) {
            return uploadingFiles.size();
        }
        int counter = 0;
        for (UploadFiles file : uploadingFiles) {
            if (validateUploadApprove(getApplicationContext(), false, file)) {
                counter++;
            }
        }
        return counter + PhotoFiles.getCountFilestNotUploaded();
    }

    /**
     * Counts one error, then acts by error kind: 401 is emailed only, 400 and 404 reset the
     * demonstration, other HTTP errors also alert the UI, network errors are silent.
     */
    private void processError(RetrofitError error, UploadFiles file) {
        // Defaults used when reading the error throws: kind UNEXPECTED with a 520 response, which
        // falls into the default branch.
        Response response = new Response("", 520, "", new ArrayList<>(), null);
        RetrofitError.Kind kind = RetrofitError.Kind.UNEXPECTED;

        UploadStatistic.getInstance().incError();

        try {
            kind = error.getKind();
            response = error.getResponse();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "!!!! crash " + ex.getMessage());
        }

        String description;
        switch (kind) {
            case HTTP:
                if (response.getStatus() == 401) {
                    description = file.getTypeAsString() + " object upload failure, user unauthorized, Ticket ID:"
                            + file.getClaims().getTicketId() + ", Demo ID:" + file.getDemonstrationId();
                    Log.e(TAG, description);
                    Email.sendError("FAILURE", description, file, error);
                    return;
                }
                // A 400 or 404 response deletes the claim's first demonstration and clears the
                // file's demonstration fields at status -2, so the file is prepared again with a
                // new one.
                if (404 == response.getStatus() || 400 == response.getStatus()) {
                    description = file.getTypeAsString() + " object upload failure, reset demonstration, response HTTP_BAD_REQUEST, Ticket ID:"
                            + file.getClaims().getTicketId() + ", Demo ID:" + file.getDemonstrationId();
                    if (file.getClaims().getDemonstrations() != null) {
                        if (file.getClaims().getDemonstrations().size() > 0) {
                            try {
                                ((Demonstrations) file.getClaims().getDemonstrations().get(0)).delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                        file.setDemonstrationCode("");
                        file.setDemonstrationUUID("");
                        file.setDemonstrationId(0);
                        file.setStatus(-2);
                        file.save();
                    }

                    Log.e(TAG, description);
                    Email.sendError("FAILURE", description, file, error);
                    return;
                }
                description = file.getTypeAsString() + " object upload failure, unhandled HTTP error, HTTP status:" + response.getStatus()
                        + ", Ticket ID:" + file.getClaims().getTicketId() + ", Demo ID:" + file.getDemonstrationId();
                Log.e(TAG, "processError() -> " + description);
                Log.e(TAG, "processError() -> retrofit " + error.getMessage());
                Email.sendError("CRITICAL", description, file, error);
                RestError restError = RestError.byRetrofit(error);
                EventAlert.error(restError);
                break;
            // Network errors count an error but are not reported.
            case NETWORK:
                return;
            default:
                description = file.getTypeAsString() + " object upload failure, CONVERSION or UNEXPECTED error, Ticket ID:"
                        + file.getClaims().getTicketId() + ", Demo ID:" + file.getDemonstrationId();
                Log.e(TAG, description);
                Email.sendError("CRITICAL", description, file, error);
        }
    }

    /**
     * Decides in order: settings present, no backup running, valid session when asked, non-null
     * file, priority 1000, sync override, then the network type against the Wi-Fi-only setting.
     */
    private boolean validateUploadApprove(Context context, boolean isCreateSession, UploadFiles uploadFile) {

        // if settings empty no unload should be started
        if (CommonSingleton.getInstance().getAppSetting() == null) return false;

        // Also asks for a fresh query, so queued work is reloaded after the backup ends.
        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
            isUpdateQueryNeeded.set(true);
            return false;
        }

        if (isCreateSession && !Session.sessionValidation()) {
            return false;
        }

        if (uploadFile == null) {
            return false;
        }

        // Priority 1000 files skip the override and network checks.
        if (1000 == uploadFile.getUploadPriority()) {
            return true;
        }

        // If the override check throws, the file is approved and an email warns that the override
        // was ignored.
        boolean isZalroTiaBoostUpload = true;
        try {
            isZalroTiaBoostUpload = isFileReadyForOverrideSync(uploadFile);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            Log.e(TAG, "validateUploadApprove() -> error: " + ex.getMessage());
            Email.sendError("FAILURE", "WARNING - sync override failure, ignore sync override settings", uploadFile, ex);
            isZalroTiaBoostUpload = true;
        }

        if (isZalroTiaBoostUpload) return true;

        // With Wi-Fi-only sync off, a mobile connection also qualifies.
        boolean ifMobileSync = !CommonSingleton.getInstance().getAppSetting().isWifiSync();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No active network means no approval.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                return true;
            } else {
                return ifMobileSync;
            }
        }
        return false;
    }

    /**
     * Returns true when server override settings allow upload now: the daily-time rule, when
     * enabled, decides alone; otherwise the duration rule applies.
     */
    private boolean isFileReadyForOverrideSync(final UploadFiles uploadFile) {

        if (!CommonSingleton.getInstance().getServerSetting().isSyncOverrideEnabled()) {
            return false;
        }
        if (CommonSingleton.getInstance().getServerSetting().isSyncOverrideDailyTimeEnabled()) {
            return DateUtilities.ifFileShouldBeUploaded(
                    CommonSingleton.getInstance().getServerSetting().getSyncOverrideDailyTime(),
                    uploadFile.getCreateDateTimeAsLong());
        }

        if (CommonSingleton.getInstance().getServerSetting().isSyncOverrideDurationEnabled()) {
            Integer durationInt = CommonSingleton.getInstance().getServerSetting().getSyncOverrideDuration();
            durationInt = MoreObjects.firstNonNull(durationInt, 0); // just in case, default value 0
            // Example: a duration of 600 seconds approves a file once 600,000 ms have passed since
            // it was created.
            if (uploadFile != null && System.currentTimeMillis() > uploadFile.getCreateDateTimeAsLong() + durationInt * 1000) { //create date + x seconds
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the local stop broadcast; the service's receiver decides whether to stop.
     */
    public static void stopUploadService() {
        Context context = LvgApplication.getContext();
        Intent intent = new Intent(LVG_STOP_UPLOAD_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Starts the service with a plain start request and logs the caller's label.
     */
    public static void startService(final String starter) {
        Log.d(TAG, "UploadOfflineFileService -> startService. Starter - " + starter);
        LvgApplication.getContext().startService(new Intent(LvgApplication.getContext(), UploadOfflineFileService.class));
    }

    /**
     * Starts the service with ContextCompat.startForegroundService; a failure is printed and
     * logged, not thrown.
     */
    public static void startForeground(final String starter) {
        Log.d(TAG, "UploadOfflineFileService -> startServiceForeground. Starter - " + starter);
        try {
            Context context = LvgApplication.getContext();
            ContextCompat.startForegroundService(context, new Intent(context, UploadOfflineFileService.class));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "UploadOfflineFileService -> startServiceForeground");
        }

    }
}
