/*
 * String constants for stream status notifications, each value being its constant's name in lower
 * case.
 */
package com.zalrotia.old_streaming_library.helpers.online;

/**
 * Different kind of notification which would like to notify the status and last situation for application 
 */
public class ServerStreamStatusNotify {

    public static final String SNAPSHOT_TAKEN                  = "snapshot_taken";

    /**
     * Bandwidth and connection outcomes: a refused start, a quality change, a stop and a broken
     * stream.
     */
    public static final String CANNOT_START_LOW_BANDWIDTH      = "cannot_start_low_bandwidth";
    public static final String ADJUSTING_STREAMING_QUALITY     = "adjusting_streaming_quality";
    public static final String STOPPED_LOW_BANDWIDTH           = "stopped_low_bandwidth";
    public static final String STREAM_BROKEN                   = "stream_broken";

    /**
     * Reasons a stream ended, from the user's side or from a stopped heartbeat.
     */
    public static final String USER_CLOSED_APPLICATION         = "user_closed_application";
    public static final String USER_STOPPED_STREAM             = "user_stopped_stream";
    public static final String HEARTBEAT_STOPPED               = "heartbeat_stopped";
    public static final String USER_LEFT_STREAM                = "user_left_stream";
}
