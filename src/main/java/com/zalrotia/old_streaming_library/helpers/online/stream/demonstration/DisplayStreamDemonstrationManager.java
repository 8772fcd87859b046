/*
 * On resume or stream start, stops and clears the shared demonstration unless reset is set; resume
 * also turns streaming off and posts UI events for the stream button and a snapshot-upload alert.
 */
package com.zalrotia.old_streaming_library.helpers.online.stream.demonstration;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class DisplayStreamDemonstrationManager extends BaseDemonstrationManager {


    @Override
    public void onResume() {
        if (!reset) {
            CommonSingleton.getInstance().stopDemonstration();
            CommonSingleton.getInstance().setDemonstration(null);
        }
        // Runs whatever reset is, so a resume always leaves the button in the NOT_STREAM state.
        CommonSingleton.getInstance().setStreaming(false);
        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
        EventUpdateUI.postShowDialogSnapshotUploadAlert();

    }

    @Override
    public void onStartStream() {
        if (!reset) {
            CommonSingleton.getInstance().stopDemonstration();
            CommonSingleton.getInstance().setDemonstration(null);
        }
    }
}
