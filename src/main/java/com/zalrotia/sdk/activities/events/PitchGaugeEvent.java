/*
 * Event holding one enabled flag, fixed at construction and read through isNewEnabledState.
 */
package com.zalrotia.sdk.activities.events;

public class PitchGaugeEvent {

    boolean newEnabledState;

    public PitchGaugeEvent(boolean enabled) {
        this.newEnabledState = enabled;
    }

    public boolean isNewEnabledState() {
        return newEnabledState;
    }


}
