/*
 * Builds and posts Android notifications through a fluent inner builder that gathers settings and
 * turns them into a channel plus a NotificationCompat notification. Every step uses the
 * application context from LvgApplication. On Android O and newer, build() registers the channel
 * named by channelId each time, using the builder's sound, vibration, light and badge flags; older
 * devices get the same effects from builder calls instead. The static constants supply the channel
 * ids and names that callers pass in, and the static cancel helpers remove notifications that were
 * already posted. All setters must be called before build or showNotify reads the fields.
 */
package com.zalrotia.sdk.services.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class Notification {


    /**
     * Build is a non-static inner class, so it needs an enclosing Notification. A fresh one is
     * made on each call, so separate builders share no state.
     */
    public static Build getInstance() {
        return new Notification().getBuilder();
    }

    public Build getBuilder() {
        return new Build();
    }

    /**
     * Removes every notification this app has posted; does nothing if the system service is
     * unavailable.
     */
    public static void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) LvgApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Cancels the notification posted under this id without a tag, which is how showNotify posts.
     * For example, Notification.ID_DEFAULT clears whatever the NotificationByCmd helpers last
     * showed.
     */
    public static void cancelNotifyById(int notifyId){
        NotificationManager notificationManager = (NotificationManager) LvgApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            notificationManager.cancel(notifyId);
        }
    }


    /**
     * On Android O and later, the system keeps a channel's sound, vibration and importance once it
     * is created under an id. Changing those settings for an existing id has no effect on devices
     * that already created the channel.
     */
    public static final String ID_UPLOAD_CHANNEL = "ID_UPLOAD_CHANNEL_1";
    public static final String NAME_UPLOAD_CHANNEL = "Upload Service Notify";

    public static final String ID_VOIP_CHANNEL = "ID_VOIP_CHANNEL_1";
    public static final String NAME_VOIP_CHANNEL = "Incoming Call Notify";

    public static final String ID_VOIP_CHANNEL_ACTIVE_CALL = "ID_VOIP_CHANNEL_ACTIVE_CALL_1";
    public static final String NAME_VOIP_CHANNEL_ACTIVE_CALL = "Outgoing Call Notify";

    public static final String ID_GEOFENCE = "Zalrotia_geofence_ID";
    public static final String NAME_GEOFENCE = "Geofence Notify";

    /**
     * Every NotificationByCmd helper uses this id, so each new notification replaces the previous
     * one instead of stacking.
     */
    public static final int ID_DEFAULT = 777;

    public class Build {

        /**
         * If setNotifyId is never called, -1 is passed to notify() as is.
         */
        private int notifyId = - 1;
        private String title;
        private String message;
        private String ticker;
        private boolean isPlay = false;
        private PendingIntent pendingIntent;
        /**
         * 0 marks "unset", and build() then skips setSmallIcon.
         */
        private int smallIcon = 0;
        private Bitmap largeIcon;
        private String channelId;
        private String channelName;
        /**
         * Grows with each addAction call and is never cleared, so building twice from one Build
         * keeps all earlier actions.
         */
        private List<NotificationCompat.Action> actions = new ArrayList<>();
        /**
         * Set to true only by setProgress; without it, no progress bar is added.
         */
        private boolean isHasProgress = false;
        private int max;
        private int progress;
        private boolean indeterminate;
        private boolean isAutoCancel = true;
        /**
         * Passed to setOngoing in build(). When true, the user cannot swipe the notification away.
         */
        private boolean isOutgoing = false;
        private boolean isLightsEnabled = false;
        private boolean isVibrationEnabled = false;
        /**
         * Only applied to the channel, so it has no effect below Android O.
         */
        private boolean isShowNotificationBadge;
        private boolean isBigTitle;

        public Build isShowNotificationBadge(boolean isShowNotificationBadge) {
            this.isShowNotificationBadge = isShowNotificationBadge;
            return this;
        }

        public Build setVibrationEnabled(boolean vibrationEnabled) {
            isVibrationEnabled = vibrationEnabled;
            return this;
        }

        public Build setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Build setTicker(String ticker) {
            this.ticker = ticker;
            return this;
        }

        public Build setOutgoing(boolean outgoing) {
            isOutgoing = outgoing;
            return this;
        }

        public Build setAutoCancel(boolean autoCancel) {
            isAutoCancel = autoCancel;
            return this;
        }

        public Build setNotifyId(int notifyId) {
            this.notifyId = notifyId;
            return this;
        }

        public Build setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Build setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Also sets isBigTitle, so build() puts the title and message into a BigTextStyle.
         */
        public Build setTitle(String title, boolean isBig) {
            this.title = title;
            this.isBigTitle = isBig;
            return this;
        }

        public Build setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The values go straight to NotificationCompat setProgress. For example, max 10 and
         * progress 3 shows the bar 30% filled; indeterminate true shows a moving bar and ignores
         * both numbers.
         */
        public Build setProgress(int max, int progress, boolean indeterminate) {
            this.isHasProgress = true;
            this.max = max;
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        public Build setPlaySound(boolean play) {
            isPlay = play;
            return this;
        }

        /**
         * Each action is wrapped immediately, and the call order becomes the button order.
         */
        public Build addAction(int iconId, String title, PendingIntent intent) {
            actions.add(new NotificationCompat.Action(iconId, title, intent));
            return this;
        }

        public Build setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public Build setLightEnabled(boolean isLightsEnabled) {
            this.isLightsEnabled = isLightsEnabled;
            return this;
        }

        public Build setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Build setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Build isBigTitle(boolean bigTitle) {
            this.isBigTitle = bigTitle;
            return this;
        }

        /**
         * Posts under notifyId, so a later call with the same id replaces this notification.
         * Returns silently when the manager is missing.
         */
        public void showNotify() {
            NotificationManager notificationManager = (NotificationManager) LvgApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            android.app.Notification notification = build();
            notificationManager.notify(notifyId, notification);
        }

        /**
         * Returns null when the notification service is unavailable. Otherwise channelId is used
         * both to create the channel and to bind the notification to it.
         */
        public android.app.Notification build() {
            Context context = LvgApplication.getContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return null;
            // Resource URI of the bundled incoming_call sound, used only when isPlay is true.
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_call);
            // Opaque colour (alpha 255, red 255, green 170, blue 0) shared by the channel light
            // and the pre-O LED.
            int color = Color.argb(255, 255, 170, 0);

            // The first entry is the wait before the first buzz, and the entries then alternate.
            // Nine 500 ms entries give five waits and four buzzes, 4.5 s in all.
            long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};
            // Channels exist only on API 26 and above. Older devices take sound, vibration and
            // lights from the builder calls below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Recreated on every build. For an id that already exists, the system keeps the
                // settings from its first creation, so the calls below only matter the first time.
                NotificationChannel channelOne = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channelOne.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

                channelOne.enableVibration(isVibrationEnabled);
                // A null pattern is set when vibration is off.
                channelOne.setVibrationPattern(isVibrationEnabled ? pattern : null);

                // A channel with no explicit sound uses the default notification sound, so the
                // else branch sets null to make it silent.
                if (isPlay) {
                    channelOne.setSound(alarmSound, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build());
                } else {
                    channelOne.setSound(null, null);
                }

                channelOne.enableLights(isLightsEnabled);
                channelOne.setShowBadge(isShowNotificationBadge);

                channelOne.setLightColor(color);
                notificationManager.createNotificationChannel(channelOne);
            }
            // Below API 26, the compat builder ignores the channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(isAutoCancel);
            builder.setOngoing(isOutgoing);

            builder.setVibrate(isVibrationEnabled ? pattern : null);
            if (ticker != null) {
                builder.setTicker(ticker);
            }
            if (this.title != null) {
                // With a big title, setContentTitle is not called, so the title reaches the
                // notification only through the expanded style, and the expanded text repeats
                // message.
                if (isBigTitle) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(this.title);
                    bigTextStyle.bigText(this.message);
                    builder.setStyle(bigTextStyle);
                } else {
                    builder.setContentTitle(this.title);
                }
            }
            if (this.pendingIntent != null) {
                builder.setContentIntent(this.pendingIntent);
            }

            // Because 0 means "unset", resource id 0 can never be applied.
            if (this.smallIcon != 0) {
                builder.setSmallIcon(this.smallIcon);
            }

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }


            // Pre-O sound. On O and later, the channel's sound set above applies.
            if (isPlay) {
                builder.setSound(alarmSound);
            }

            // The LED blinks 500 ms on and 500 ms off in the same colour as the channel light.
            if (isLightsEnabled)
                builder.setLights(color, 500, 500);

            if (actions.size() > 0) {
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }
            }

            // Only added when setProgress was called; max, progress and indeterminate are
            // otherwise left at their defaults and unused.
            if (isHasProgress) {
                builder.setProgress(max, progress, indeterminate);
            }
            return builder.build();
        }
    }
}
