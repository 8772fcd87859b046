/*
 * Feeds a single PhoneStateReceiver instance a sequence of phone-state broadcasts and collects the
 * EventPhoneCallState events it posts on the default EventBus. The same raw IDLE state maps to
 * different events depending on the broadcasts before it, so the test checks the translation over
 * a whole sequence.
 */
package com.zalrotia.sdk.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A GSM call turns the app's audio off while off hook and back on when it ends; a call that only
 * rang ends as rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class PhoneStateReceiverTest {

    public static class Listener {
        final List<Integer> states = new ArrayList<>();

        @Subscribe
        public void onState(EventPhoneCallState event) {
            states.add(event.getCurrentState());
        }
    }

    @Test
    public void callBroadcastsBecomeCallStates() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        PhoneStateReceiver receiver = new PhoneStateReceiver();
        // Two calls: the first rings and goes idle without being answered, the second rings, is
        // answered and ends.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            receiver.onReceive(LvgApplication.getContext(),
                    new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        }
        // Lets anything the receiver posted or delayed on the main looper be delivered before the
        // listener is unregistered.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Unregistering keeps this listener off the default bus, which lives beyond this test.
        EventBus.getDefault().unregister(listener);

        // The first IDLE, coming straight after RINGING, becomes INCOMING_CALL_WAS_REJECTED; the
        // second, coming after OFFHOOK, becomes CALL_STATE_IDLE.
        assertEquals(Arrays.asList(EventPhoneCallState.CALL_STATE_RINGING, EventPhoneCallState.INCOMING_CALL_WAS_REJECTED,
                EventPhoneCallState.CALL_STATE_RINGING, EventPhoneCallState.CALL_STATE_OFFHOOK,
                EventPhoneCallState.CALL_STATE_IDLE), listener.states);
    }
}
