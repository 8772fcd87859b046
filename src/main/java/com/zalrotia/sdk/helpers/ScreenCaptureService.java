/*
 * Keeps a silent, ongoing notification up while the screen is being captured. Each start command
 * builds that notification and promotes the service to the foreground with it, and destroying the
 * service removes the notification. The service cannot be bound, and START_NOT_STICKY means the
 * system does not restart it after it is killed.
 */
package com.zalrotia.sdk.helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

/**
 * Foreground service (type mediaProjection) that must run while the screen is captured:
 * started before the capture permission is asked for, stopped when the capturing screen closes.
 */
public class ScreenCaptureService extends Service {

    private static final String CHANNEL_ID = "ID_SCREEN_CAPTURE_CHANNEL_1";
    private static final String CHANNEL_NAME = "Screen Recording Notify";
    /**
     * The same id is used on every start, so starting the service again replaces its notification
     * and does not add a second one.
     */
    private static final int NOTIFY_ID = 778;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // Tapping the notification opens the splash activity class taken from the configuration in
        // CommonSingleton; sound, vibration and light are all off.
        android.app.Notification notification = Notification.getInstance()
                .setChannelId(CHANNEL_ID)
                .setChannelName(CHANNEL_NAME)
                .setNotifyId(NOTIFY_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.is_running))
                .setMessage(context.getString(R.string.screen_capture_running))
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .build();
        // From API 29 the foreground service type is passed with the call, and media projection
        // needs this type; older versions have only the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFY_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
