/*
 * Receives Firebase Cloud Messaging messages and turns each one into a single device command.
 * onMessageReceived hands the message to process, which asks Command.get for the command named by
 * the data keys and runs the matching helper. The helpers cover resetting uploads, sending logs,
 * starting Firebase Storage uploads, showing a VoIP notification, opening the backup screen and
 * blocking claims. A refreshed push token is passed to FCM.tokenRefreshEvent.
 */
package com.zalrotia.sdk.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.helpers.UploadCleanHelper;
import com.zalrotia.sdk.managers.LvgFirebaseDatabaseManager;
import com.zalrotia.sdk.managers.LvgFirebaseFileUploader;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.voip.VoipController;

import java.util.Map;

import restmodule.models.Email;

public class LvgFcmListenerService extends FirebaseMessagingService
{
	private static final String TAG = LvgFcmListenerService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);
		Log.d(TAG, "LvgFcmListenerService -> onMessageReceived. ");
		process(message);
	}

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		FCM.tokenRefreshEvent(token);
	}

	/**
	 * Each constant's key is looked for as a data key in the message, and only its presence
	 * selects the command; of the handlers, only the VoIP branch reads a value itself.
	 */
	private enum Command
	{
		None("none"),
		Reboot("reboot"),
		SendLogs("send_logs"),
		VoIP("alert"),
		UploadLogs("upload_logs"),
		UploadDB("upload_database"),
		UploadDBandLogs("upload_database_and_logs"),
		ChangeClaim("change_claim"),
		ChangeFiles("change_files"),
		ReloadFiles("reload_files"),
		OpenBackup("open_backup"),
		BlockTime("block_time"),
		BlockClaims("block_claims"),
		UnBlockClaims("unblock_claims");



		private final String key;

		Command(final String key)
		{
			this.key = key;
		}

		/**
		 * Checks every constant in declaration order and keeps the last one whose key is present,
		 * so a message with both reboot and send_logs keys yields SendLogs. A null message, null
		 * or empty data, or data with none of the keys gives None.
		 */
		public static Command get(RemoteMessage remoteMessage)
		{
			Command result = None;

			if (remoteMessage == null ||
					remoteMessage.getData() == null ||
					remoteMessage.getData().size() == 0)
				return result;

			Command[] cmds = Command.values();
			Map<String, String> data = remoteMessage.getData();

			for (Command cmd: cmds)
				if (data.get(cmd.key) != null)
					result = cmd;

			return result;
		}
	}

	private void process(RemoteMessage remoteMessage)
	{
		Command cmd = Command.get(remoteMessage);

		switch (cmd)
		{

			case Reboot:
				Log.d(TAG, "LvgFcmListenerService -> need to reboot of the Uploader");

				// The reboot command is handled solely by this UploadCleanHelper call.
				UploadCleanHelper.setAllFilesAsPrepare();

				break;

			case SendLogs:
				Log.d(TAG, "LvgFcmListenerService -> need to send all logs to email");
				// Firebase info is updated before the report email is sent.
				LvgFirebaseDatabaseManager.updateFirebaseInfo();
				Email.sendManualReport(Email.getMailTitle(": Sent logs and database via FCM"), true);
				break;


			case VoIP:
				Log.d(TAG, "LvgFcmListenerService -> VoIP call command");
				CommonSingleton.getInstance().setFcmLastVoip();
				// The value stored under the alert key becomes the notification message.
				String call_id = (String) remoteMessage.getData().get("alert");
				VoipController.getPrefs().setNotificationMessage(call_id);
				// The call rings on the screen in front; the notification is shown only while the
				// app is in the background.
				VoipController.showNotification();
				break;

			case UploadLogs:
				Log.d(TAG, "LvgFcmListenerService -> upload logs to Firebase Storage");
				LvgFirebaseFileUploader.asyncUploadLogs();
				break;

			case UploadDB:
				Log.d(TAG, "LvgFcmListenerService -> upload database to Firebase Storage");
				LvgFirebaseFileUploader.asyncUploadDatabase();
				break;

			case UploadDBandLogs:
				Log.d(TAG, "LvgFcmListenerService -> upload database and logs to Firebase Storage");
				LvgFirebaseFileUploader.asyncUploadDatabaseAndLogs();
				break;

			case ChangeClaim:
				Log.d(TAG, "LvgFcmListenerService -> change claim");
				UploadCleanHelper.changeClaimByFCM(remoteMessage);
				break;

			case ChangeFiles:
				Log.d(TAG, "LvgFcmListenerService -> change files");
				UploadCleanHelper.changeClaimForFilesByFCM(remoteMessage);
				break;

			case ReloadFiles:
				Log.d(TAG, "LvgFcmListenerService -> reload files");
				UploadCleanHelper.reloadFiles();
				break;

			case OpenBackup:
				Log.d(TAG, "LvgFcmListenerService -> open backup");
				LvgBackupActivity.startByFCM(getApplicationContext());
				break;

			case BlockTime:
				Log.d(TAG, "LvgFcmListenerService -> block time");
				EmailBlockHelper.blockTimeByFCM(remoteMessage);
				break;
			case BlockClaims:
				Log.d(TAG, "LvgFcmListenerService -> block claims");
				EmailBlockHelper.blockClaimsByFCM(remoteMessage);
				break;

			case UnBlockClaims:
				Log.d(TAG, "LvgFcmListenerService -> unblock claims");
				EmailBlockHelper.unblockClaimsByFCM();
				break;
			// Reached for None, meaning any message whose data has no known key; the data is then
			// logged entry by entry.
			default:
				Log.e(TAG, "LvgFcmListenerService -> message is not recognized");
				// Any exception while reading the data, for example when the message itself was
				// null, is caught and printed, so the service does not throw.
				try
				{
					for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
					{
						Log.e(TAG, "key: " + entry.getKey() + ", value: " + entry.getValue());
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

		}
	}
}
