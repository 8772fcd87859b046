/*
 * Runs a backup screen that copies the app database into a backup folder and registers that copy
 * as a backup file, along with media files and some pending uploads, then hands the list to an
 * upload job and shows its progress. Backup state lives in shared app-setting flags (in progress,
 * failed, complete, cancel) and byte counters rather than in the activity. Because of this, init
 * and onResume can restore or replay the right view after the screen is recreated, and startByFCM
 * can open the screen straight into a new backup. Upload events arrive over the event bus on the
 * main thread and switch the screen between its idle and uploading layouts.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.services.BaseUploadService;
import com.zalrotia.sdk.services.Events.EventUploadBackupCancel;
import com.zalrotia.sdk.services.Events.EventUploadBackupComplete;
import com.zalrotia.sdk.services.Events.EventUploadBackupFailed;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.CircleProgressBar;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.Email;

public class LvgBackupActivity extends LvgBaseActivity {

    private static final String TAG = "LvgBackupActivity";

    /**
     * Intent extra flag read by checkIntent, which starts a backup at once when it is true.
     */
    private static final String KEY_FCM_START = "KEY_FCM_START";

    private CircleProgressBar circleProgressBar;
    private TextView cancelBackup, tvProgressText, tvPercentIcon, tvComplete, title;

    private TextView btnBack, btnStart;

    private View btnSendLogs;
    /**
     * Static, so it keeps the value from the last start() call; startByFCM and getIntent leave it
     * unchanged, and it is false until start() is first called. returnToPreviousActivity reads it
     * to choose between plain back navigation and launching the configured return activity.
     */
    private static boolean isBackStackExist;

    public LvgBackupActivity() {
    }

    public static void start(Context context, boolean isBackStackExist) {
        LvgBackupActivity.isBackStackExist = isBackStackExist;

        Intent starter = new Intent(context, LvgBackupActivity.class);
        context.startActivity(starter);
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, LvgBackupActivity.class);
    }


    /**
     * Refuses to start while the shared in-progress flag is set, so a second request cannot
     * restart a running backup. NEW_TASK is set because the caller's context need not be an
     * activity, and Android requires that flag when starting an activity from a non-activity
     * context.
     */
    public static void startByFCM(Context context) {
        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
            Log.e(TAG, "startByFCM() -> error start because the backup is on progress already");
            return;
        }

        if (context == null) {
            Log.e(TAG, "startByFCM() -> error start because context is null");
            return;
        }

        Log.d(TAG, "startByFCM()");

        Intent starter = new Intent(context, LvgBackupActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra(KEY_FCM_START, true);
        context.startActivity(starter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventUploading(EventUploadInfo event) {
        updateSyncProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventUploadBackupFailed(EventUploadBackupFailed event) {
        failureBackUp();
        dismissSpinnerDialog();
    }

    /**
     * All three state flags are cleared so onResume will not replay completion or failure later.
     * The alert is skipped when the cancel flag is set, so a cancelled backup that ends does not
     * report success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventUploadComplete(EventUploadBackupComplete event) {
        CommonSingleton.getInstance().getAppSetting().setBackupInProgress(false);
        CommonSingleton.getInstance().getAppSetting().setBackupFailed(false);
        CommonSingleton.getInstance().getAppSetting().setBackupComplete(false);

        if (!CommonSingleton.getInstance().getAppSetting().isBackupCancel()) {
            LvgDialogs.showErrorAlert(this, "onEventUploadComplete", "Complete", "Backup upload complete", null);
        }
        displayUploadingViews(false);
        dismissSpinnerDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventUploadBackupCancel(EventUploadBackupCancel event) {
        displayUploadingViews(false);
        dismissSpinnerDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // Window features must be requested before any content is set, so these calls come before
        // setContentView. initViews must run before init and initListeners because both use the
        // view fields. checkIntent runs last so an FCM-triggered start finds the views ready.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        initViews();
        init();
        initListeners();
        checkIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        checkIntent();
    }

    /**
     * This reads the activity's current intent and sets the flag back to false, so a later call on
     * the same intent (for example from onNewIntent) does not start a second backup.
     */
    protected void checkIntent() {
        Log.d(TAG, "checkIntent()");

        if (getIntent().getBooleanExtra(KEY_FCM_START, false)) {
            getIntent().putExtra(KEY_FCM_START, false);
            displayUploadingViews(true);
            startBackUp();
        }
    }

    @Override
    protected void initViews() {
        Typeface tfThin = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_roboto_thin));
        cancelBackup = (TextView) findViewById(R.id.cancel_backup);
        circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
        title = (TextView) findViewById(R.id.title);
        tvProgressText = (TextView) findViewById(R.id.tvProgressText);
        tvPercentIcon = (TextView) findViewById(R.id.tvPercentIcon);
        tvComplete = (TextView) findViewById(R.id.tvComplete);
        btnStart = (TextView) findViewById(R.id.btnStart);
        btnBack = (TextView) findViewById(R.id.btnBack);
        tvProgressText.setTypeface(tfThin);
        tvPercentIcon.setTypeface(tfThin);
        tvComplete.setTypeface(tfThin);

        btnSendLogs = findViewById(R.id.btn_send_logs);
    }

    @Override
    protected void init() {
        // The idle layout is applied first. If the persisted in-progress flag is still set, for
        // example after the screen was closed mid-backup, the uploading layout is restored, the
        // upload job is restarted and the progress figures are redrawn.
        displayUploadingViews(false);
        if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
            displayUploadingViews(true);
            LvgUploadJobService.startImmediately(TAG);
            updateSyncProgress();
        }
    }

    @Override
    protected void initListeners() {

        cancelBackup.setOnClickListener(v ->
                showCancelDialog()
        );


        btnBack.setOnClickListener(v -> onBackPressed());
        // Connectivity is checked before the network type. A connection that is not Wi-Fi goes
        // through the mobile-data warning dialog, which starts the backup only when confirmed. On
        // Wi-Fi the backup starts at once.
        btnStart.setOnClickListener(v -> {
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showInternetProblemDialog(this, null);
                return;
            }

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWifiConnect = connManager != null
                    && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;

            if (!isWifiConnect) {
                showMobileWarningDialog();
            } else {
                displayUploadingViews(true);
                startBackUp();
            }
        });
        btnSendLogs.setOnClickListener(v -> {
            sendLogs();
        });
    }

    /**
     * Any IOException from either call shows the failure toast instead of the success toast.
     */
    private void sendLogs() {
        try {

            CommonUtils.getSystemLogFile();
            Email.sendManualReport("Get Log from device");
            Toast.makeText(this, "Logs are sent", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "failure.. logs are not sent", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Switches between two groups: the progress widgets and cancel button while uploading, and the
     * back and start buttons when idle. It also re-enables the cancel button, which the cancel
     * dialog disables after a confirmed cancel to stop repeated taps.
     */
    private void displayUploadingViews(boolean isShow) {
        circleProgressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        tvProgressText.setVisibility(isShow ? View.VISIBLE : View.GONE);
        tvPercentIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
        tvComplete.setVisibility(isShow ? View.VISIBLE : View.GONE);
        cancelBackup.setVisibility(isShow ? View.VISIBLE : View.GONE);
        btnBack.setVisibility(isShow ? View.GONE : View.VISIBLE);
        btnStart.setVisibility(isShow ? View.GONE : View.VISIBLE);
        title.setText(getString(isShow ? R.string.backup_in_progress : R.string.collect_and_upload));
        cancelBackup.setEnabled(true);

        // The send-logs button shows only for application type 5 and only in the idle layout.
        if (ApplicationType.getApplicationType() == 5 && !isShow) {
            btnSendLogs.setVisibility(View.VISIBLE);
        } else {
            btnSendLogs.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks run in priority order: failed, then complete, then in progress. The event bus
        // subscription ends in onStop, so these persisted flags let the screen catch up on
        // whatever happened while it was stopped. Completion is replayed by reposting the event so
        // onEventUploadComplete handles it.
        if (CommonSingleton.getInstance().getAppSetting().isBackupFailed()) {
            failureBackUp();
        } else if (CommonSingleton.getInstance().getAppSetting().isBackupComplete()) {
            EventUploadBackupComplete.post();
        } else if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
            updateSyncProgress();
        }

    }

    private void showMobileWarningDialog() {
        LvgDialogs.showBackupDialog(this, "WarningMobileDataBackupDialog",
                R.string.warning_mobile_backup_title,
                R.string.warning_mobile_backup_message,
                R.string.warning_mobile_backup_positive,
                R.string.warning_mobile_backup_negative, new LvgDialogs.OnOkAndCancel() {

                    @Override
                    public void ok() {
                        // Connectivity is checked again because it may have changed while the
                        // dialog was open.
                        if (!CommonUtils.isHasInternetConnection()) {
                            LvgDialogs.showInternetProblemDialog(LvgBackupActivity.this, null);
                            return;
                        }
                        displayUploadingViews(true);
                        startBackUp();
                    }

                    @Override
                    public void cancel() {
                        displayUploadingViews(false);
                    }
                });
    }

    /**
     * The ok callback is tied to the no_cancel_backup text and only keeps the uploading layout.
     * The cancel callback is tied to yes_cancel_backup and performs the actual cancellation.
     */
    private void showCancelDialog() {
        LvgDialogs.showBackupDialog(this, "CancelUploadBackupDialog",
                R.string.caution_cancel_backup,
                R.string.sure_cancel_backup,
                R.string.no_cancel_backup,
                R.string.yes_cancel_backup, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        displayUploadingViews(true);
                    }

                    @Override
                    public void cancel() {
                        cancelBackup.setEnabled(false);
                        cancelBackUp();
                    }
                });
    }

    private void updateSyncProgress() {
        long uploadSize = CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFilesSize();
        long allSize = CommonSingleton.getInstance().getAppSetting().getBackupTotalFilesSize();

        // Both values are longs, so the division is an integer division and the fraction is
        // truncated before it becomes a float. For example, 250 of 1000 bytes gives 25000 / 1000 =
        // 25, shown as 25.0, and 999 of 1000 gives 99. A zero total shows 0 and avoids dividing by
        // zero.
        float percent = allSize == 0 ? 0 : uploadSize * 100 / allSize;

        circleProgressBar.setProgress(percent);
        tvProgressText.setText(String.valueOf(percent));
    }

    @Override
    public void onBackPressed() {
        AppSettingPrefs appSetting = CommonSingleton.getInstance().getAppSetting();
        // After a failure or cancel, the flags are reset and the screen closes without asking.
        // During a running backup, back opens the cancel confirmation. Otherwise the screen simply
        // closes.
        if (appSetting.isBackupFailed() || appSetting.isBackupCancel()) {
            appSetting.setBackupInProgress(false);
            appSetting.setBackupFailed(false);
            appSetting.setBackupComplete(false);
            returnToPreviousActivity();
        } else {
            if (CommonSingleton.getInstance().getAppSetting().isBackupInProgress()) {
                showCancelDialog();
            } else {
                returnToPreviousActivity();
            }
        }
    }

    private void returnToPreviousActivity() {
        if (isBackStackExist) {
            // This calls the inherited back handling directly, not this class's override, so the
            // cancel checks are not repeated.
            super.onBackPressed();
            finish();
        } else {
            // Without a back stack, the return target comes from the SDK configuration.
            startActivity(new Intent(getApplicationContext(),
                    CommonSingleton.getInstance().getLvgConf().getBackupReturnActivity()));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Copies the database into the backup storage folder, registers it together with the
     * media files and the uploading recordings as backup files, then starts the upload job.
     */
    private void startBackUp() {
        // Any running offline upload service is stopped and shared upload values are cleared. Then
        // every flag and counter is reset before new totals are gathered, so the progress display
        // starts from zero.
        UploadOfflineFileService.stopUploadService();
        BaseUploadService.clearValues();
        CommonSingleton.getInstance().getAppSetting().setBackupInProgress(true);
        CommonSingleton.getInstance().getAppSetting().setBackupFailed(false);
        CommonSingleton.getInstance().getAppSetting().setBackupComplete(false);
        CommonSingleton.getInstance().getAppSetting().setBackupCancel(false);
        CommonSingleton.getInstance().getAppSetting().setBackupTotalFilesCount(0);
        CommonSingleton.getInstance().getAppSetting().setBackupTotalFilesSize(0);
        CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFilesSize(0);
        CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFileCount(0);
        CommonSingleton.getInstance().getAppSetting().setBackupPhotoCount(0);
        CommonSingleton.getInstance().getAppSetting().setBackupVideoCount(0);
        updateSyncProgress();

        // A Handler created here is tied to the calling thread's looper, which is the main thread
        // when started from the UI. The collection work therefore runs in a later main-thread
        // message, after the current click or dialog callback returns.
        Handler handler = new Handler();
        handler.post(() -> {
            BackupFiles.clearBackupFiles();

            long createTime = System.currentTimeMillis();
            // The same timestamp is stamped on every backup entry added below, which ties the
            // database copy, media files and uploads to this one backup.
            CommonSingleton.getInstance().getAppSetting().setBackupCreateTime(createTime);

            File backupDir = FileUtils.getBackUpStorageDir();
            if (backupDir == null) {
                EventUploadBackupFailed.post("Can't get backup storage folder.");
                return;
            }

            if (!backupDir.canWrite()) {
                EventUploadBackupFailed.post("Backup folder read only.");
                return;
            }

            try {
                String inFileName = ActiveAndroid.getDatabase().getPath();

                String outFileNAme = File.separator + "database_copy.db";
                File dbFile = new File(inFileName);

                File newDbFile = new File(backupDir, outFileNAme);
                FileChannel src = new FileInputStream(dbFile).getChannel();
                FileChannel dst = new FileOutputStream(newDbFile).getChannel();

                // The database file is copied byte for byte into the backup folder under a fixed
                // name, so each backup overwrites the previous copy. The copy is registered with
                // type code 3 only if the output file exists.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                if (newDbFile.exists()) {
                    BackupFiles.add(newDbFile.getAbsolutePath(), createTime, 3);
                }

            } catch (Exception e) {
                // The error is recorded and a failure event is posted.
                ErrorHandler.getInstance().setError(e, "DB create backup is failure");
                EventUploadBackupFailed.post("Can't create database backup.");
            }

            File mediaDir = FileUtils.getMediaStorageDir();
            // listFiles returns null when the folder cannot be listed, hence the check below;
            // subfolders are skipped.
            File[] imageList = mediaDir.listFiles();

            if (imageList != null) {
                for (File file : imageList) {
                    if (!file.isDirectory()) {
                        String name = file.getAbsolutePath();

                        // preview and intermediate images are not backed up
                        if (!name.contains("PREVIEW_IMG_")
                                && !name.contains("JPEG__")) {
                            BackupFiles.add(file.getAbsolutePath(), createTime,
                                    BackupFiles.getFieTypeByExtension(file));
                        }
                    }
                }
            }

            List<UploadFiles> uploadingFiles = UploadFiles.getAllUploadingFiles();
            // Only uploading entries whose type is 2 are added to the backup list.
            for (UploadFiles uploadFiles : uploadingFiles) {
                if (uploadFiles.getType() == 2) {
                    BackupFiles.add(uploadFiles, createTime);
                }
            }

            // The upload job starts only after the list has been built.
            LvgUploadJobService.startImmediately(TAG);
        });
    }

    /**
     * The cancel flag is set before the event is posted so subscribers such as
     * onEventUploadComplete see it. Any exception while clearing the backup list is printed and
     * ignored.
     */
    private void cancelBackUp() {
        showSpinnerDialog();
        CommonSingleton.getInstance().getAppSetting().setBackupCancel(true);
        EventUploadBackupCancel.post();

        try {
            BackupFiles.clearBackupFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Try again sets the in-progress flag and restarts the upload job using the existing backup
     * list, without collecting files again. Cancel returns to the idle layout and cancels the
     * backup.
     */
    private void failureBackUp() {
        LvgDialogs.showInternetProblemDialog(this, "",
                R.string.try_again, R.string.cancel,
                new LvgDialogs.OnOkAndCancel() {

                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().getAppSetting().setBackupInProgress(true);
                        CommonSingleton.getInstance().getAppSetting().setBackupFailed(false);
                        CommonSingleton.getInstance().getAppSetting().setBackupComplete(false);

                        LvgUploadJobService.startImmediately(TAG);
                    }

                    @Override
                    public void cancel() {
                        displayUploadingViews(false);
                        cancelBackUp();
                    }
                });
    }
}
