package com.zalrotia.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.utils.Log;

/**
 * Turns the GSM call broadcasts into EventPhoneCallState: ringing, off hook, and on the return to
 * idle either a rejected call (it only rang) or idle (a call ended, which turns audio back on).
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateReceiver";

    /**
     * The state of the previous broadcast; the platform sends each change once to every receiver.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A repeated state posts nothing.
        if (state == null || state.equals(lastState)) {
            return;
        }
        Log.d(TAG, "Phone state " + lastState + " -> " + state);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            EventPhoneCallState.post(TelephonyManager.CALL_STATE_RINGING);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            EventPhoneCallState.post(TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // RINGING then IDLE posts a rejected call; RINGING, OFFHOOK, IDLE posts
            // CALL_STATE_IDLE.
            EventPhoneCallState.post(TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)
                    ? EventPhoneCallState.INCOMING_CALL_WAS_REJECTED
                    : TelephonyManager.CALL_STATE_IDLE);
        }
        // Any non-null state is remembered, even one that posted nothing.
        lastState = state;
    }
}
