package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * The battery state after each update of BatteryChargerManager; the screens read the low and
 * critical limits from BatteryChargerManager.
 */
public class BatteryEvent {
    public final boolean isCharging;
    /**
     * Percent, or -1 while unknown.
     */
    public final int level;

    private BatteryEvent(boolean isCharging, int level) {
        this.isCharging = isCharging;
        this.level = level;
    }

    public static void post(boolean isCharging, int level) {
        // Not sticky, so a subscriber that registers later sees nothing until the next update.
        EventBus.getDefault().post(new BatteryEvent(isCharging, level));
    }
}
