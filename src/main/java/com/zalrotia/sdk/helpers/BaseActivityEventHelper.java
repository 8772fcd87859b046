/*
 * Ties EventBus registration to a lifecycle, registering on ON_START and unregistering on ON_STOP.
 * On start and on call states 0, 3 and 4 it re-applies the speaker setting while VoipController
 * reports state 2. Every received state is passed on to the optional callback.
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

public class BaseActivityEventHelper implements LifecycleObserver {

    private IPhoneCallbackEvent callback;


    public BaseActivityEventHelper(){

    }

    public void setCallbackActivity(IPhoneCallbackEvent callback){
        this.callback = callback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart(){
        // EventBus throws when a subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        switchSoundSpeakerIfCallActive();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop(){
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }


    /**
     * Re-applies the current speaker state while a call is active (call state 2).
     */
    private void switchSoundSpeakerIfCallActive(){
        if(VoipController.getCallState() == 2)
            VoipController.setSpeakerOn(VoipController.isSpeakerOn());
    }


    /**
     * Delivered on the main thread; subscribed only between ON_START and ON_STOP.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState event) {
        switch (event.getCurrentState()) {
            case 0:
            case 3:
            case 4: {
                switchSoundSpeakerIfCallActive();
            }
            break;
        }
        // The callback is optional and receives every state, including those that skip the speaker
        // step.
        if(callback != null)
            callback.cellPhoneChangeState(event.getCurrentState());
    }
    public interface IPhoneCallbackEvent {
        void cellPhoneChangeState(int currentState);
    }
}
