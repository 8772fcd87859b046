/*
 * Connects EventBus phone-call events to a lifecycle owner. It registers on ON_START and
 * unregisters on ON_STOP, so events arrive only while the owner is started. On start, and on some
 * call-state changes, it reapplies the VoIP speaker setting during an active call. It then
 * forwards each state to an optional callback.
 */
package com.zalrotia.sdk.helpers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.voip.VoipController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneEventHelper implements LifecycleObserver {

    public interface IPhoneCallbackEvent {
        void cellPhoneChangeState(int state);
    }

    private IPhoneCallbackEvent callback;

    /**
     * Can be set or replaced at any time; null stops forwarding.
     */
    public void setCallbackActivity(IPhoneCallbackEvent callback) {
        this.callback = callback;

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        // The isRegistered check is needed because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        switchSoundSpeakerIfCallActive();
    }

    private void switchSoundSpeakerIfCallActive() {
        // Re-apply the current speaker setting while a call is active
        if (VoipController.getCallState() == 2)
            VoipController.setSpeakerOn(VoipController.isSpeakerOn());


    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Delivered on the main thread; states 0, 3 and 4 trigger the speaker reapply, and every
     * state, whether handled or not, reaches the callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState eventPhoneCallState) {
        switch (eventPhoneCallState.getCurrentState()) {
            case 0:
            case 3:
            case 4:
                switchSoundSpeakerIfCallActive();
                break;
        }
        if (callback != null) {
            callback.cellPhoneChangeState(eventPhoneCallState.getCurrentState());
        }

    }

}
