/*
 * Lists four stream button states, each paired through getState with a fixed integer code from 1
 * to 4.
 */
package com.zalrotia.sdk.helpers.online;

public enum StreamState {
    STREAMING(1),
    NOT_STREAM(2),
    STARTING_STREAM(3),
    STOPPING_STREAM(4);

    private final int state;

    StreamState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
