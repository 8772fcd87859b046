/*
 * Reads the new RSSI from each broadcast that matches its filter and posts it as a level; a
 * broadcast without the value is ignored.
 */
package com.zalrotia.sdk.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.zalrotia.sdk.activities.events.EventDebugLog;

/**
 * Posts the Wi-Fi signal level (0-100) for the stream debug screen whenever it changes.
 */
public class WifiStateReceiver extends HardwareBroadcastReceiver {
    /**
     * calculateSignalLevel returns 0 to numLevels minus 1, so 101 levels give the range 0 to 100.
     */
    private static final int LEVELS = 101;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Integer.MIN_VALUE marks a broadcast that carries no RSSI extra.
        int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
        if (rssi != Integer.MIN_VALUE) {
            EventDebugLog.postLogWifiSignal(WifiManager.calculateSignalLevel(rssi, LEVELS));
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
    }
}
