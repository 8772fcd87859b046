/*
 * Listens for connectivity-change broadcasts and forwards each one to EventBus subscribers as a
 * NetworkConnectivityChangeEvent. When the intent carries extras and the device reports an
 * internet connection, it also starts an upload job right away. getIntentFilter supplies the
 * matching filter for registering the receiver.
 */
package com.zalrotia.sdk2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Broadcast Receiver that reacts to connectivity changes of the device and starts uploads once connected
 */
public class InternetConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "InternetConnectionReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d( "InternetConnection -> Network connectivity change");
        EventBus.getDefault().post(new NetworkConnectivityChangeEvent());
        // The event is posted before this check, so subscribers also hear about disconnects. Only
        // a connected state with extras present starts the upload.
        if (intent.getExtras() != null && LvgCommonUtils.isHasInternetConnection(context)) {
            Log.i( "InternetConnectionNetwork connected");
            LvgUploadJobService.startImmediately("InternetConnectionReceiver");
        }
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }
}
