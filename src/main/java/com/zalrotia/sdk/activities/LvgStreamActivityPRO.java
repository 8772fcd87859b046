package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.WebRTCVideoStream;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

/**
 * Live stream screen: the stream screen of StreamActivityBASE whose camera is published over
 * WebRTC (WebRTCVideoStream). It reports through its result whether photos or videos were taken.
 */
public class LvgStreamActivityPRO extends StreamActivityBASE {
    /**
     * The screen that back opens instead of the previous one; static like StreamActivityBASE's,
     * each start overwrites it.
     */
    private static Class returnActivity = null;

    private WebRTCVideoStream videoStream;

    /**
     * Opens the stream screen for the claim (its local id, selected as the current ticket) in the
     * given work status; the caller gets the result under requestCode.
     */
    public static void start(AppCompatActivity activity, int requestCode, StreamActivityConf conf, Long claimId, WorkStatus workStatus) {
        start(activity, requestCode, conf, claimId, workStatus, null);
    }

    public static void start(AppCompatActivity activity, int requestCode, StreamActivityConf conf, Long claimId,
                             WorkStatus workStatus, Class returnActivity) {
        // Set even when null, so a return screen left by an earlier start is not kept.
        LvgStreamActivityPRO.returnActivity = returnActivity;
        if (claimId != null) {
            // A null id leaves the current ticket as it was.
            Claims.setSelectCurrentTicketId(claimId);
        }
        CommonSingleton.getInstance().setAppWorkStatus(workStatus);
        // A fresh result for each start, so photos or videos from an earlier stream do not count
        // toward this one's result.
        CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        Intent intent = new Intent(activity, LvgStreamActivityPRO.class);
        if (conf != null) {
            conf.attachToIntent(intent);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the stream screen as the only one of a new task, as StreamActivityBASE.start does,
     * with the default configuration that initViews builds; back then opens returnActivity.
     */
    public static void start(AppCompatActivity activity, Class returnActivity) {
        LvgStreamActivityPRO.returnActivity = returnActivity;
        Intent intent = new Intent(activity, LvgStreamActivityPRO.class);
        // CLEAR_TASK works only together with NEW_TASK. With both, this screen is the only one in
        // its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // conf is read from the intent in initViews, which super.onCreate has run.
        videoStream = new WebRTCVideoStream(this, R.id.publisher_view, conf);
        uiStream = videoStream;
    }

    @Override
    public void onBackPressed() {
        // a running stream stops as its stop button stops it, while its video is still known
        if (isStreaming()) {
            uiStream.toggleStream(new EventToggleStream());
        }
        if (returnActivity == null) {
            super.onBackPressed();
            return;
        }
        // Going to returnActivity ends the current demonstration.
        CommonSingleton.getInstance().setDemonstration(null);
        startActivity(new Intent(getApplicationContext(), returnActivity));
        // Cleared so that a later instance started without a return screen falls back to plain
        // back.
        returnActivity = null;
        finish();
    }

    /**
     * Every way out of the screen hands the caller the stream result: RESULT_OK once a photo or
     * video was taken.
     */
    @Override
    public void finish() {
        StreamActivityResult result = CommonSingleton.getInstance().getStreamActivityResult();
        if (result != null) {
            // Must come before super.finish, because a result set after finishing is not delivered
            // to the caller.
            setResult(result.getResultForActivity(), result.putResultToIntent(new Intent()));
        }
        super.finish();
    }

    /**
     * A stream still running when the screen goes away is stopped and its session disconnected.
     */
    @Override
    protected void onDestroy() {
        // Only on a real finish. A destroy for a configuration change leaves the stream running.
        if (isFinishing() && videoStream != null && videoStream.getStreamState() != StreamState.NOT_STREAM) {
            videoStream.forceStop();
        }
        super.onDestroy();
    }
}
