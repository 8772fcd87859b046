package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;

/**
 * What a stream screen needs to start, stop, toggle and handle calls, audio and screen-capture
 * results.
 */
public interface UIDisplay {

    /**
     * Method to start any initializing of components during creation of the activity stream
     */
    void start();

    /**
     * Terminate this stream with postUpdate display GUI if needed
     * All manual intersection should be implemented here(manual discontinuation by user, etc.)
     *
     * @param postUpdate Need notification about stop to UI
     */
    void stop(boolean postUpdate);

    /**
     * The event of shutting down the stream by any of the initiators
     *
     * @see DisplayRecord#processStopStream(EventStopStream)
     */
    void processStopStream(EventStopStream event);

    /**
     * Handles a heartbeat event posted for the running stream.
     */
    void processHeartBeat(EventHeartbeat event);

    /**
     * Toggle stream play
     */
    void toggleStream(EventToggleStream event);

    /**
     * Called when stream interrupted by GSM call
     */
    void processGSMCall();

    /**
     * Turns sound capture on for the current stream or recording.
     */
    void enableAudio();

    void disableAudio();

    /**
     * Gives the manager that tracks the demonstration for this display.
     */
    BaseDemonstrationManager getDemonstrationManager();

    /**
     * Get id of the recorded video in the local database
     *
     * @return Id of the upload file, or null if there is none
     */
    @Nullable Long getVideoIdFromDB();

    /** Callback for start service for result. */
    Intent sendIntent();

    /** Notifying about starting screen sharing service. */
    void setIntentResult(int resultCode, Intent data);
}
