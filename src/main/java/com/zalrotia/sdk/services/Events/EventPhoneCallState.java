/*
 * Turns a raw phone call state into one of this class's own codes and posts it on the default
 * EventBus 1.5 seconds later from the main thread. The static post method runs checkState first
 * and then schedules the event, so every posted event carries a value already normalised by that
 * switch.
 */
package com.zalrotia.sdk.services.Events;

import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class EventPhoneCallState {

    public static final int CALL_STATE_IDLE = 0;
    public static final int CALL_STATE_RINGING  = 1;
    public static final int CALL_STATE_OFFHOOK = 2;
    public static final int INCOMING_CALL_WAS_REJECTED = 3;
    public static final int ANSWERED_CALL_WAS_ENDED = 4;
    public static final int ANSWERED_CALL_IS_ACTIVE = 5;

    /**
     * Source retention means the compiler discards this annotation, so it has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallState {

    }

    private final int currentState;

    public EventPhoneCallState(int currentState) {
        this.currentState = currentState;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * The event is built inside the delayed lambda, so it reaches subscribers on the main looper
     * about 1500 ms after this call returns, not at once.
     */
    public static void post(int state){
        int convertedState = checkState(state);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> EventBus.getDefault().post(new EventPhoneCallState(convertedState)),
                1500);

    }

    /**
     * Maps the telephony ringing and off-hook constants and the codes 3 and 4 to the matching
     * constants of this class; any other input goes to CALL_STATE_IDLE, so 0 gives 0 and 5 also
     * gives 0.
     */
    private static int checkState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                state = CALL_STATE_RINGING;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                state = CALL_STATE_OFFHOOK;
                break;
            case INCOMING_CALL_WAS_REJECTED:
                state = INCOMING_CALL_WAS_REJECTED;
                break;
            case ANSWERED_CALL_WAS_ENDED:
                state = ANSWERED_CALL_WAS_ENDED;
                break;
            default:
                state = CALL_STATE_IDLE;
                break;
        }
        return state;
    }


}
