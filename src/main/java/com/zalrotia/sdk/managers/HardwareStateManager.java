/*
 * Registers or unregisters one of two shared receivers picked by an integer code. Both receivers
 * are static single instances, so every subscriber gets the same object for a given code.
 */
package com.zalrotia.sdk.managers;

import android.content.Context;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.receivers.ConnectionChangeReceiver;
import com.zalrotia.sdk.receivers.HardwareBroadcastReceiver;
import com.zalrotia.sdk.receivers.WifiStateReceiver;

public class HardwareStateManager {
    private static final HardwareBroadcastReceiver wifiStateReceiver = new WifiStateReceiver();
    private static final HardwareBroadcastReceiver connectionReceiver = new ConnectionChangeReceiver();

    public static final int RECEIVER_WIFI = 1;
    public static final int RECEIVER_CONNECTION_CHANGE_RECEIVER = 2;

    public static void subscribe(int which) {
        HardwareBroadcastReceiver receiver = getHardwareBroadcastReceiver(which);

        Context context = LvgApplication.getContext();
        // The receiver supplies its own filter, and registration always uses the application
        // context.
        context.registerReceiver(receiver, receiver.getIntentFilter());
    }

    public static void unsubscribe(Context context, int which) {
        HardwareBroadcastReceiver receiver = getHardwareBroadcastReceiver(which);

        context.unregisterReceiver(receiver);
    }

    /**
     * Any code other than RECEIVER_WIFI or RECEIVER_CONNECTION_CHANGE_RECEIVER throws
     * IllegalArgumentException with no message.
     */
    private static HardwareBroadcastReceiver getHardwareBroadcastReceiver(int which) {
        switch (which) {
            case RECEIVER_WIFI:
                return wifiStateReceiver;

            case RECEIVER_CONNECTION_CHANGE_RECEIVER:
                return connectionReceiver;

            default:
                throw new IllegalArgumentException();
        }
    }
}
