/*
 * Gesture states: DEFAULT plus two parallel six-step sets, one prefixed REFRESH_, one LOAD_.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

public enum RefreshStatus {
    DEFAULT,

    REFRESH_BEFORE,
    REFRESH_AFTER,
    REFRESH_READY,
    REFRESH_DOING,
    REFRESH_COMPLETE,
    REFRESH_CANCEL,

    LOAD_BEFORE,
    LOAD_AFTER,
    LOAD_READY,
    LOAD_DOING,
    LOAD_COMPLETE,
    LOAD_CANCEL
}
