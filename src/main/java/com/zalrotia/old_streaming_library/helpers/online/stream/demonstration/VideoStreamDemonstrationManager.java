/*
 * A variant whose resume checks the singleton's demo-flow flag instead of reset, and whose stream
 * start only clears the demonstration. It extends the SDK's BaseDemonstrationManager, not the one
 * in this package.
 */
package com.zalrotia.old_streaming_library.helpers.online.stream.demonstration;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class VideoStreamDemonstrationManager
        extends com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager {


    @Override
    public void onResume() {

        if (!CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
            CommonSingleton.getInstance().stopDemonstration();
            CommonSingleton.getInstance().setDemonstration(null);
        }
        CommonSingleton.getInstance().setStreaming(false);
        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
        EventUpdateUI.postShowDialogSnapshotUploadAlert();
    }

    @Override
    public void onStartStream() {
        // Unlike resume, this clears the reference without calling stopDemonstration first.
        CommonSingleton.getInstance().setDemonstration(null);
    }
}
