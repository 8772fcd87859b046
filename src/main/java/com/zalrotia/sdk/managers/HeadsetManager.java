/*
 * Tracks whether a wired or Bluetooth headset is connected and posts EventHeadsetState on EventBus
 * when that changes. initHeadsetListener, called on the lazily created singleton, registers a
 * receiver for wired plug and Bluetooth headset broadcasts. It also reads the first Bluetooth
 * state and requests a headset profile proxy, whose listener polls connected devices every 500 ms
 * until one shows up. Bluetooth state lives in the static bluetoothHeadsetConnected, shared by the
 * receiver, the listener and the static queries, while wired state is read from AudioManager on
 * each query. clearHeadsetListener undoes the registration and drops the singleton, so a new
 * instance needs initHeadsetListener called again.
 */
package com.zalrotia.sdk.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class HeadsetManager {

    private static final String TAG = "HeadsetManager";

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Static, so it outlives the singleton, and clearHeadsetListener does not reset it.
     */
    private static boolean bluetoothHeadsetConnected;
    private HeadsetJackBroadcastReceiver headsetReceiverReceiver;
    private HeadsetBluetoothServiceListener bluetoothServiceListener;
    private static HeadsetManager instance;

    private HeadsetManager() {
    }

    /**
     * Meant to be called once per instance. Each call replaces the receiver and listener fields,
     * and clearHeadsetListener unregisters only the receiver held in headsetReceiverReceiver.
     */
    public void initHeadsetListener() {
        Log.i(TAG + " init()");
        headsetReceiverReceiver = new HeadsetJackBroadcastReceiver();
        bluetoothServiceListener = new HeadsetBluetoothServiceListener();

        LvgApplication.getContext().registerReceiver(headsetReceiverReceiver, HeadsetJackBroadcastReceiver.getIntentFilter());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on devices without Bluetooth, and then only the receiver
        // supplies updates.
        if (bluetoothAdapter != null) {
            bluetoothHeadsetConnected = (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
            // The proxy arrives later, asynchronously, in onServiceConnected.
            bluetoothAdapter.getProfileProxy(LvgApplication.getContext(), bluetoothServiceListener, BluetoothHeadset.HEADSET);
        }
    }

    public static HeadsetManager getInstance() {
        if (instance == null) {
            instance = new HeadsetManager();
        }
        return instance;
    }

    private static HeadsetManager getInstanceIfExist() {
        return instance;
    }

    public static void clearHeadsetListener() {
        if (instance == null) {
            return;
        }
        HeadsetManager instance = HeadsetManager.getInstanceIfExist();
        if (instance == null) {
            return;
        }

        // A failed unregister is ignored, and the field is cleared either way.
        if (instance.headsetReceiverReceiver != null) {
            try {
                LvgApplication.getContext().unregisterReceiver(instance.headsetReceiverReceiver);
            } catch (Exception e) {
                // Nothing to do.
            } finally {
                instance.headsetReceiverReceiver = null;
            }
        }
        if (instance.bluetoothServiceListener != null) {
            if (instance.bluetoothServiceListener.handler != null) {
                // Pending polls are removed before the handler is nulled. The Runnable's handler
                // null checks then stop it from posting again if it runs once more.
                instance.bluetoothServiceListener.handler.removeCallbacksAndMessages(null);
                instance.bluetoothServiceListener.handler = null;
            }
            instance.bluetoothServiceListener.checkBluetoothConnectedDevicesCommand = null;
            if (instance.bluetoothAdapter != null) {
                instance.bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, instance.bluetoothServiceListener.proxy);
            }
            instance.bluetoothServiceListener = null;
        }
        // The local variable shadows the static field, so the class name is needed here to clear
        // the singleton.
        HeadsetManager.instance = null;
    }

    public static boolean isBluetoothHeadsetConnected() {
        Log.i(TAG + " isBluetoothHeadsetConnected() = " + bluetoothHeadsetConnected);
        return bluetoothHeadsetConnected;
    }

    public static boolean isHeadsetConnected() {
        // The wired state is queried twice, once for the log line and once for the result.
        Log.i(TAG + " isHeadsetConnected = " + (isJackHeadsetConnected() || bluetoothHeadsetConnected));
        return isJackHeadsetConnected() || bluetoothHeadsetConnected;
    }

    private static boolean isJackHeadsetConnected() {
        Log.i(TAG + " isJackHeadsetConnected()");
        // Read live from AudioManager on every call and never cached.
        return ((AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    private static class HeadsetBluetoothServiceListener implements BluetoothProfile.ServiceListener {

        private BluetoothProfile proxy;
        /**
         * Interval in milliseconds between polls for connected Bluetooth devices.
         */
        private static final long DELAY = 500;
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Posts itself again while the proxy lists no connected device. Once one appears, it
         * stops, sets the flag true and posts an event. It never sets the flag false.
         */
        private Runnable checkBluetoothConnectedDevicesCommand = new Runnable() {

            @Override
            public void run() {
                if (proxy.getConnectedDevices().isEmpty()) {
                    if (handler != null) {
                        handler.postDelayed(checkBluetoothConnectedDevicesCommand, DELAY);
                    }
                } else {
                    if (handler != null) {
                        handler.removeCallbacks(this);
                    }
                    Log.i(TAG + " HeadsetBluetoothServiceListener - run() - headsetConnected = true");
                    bluetoothHeadsetConnected = true;
                    EventBus.getDefault().post(new EventHeadsetState(true));
                }
            }
        };

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Connections for other profiles are ignored.
            if (profile == BluetoothHeadset.HEADSET) {
                this.proxy = proxy;

                // No connected devices listed yet: poll again after a delay.
                if (this.proxy.getConnectedDevices().isEmpty()) {
                    if (handler != null) {
                        // Removing first keeps a repeated connection from starting a second poll
                        // chain.
                        handler.removeCallbacks(checkBluetoothConnectedDevicesCommand);
                        handler.postDelayed(checkBluetoothConnectedDevicesCommand, DELAY);
                    }
                } else {
                    Log.i(TAG + " HeadsetBluetoothServiceListener - onServiceConnected - headsetConnected = true");
                    bluetoothHeadsetConnected = true;
                    EventBus.getDefault().post(new EventHeadsetState(true));
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(TAG + " HeadsetBluetoothServiceListener - onServiceDisconnected - headsetConnected = false");
            if (profile == BluetoothHeadset.HEADSET) {
                // The event posted below reports false even if a wired headset is plugged in,
                // because it reflects Bluetooth only.
                bluetoothHeadsetConnected = false;
                if (handler != null) {
                    handler.removeCallbacks(checkBluetoothConnectedDevicesCommand);
                }
                EventBus.getDefault().post(new EventHeadsetState(false));
            }
        }

    }

    private static class HeadsetJackBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG + " HeadsetJackBroadcastReceiver - onReceive()");
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                // Only the final connected and disconnected states change the flag. Intermediate
                // states return without posting.
                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothHeadsetConnected = (state == BluetoothProfile.STATE_CONNECTED);
                    EventBus.getDefault().post(new EventHeadsetState(bluetoothHeadsetConnected));
                }
                return;
            }
            // Any other action in the filter posts the wired state read from AudioManager. The
            // intent's extras and the Bluetooth flag are not used.
            EventBus.getDefault().post(new EventHeadsetState(isJackHeadsetConnected()));
        }

        static IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            return filter;
        }

    }

}
