/*
 * Implements both demonstration hooks by only writing a debug log line, so starting or resuming
 * changes no demonstration state.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

import com.zalrotia.sdk.log.debug.DebugStream;

public class DisplayStreamDemonstrationManager extends BaseDemonstrationManager {

    @Override
    public void onStartStream() {
        DebugStream.toLog("DisplayStreamDemonstrationManager onStartStream()");
    }

    @Override
    public void onResume() {
        DebugStream.toLog("DisplayStreamDemonstrationManager onResume()");
    }
}
