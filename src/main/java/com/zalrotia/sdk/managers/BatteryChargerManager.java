/*
 * Keeps the charging flag and battery percentage in CommonSingleton up to date from system power
 * and battery broadcasts. It posts a BatteryEvent after each broadcast it handles. As a lifecycle
 * observer, it registers itself for three actions on ON_RESUME, and on ON_PAUSE it unregisters and
 * clears the charging flag. isCritical and isLow read that shared state and never query the system
 * directly.
 */
package com.zalrotia.sdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.concurrent.TimeUnit;

public class BatteryChargerManager extends BroadcastReceiver implements LifecycleObserver {

    private static final boolean IS_LOG = false;
    private static final String TAG = "BatteryChargerManager";
    private static final String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    private static final String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";
    private static final String ACTION_BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED";
    long lastSyncTime = 0;
    /**
     * Two seconds, compared against lastSyncTime in onReceive.
     */
    public static final long updateDelay = TimeUnit.SECONDS.toMillis(2);
    public static final int CRITICAL_BATTERY_LEVEL = 5;
    public static final int LOW_BATTERY_LEVEL = 10;

    public BatteryChargerManager() {
    }

    private static Context getContext() {
        return LvgApplication.getContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        toLog("onReceive ! action = " + intent.getAction());
        long currentTime = System.currentTimeMillis();
        // A broadcast is handled only when more than updateDelay has passed since lastSyncTime.
        if (lastSyncTime + updateDelay < currentTime) {
            getCurrentBatteryState(intent);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // Each action is registered with a separate call, using the same receiver object.
        register(new IntentFilter(ACTION_POWER_CONNECTED));
        register(new IntentFilter(ACTION_POWER_DISCONNECTED));
        register(new IntentFilter(ACTION_BATTERY_CHANGED));
    }

    private void register(IntentFilter intentFilter) {
        getContext().registerReceiver(this, intentFilter);
    }

    /**
     * Connect and disconnect actions set the charging flag directly. A battery change works out
     * both charging and level from the intent's extras.
     */
    private void getCurrentBatteryState(Intent intentBatteryState) {
        if (intentBatteryState == null) {
            toLog("intent is null");
            return;
        }
        if (intentBatteryState.getAction() != null && ACTION_POWER_DISCONNECTED.equalsIgnoreCase(intentBatteryState.getAction())) {
            CommonSingleton.getInstance().setBatteryCharging(false);
        }
        if (intentBatteryState.getAction() != null && ACTION_POWER_CONNECTED.equalsIgnoreCase(intentBatteryState.getAction())) {
            CommonSingleton.getInstance().setBatteryCharging(true);
        }
        if (intentBatteryState.getAction() != null && ACTION_BATTERY_CHANGED.equalsIgnoreCase(intentBatteryState.getAction())) {
            int status = intentBatteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status != -1) {
                // CHARGING and FULL count as charging and every other status does not. A missing
                // status (-1) leaves the previous flag unchanged.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                CommonSingleton.getInstance().setBatteryCharging(isCharging);
            }
            int level = intentBatteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intentBatteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int res = -1;
            // Integer percentage, for example level 57 with scale 100 gives 57, level 3 with scale
            // 5 gives 60, and level 1 with scale 3 gives 33.
            if (level >= 0 && scale > 0) {
                res = level * 100 / scale;
            }
            // Missing or invalid extras keep the level stored before.
            if (res == -1) {
                res = CommonSingleton.getInstance().getBatteryLevel();
            }
            CommonSingleton.getInstance().setBatteryLevel(res);
        }
        toLog("getCurrentBatteryState. isCharging = " + CommonSingleton.getInstance().isBatteryCharging()
                + ", level = " + CommonSingleton.getInstance().getBatteryLevel());
        // Posted for every non-null intent, even when no action matched, using whatever state
        // CommonSingleton now holds.
        BatteryEvent.post(CommonSingleton.getInstance().isBatteryCharging(), CommonSingleton.getInstance().getBatteryLevel());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        // unregisterReceiver throws if this receiver is not registered, so this relies on
        // ON_RESUME having run first.
        getContext().unregisterReceiver(this);
        // Because the flag is cleared while paused, isLow and isCritical can return true at a low
        // stored level even if the device is plugged in.
        CommonSingleton.getInstance().setBatteryCharging(false);
    }

    /**
     * Example: not charging at level 5 is critical, and at level 8 it is low but not critical.
     */
    public static boolean isCritical() {
        return !CommonSingleton.getInstance().isBatteryCharging() && CommonSingleton.getInstance().getBatteryLevel() <= CRITICAL_BATTERY_LEVEL;
    }

    public static boolean isLow() {
        return !CommonSingleton.getInstance().isBatteryCharging() && CommonSingleton.getInstance().getBatteryLevel() <= LOW_BATTERY_LEVEL;
    }

    private static void toLog(String message) {
    }
}
