/*
 * Four stream lifecycle states, each with a fixed int code from 1 to 4 returned by getState.
 */
package com.zalrotia.old_streaming_library.helpers.online;

public enum StreamState {
    STREAMING(1),
    NOT_STREAM(2),
    STARTING_STREAM(3),
    STOPPING_STREAM(4);

    private int state;

    StreamState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
