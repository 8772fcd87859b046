package com.zalrotia.sdk.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalrotia.sdk.helpers.NetworkStateHelper;
import com.zalrotia.sdk.utils.Log;

/**
 * Refreshes the network details the stream and its audit report (type, Wi-Fi name and speed,
 * carrier) whenever the connection changes.
 */
public class ConnectionChangeReceiver extends HardwareBroadcastReceiver {
    private static final String TAG = "ConnectionChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // CONNECTIVITY_ACTION is sticky, so the current state also arrives as soon as the receiver
        // is registered.
        Log.d(TAG, "Connection changed");
        NetworkStateHelper.updateNetworkState();
    }

    /**
     * Only the platform broadcast: NetworkStateHelper itself sends CONNECTION_STATE_CHANGED, which
     * would bring this receiver back in a loop.
     */
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
