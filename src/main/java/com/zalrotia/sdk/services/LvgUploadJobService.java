/*
 * Keeps a periodic JobScheduler job that wakes the app about every 15 minutes to decide whether
 * the offline upload service must run. onStartJob and startImmediately both check for pending
 * upload files, backup files or local claims, and start the upload service if any exist. Otherwise
 * they run housekeeping: audit upload, ticket sync tasks, and cleanup of finished files and old
 * logs. The planned job is rescheduled on the no-work path and whenever onStartJob finds no
 * connection. startImmediately is public and ignores calls that arrive within one second of its
 * last accepted call.
 */
package com.zalrotia.sdk.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.TimeUnit;

public class LvgUploadJobService extends JobService
{

	private static final String TAG = LvgUploadJobService.class.getSimpleName();

	private static final int jobId = 1;

	/**
	 * With the flex below, the job may run anywhere in the last 7 minutes of each 15-minute
	 * period, from minute 8 to minute 15.
	 */
	private static final long jobPeriod = TimeUnit.MINUTES.toMillis(15);

	private static final long jobFlex = TimeUnit.MINUTES.toMillis(7);

	private static long lastStartTime;
	private final static long DELAY_FOR_IMMEDIATELY_START = 1000; // ms

	@TargetApi(26)
	public static void planeJob()
	{
		Context context = LvgApplication.getContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{

			ComponentName serviceName = new ComponentName(context, LvgUploadJobService.class);
			// Only reached on API 26 and higher, so older versions schedule nothing. Scheduling
			// again with the same jobId replaces the earlier job, so repeated calls do not add
			// jobs.
			JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);

			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); //only with internet
			builder.setRequiresDeviceIdle(false); //device does not need to be idle
			builder.setRequiresCharging(false); //device does not need to be charging
			builder.setPeriodic(jobPeriod, jobFlex);
			// Persisted so the job survives a device reboot; JobScheduler requires the
			// RECEIVE_BOOT_COMPLETED permission for this.
			builder.setPersisted(true);

			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			if (jobScheduler != null)
			{
				jobScheduler.schedule(builder.build());
				Log.d(TAG, "New job planned successful");
			} else
				Log.e(TAG, "jobScheduler is null!");
		}
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		Log.d(TAG, "Job started");

		// Notifications are cleared whenever there is no pending work, before the network check,
		// so this happens even when offline.
		if (!isWeHaveToStartUploadService())
			Notification.cancelAll();

		if (!CommonUtils.isHasInternetConnection())
		{
			Log.d(TAG, "onStartJob - we do not have Internet ");
			planeJob();
			deleteFilesJob();
			// Without a connection only local cleanup runs, and the job is scheduled again.
			return false;
		}


		if (isWeHaveToStartUploadService())
		{
			Log.d(TAG, "onStartJob - we have to start the Upload Service");
			startImmediately("LvgUploadJobService - onStartJob()");
		} else
		{
			Log.d(TAG, "onStartJob - we do not have any works ");

			uploadAuditFile();
			updateNotesJob();
			deleteFilesJob();
			planeJob();
		}

		// Returning false tells JobScheduler the job is already finished; the real work continues
		// on the threads and services started above.
		return false;
	}

	private static void uploadAuditFile()
	{
		Log.d(TAG, "uploadAuditFile");
		LvgAuditUploader.getInstance().upload();
	}

	private static void updateNotesJob()
	{
		Log.d(TAG, "updateNotesJob");
		SyncTasks.runAsycnTicketSyncTasks(null);
	}

	private static void deleteFilesJob()
	{
		Log.d(TAG, "deleteFilesJob");
		UploadFiles.deleteUploadedFiles();
		DownloadFiles.deleteDownloadedFiles();
		Log.clearOldLogFiles();
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		Log.d(TAG, "Job stopped");
		return false;
	}

	private static boolean isWeHaveToStartUploadService()
	{
		final boolean isNeedToUploadFiles = UploadFiles.getTotalUploadingFile() > 0;
		final boolean isNeedToUploadBackUpFiles = BackupFiles.getBackupFiles().size() > 0;
		final boolean isNeedToSyncClaims = Claims.getAllLocalClaims().size() > 0;

		Log.d(TAG, "onStartJob - check works -> " +
				"isNeedToUploadFiles = " + isNeedToUploadFiles +
				", isNeedToUploadBackUpFiles = " + isNeedToUploadBackUpFiles +
				", isNeedToSyncClaims = " + isNeedToSyncClaims);

		// True when at least one of the three kinds of work is pending.
		return !(!isNeedToUploadFiles && !isNeedToUploadBackUpFiles && !isNeedToSyncClaims);
	}

	public static void startImmediately(String whereUsed)
	{
		long now = System.currentTimeMillis();

		// lastStartTime starts at 0, so the first call passes. A call at 5500 ms after one
		// accepted at 5000 ms is dropped, because 5000 + 1000 > 5500.
		if (lastStartTime + DELAY_FOR_IMMEDIATELY_START > now)
		{
			return;
		}

		lastStartTime = now;

		if (!isWeHaveToStartUploadService())
		{
			Log.d(TAG, "LvgUploadJobService -> " + whereUsed + " need to startImmediately() -> but we do not have any work");
			planeJob();
			updateNotesJob();
			deleteFilesJob();
			updateSync();
			uploadAuditFile();
		} else
		{
			Log.d(TAG, "LvgUploadJobService -> we have to start the Upload Service -> " + whereUsed);
			updateSync();

			// From API 26 the upload service is started as a foreground service, and on older
			// versions as a plain service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				UploadOfflineFileService.startForeground(whereUsed);
			else
				UploadOfflineFileService.startService(whereUsed);
		}
	}

	private static void updateSync()
	{
		// Sync tasks run on an LvgAsyncTask, and only when at least one task is stored.
		if (SyncTasks.getAllTasksCount() > 0)
			new LvgAsyncTask<>(() -> {
				SyncTasks.runSyncTicketSyncTasks();
				return null;
			}).execute();
	}
}
