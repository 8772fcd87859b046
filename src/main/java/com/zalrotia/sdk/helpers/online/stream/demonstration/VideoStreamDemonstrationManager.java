/*
 * Resets shared demonstration state in CommonSingleton. Starting a stream clears the
 * demonstration. Resuming stops and clears it unless a demo flow choice is pending, then marks
 * streaming off and posts UI events that reset the stream button and show the snapshot-upload
 * alert.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class VideoStreamDemonstrationManager extends BaseDemonstrationManager {

    @Override
    public void onStartStream() {
        CommonSingleton.getInstance().setDemonstration(null);
    }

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
}
