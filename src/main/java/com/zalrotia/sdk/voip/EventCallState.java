/*
 * Call state event posted on the default EventBus. The three factories build the allowed
 * combinations, with -1 in fields that do not apply: a non-idle state alone, idle with a
 * completion type, or idle with error completion plus an error type.
 */
package com.zalrotia.sdk.voip;

import org.greenrobot.eventbus.EventBus;

public class EventCallState {

    public int state;
    public int completeType;
    public int errorType;

    public EventCallState(int state, int completeType, int errorType) {
        this.state = state;
        this.completeType = completeType;
        this.errorType = errorType;
    }

    // State 0 is idle
    public static void send(int callState) {
        // Idle has to go through sendComplete or sendError so that it carries a completion type.
        if (callState == 0) {
            throw new IllegalArgumentException("IDLE state must have CallCompleteType");
        }

        EventCallState event = new EventCallState(callState, -1, -1);
        EventBus.getDefault().post(event);
    }

    // Complete type 5 is an error completion
    public static void sendComplete(int completeType) {
        // Error completion has to go through sendError so that an error type is attached.
        if (completeType == 5) {
            throw new IllegalArgumentException("IDLE ERROR state must have CallErrorType");
        }

        EventCallState event = new EventCallState(0, completeType, -1);
        EventBus.getDefault().post(event);
    }

    public static void sendError(int errorType) {
        EventCallState event = new EventCallState(0, 5, errorType);
        EventBus.getDefault().post(event);
    }
}
