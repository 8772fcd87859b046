/*
 * Tracks whether a wired headset is plugged in. onResume registers this receiver for headset-plug
 * broadcasts. Each broadcast updates an atomic flag and then notifies the optional listener.
 * onPause unregisters the receiver and drops the listener, so the listener must be set again after
 * each resume. Failures to register or unregister are printed, not thrown.
 */
package com.zalrotia.sdk.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class HeadphoneControl extends BroadcastReceiver {

    private final String TAG = HeadphoneControl.class.getName();
    /**
     * Stays false until the first broadcast arrives.
     */
    private AtomicBoolean isHeadsetPresent = new AtomicBoolean(false);

    public interface OnPlugHeadphone {
        void state(boolean isPlug);
    }

    private OnPlugHeadphone onPlugHeadphone;

    private void updateOnPlugHeadphone(Boolean isPlug) {
        isHeadsetPresent.set(isPlug);
        if (onPlugHeadphone != null) {
            onPlugHeadphone.state(isHeadsetPresent.get());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // The extra is 0 for unplugged and 1 for plugged; -1 marks it missing.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    Log.d(TAG, "Headset unplug");
                    updateOnPlugHeadphone(false);
                    break;
                case 1:
                    Log.d(TAG, "Headset plug");
                    updateOnPlugHeadphone(true);
                    break;
                // Any other value, including a missing extra, counts as unplugged.
                default:
                    Log.d(TAG, "Can't get headset status, set headset unplug");
                    updateOnPlugHeadphone(false);
            }
        }
    }

    public void onResume(AppCompatActivity activity) {
        try {
            IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Headset plug is a sticky broadcast, so registering usually delivers the current
            // state at once.
            activity.registerReceiver(this, receiverFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause(AppCompatActivity activity) {
        try {
            // If unregistering throws, for example when the receiver was never registered, the
            // next line is skipped and the listener is kept.
            activity.unregisterReceiver(this);
            onPlugHeadphone = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live flag, so holders see later updates.
     */
    public AtomicBoolean IsHeadsetPresent(){
        return isHeadsetPresent;
    }

    public void setOnPlugHeadphone(OnPlugHeadphone onPlugHeadphone) {
        this.onPlugHeadphone = onPlugHeadphone;
    }
}
