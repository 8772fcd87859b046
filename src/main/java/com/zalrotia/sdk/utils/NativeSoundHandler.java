/*
 * Plays a MediaActionSound cue only when the ringer is in normal mode and Do Not Disturb is off.
 * playSound combines the global zen_mode setting, the ringer mode and, on API 23 and above, the
 * notification interruption filter. The single instance holding the player is created lazily on
 * the first call that gets past these checks.
 */
package com.zalrotia.sdk.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk.LvgApplication;

public class NativeSoundHandler implements LifecycleObserver {

    private static NativeSoundHandler instance;
    private final MediaActionSound mediaActionSound;

    private static final String TAG = NativeSoundHandler.class.getSimpleName() + "Debug";

    private NativeSoundHandler() {
        mediaActionSound = new MediaActionSound();
    }

    public static void playSound(@NativeSoundType int typeSound) {
        // zen_mode values: 0 = off, 2 = no interruptions, 3 = alarms only
        int zenMode = 0;
        try {
            zenMode = Settings.Global.getInt(LvgApplication.getContext().getContentResolver(), "zen_mode");
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Folds the ringer mode into zenMode: silent becomes 2 and vibrate becomes 3, and either
        // value blocks playback below.
        if (zenMode == 0) {
            AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    zenMode = 3;
            } else {
                zenMode = 2;
            }
        }

        // Stays 0, which is INTERRUPTION_FILTER_UNKNOWN, below API 23 or when the lookup throws,
        // so the filter then never blocks playback.
        int interruptionFilter = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                interruptionFilter = ((NotificationManager) LvgApplication.getContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        boolean isZenModeEnabledForNotificationManager =
                interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                        && interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL;

        // Example: a normal ringer with the PRIORITY interruption filter leaves zenMode at 0 but
        // sets the filter flag, so nothing plays.
        if (zenMode == 0 && !isZenModeEnabledForNotificationManager) {
            NativeSoundHandler.getInstance().mediaActionSound.play(typeSound);
        }
    }

    private static NativeSoundHandler getInstance() {
        if (instance == null) instance = new NativeSoundHandler();
        return instance;
    }
}
