package com.zalrotia.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver HardwareStateManager registers at run time with the filter the receiver gives.
 */
public abstract class HardwareBroadcastReceiver extends BroadcastReceiver {

    /**
     * Each subclass returns the actions it handles; the filter is asked for at registration.
     */
    public abstract IntentFilter getIntentFilter();
}
