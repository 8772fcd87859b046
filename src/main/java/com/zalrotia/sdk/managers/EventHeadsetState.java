/*
 * Immutable EventBus event from HeadsetManager that carries whether a headset is connected, and
 * logs that value when it is created.
 */
package com.zalrotia.sdk.managers;

import com.zalrotia.sdk.utils.Log;

public class EventHeadsetState {

    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_MAX = 1;
    private final boolean headsetConnected;

    public EventHeadsetState(boolean headsetConnected) {
        Log.d("HeadsetStateChanged", "Headset plug in: " + headsetConnected);
        this.headsetConnected = headsetConnected;
    }

    /**
     * @return the headsetConnected
     */
    public boolean isHeadsetConnected() {
        return headsetConnected;
    }
}
