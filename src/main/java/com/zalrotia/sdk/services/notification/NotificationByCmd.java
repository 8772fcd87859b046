/*
 * Ready-made notifications for uploads, backups, calls and geofence events, each made by applying
 * a fixed recipe to a fresh Notification.Build. Every helper uses Notification.ID_DEFAULT, so
 * whichever is shown last replaces the one before. Methods that notify or show post at once
 * through showNotify, while getForegroundProgressNotify and getNotifyUploadService return the
 * built object for the caller to post. Tapping opens the configured splash activity through
 * preparePendingIntent for the upload and upload-service helpers, or a caller-supplied
 * PendingIntent for calls and geofence. The backup and upload-failure notices set no content
 * intent.
 */
package com.zalrotia.sdk.services.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

public class NotificationByCmd {


    /**
     * Because the request code is constant, two calls for the same activity class resolve to one
     * PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 111;
    private static final String TAG = "NotificationByCmd";


    /**
     * Decodes the launcher icon on every call. It becomes the large icon of the call,
     * upload-service and geofence notifications.
     */
    private static Bitmap getDefaultIcon() {
        return BitmapFactory.decodeResource(LvgApplication.getContext().getResources(), R.drawable.ic_launcher);
    }


    /**
     * Notifications show in upload service
     */
    public static void notifyFinishUpload() {
        // Uses the same id and channel as the progress notice, so it replaces the progress bar
        // with a done icon and no bar.
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_finish))
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .showNotify();
    }

    /**
     * countFiles fills the message format, while total and index drive the bar; for example, total
     * 8 and index 2 shows it a quarter filled. Repeated calls update one notification in place.
     */
    public static void notifyProgressUpload(int countFiles, int total, int index) {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(countFiles)))
                .setProgress(total, index, false)
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .showNotify();
    }

    /**
     * Same content as notifyProgressUpload but returned instead of posted. setNotifyId has no
     * effect here because only showNotify reads it, and the result can be null when the
     * notification service is unavailable.
     */
    public static android.app.Notification getForegroundProgressNotify(int countFiles, int max, int progress) {
        return Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(countFiles)))
                .setProgress(max, progress, false)
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .build();
    }

    /**
     * Unlike the upload notices, no content intent is set here.
     */
    public static void notifyFinishBackup() {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_finish))
                .showNotify();
    }

    /**
     * Same bar arithmetic as notifyProgressUpload, with the backup message and no content intent.
     */
    public static void notifyProgressBackup(int countFiles, int total, int index) {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_progress), String.valueOf(countFiles)))
                .setProgress(total, index, false)
                .showNotify();
    }

    /**
     * Reuses the upload_done icon with a failure message, on the same id, so it replaces any
     * progress notice.
     */
    public static void notifyFailureUpload() {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_failure))
                .showNotify();
    }

    /**
     * Ongoing and not auto-cancelled, so it stays until code cancels it, for example with
     * Notification.cancelNotifyById(Notification.ID_DEFAULT). The active-call channel is created
     * with sound and vibration off.
     */
    public static void notifyActiveCall(PendingIntent pendingIntent, String title, String message) {
        Notification.getInstance()
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(title)
                .setMessage(message)
                .setLargeIcon(NotificationByCmd.getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(pendingIntent)
                .setChannelId(Notification.ID_VOIP_CHANNEL_ACTIVE_CALL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL_ACTIVE_CALL)
                .showNotify();
    }

    /**
     * The only helper that turns on sound, vibration and lights. It uses the VOIP channel, so on
     * Android O and later these settings stick from the channel's first creation.
     */
    public static void showIncomingCallNotify(PendingIntent pendingIntent) {
        Notification.getInstance()
                .setTitle(LvgApplication.getContext().getString(R.string.app_name))
                .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setVibrationEnabled(true)
                .setPlaySound(true)
                .setOutgoing(true)
                .setAutoCancel(true)
                .setLightEnabled(true)
                .setNotifyId(Notification.ID_DEFAULT)
                .setLargeIcon(NotificationByCmd.getDefaultIcon())
                .setPendingIntent(pendingIntent)
                .setChannelId(Notification.ID_VOIP_CHANNEL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL)
                .showNotify();
    }

    /**
     * Same text as showIncomingCallNotify, but on the silent active-call channel, ongoing and not
     * auto-cancelled. It stays visible without ringing.
     */
    public static void showIncomingCallFixedStateNotify(PendingIntent pendingIntent) {
        Notification.getInstance()
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(LvgApplication.getContext().getString(R.string.app_name))
                .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
                .setLargeIcon(NotificationByCmd.getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(pendingIntent)
                .setChannelId(Notification.ID_VOIP_CHANNEL_ACTIVE_CALL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL_ACTIVE_CALL)
                .showNotify();
    }

    /**
     * REORDER_TO_FRONT brings an existing instance of the activity to the front instead of
     * stacking a new one.
     */
    public static PendingIntent preparePendingIntent(Class activityClass) {
        Intent intent = new Intent(LvgApplication.getContext(), activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(LvgApplication.getContext(), NotificationByCmd.NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * isActive chooses between the uploading text and the will-resume text. The title joins
     * app_name and is_running with a space; the big title puts both into BigTextStyle, so the
     * expanded view shows the full message.
     */
    public static android.app.Notification getNotifyUploadService(boolean isActive) {
        android.app.Notification notification;

        Context context = LvgApplication.getContext();
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.is_running);
        String message = isActive ? context.getString(R.string.files_uploading) : context.getString(R.string.content_upload_will_resume);

        notification = Notification.getInstance()
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTitle(title, true)
                .setMessage(message)
                .setLargeIcon(NotificationByCmd.getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .build();
        // Null if the notification service was unavailable during build.
        return notification;
    }

    /**
     * A null ticker is skipped by build(). Posted on its own geofence channel as ongoing and not
     * auto-cancelled, so the user cannot swipe it away.
     */
    public static void showGeofenceNotify(String title, String message, String ticker, PendingIntent pendingIntent) {
        Notification.getInstance()
                .setChannelId(Notification.ID_GEOFENCE)
                .setChannelName(Notification.NAME_GEOFENCE)
                .setSmallIcon(R.drawable.map_marker_circle)
                .setNotifyId(Notification.ID_DEFAULT)
                .setTitle(title)
                .setMessage(message)
                .setLargeIcon(NotificationByCmd.getDefaultIcon())
                .setTicker(ticker)
                .setPendingIntent(pendingIntent)
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .showNotify();
    }
}
