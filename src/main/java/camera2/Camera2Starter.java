package camera2;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Opens a camera2 screen for a claim: selects the claim, sets the work status, starts a fresh
 * StreamActivityResult and starts the screen for a result with the conf attached.
 */
public class Camera2Starter {

    private final Class<? extends Camera2Activity> activityClass;

    public Camera2Starter(Class<? extends Camera2Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public void start(AppCompatActivity activity, int requestCode, StreamActivityConf conf, Long claimId,
                      WorkStatus workStatus) {
        start(activity, requestCode, conf, claimId, workStatus, null);
    }

    /**
     * @param returnActivity the screen opened when the camera screen is left, or null to go back to
     *                       the caller
     */
    public void start(AppCompatActivity activity, int requestCode, StreamActivityConf conf, Long claimId,
                      WorkStatus workStatus, Class returnActivity) {
        // A null claim id keeps the claim that is already selected.
        if (claimId != null) {
            Claims.setSelectCurrentTicketId(claimId);
        }
        // All shared state is set before the screen starts, since Camera2Activity.onCreate reads
        // it.
        CommonSingleton.getInstance().setAppWorkStatus(workStatus);
        // A fresh result replaces any earlier one, so photo counts and the result start from zero.
        CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        // This is overwritten on every start, so null here also clears a return screen left by an
        // earlier start.
        Camera2Activity.returnActivity = returnActivity;

        Intent intent = new Intent(activity, activityClass);
        // Without a conf, Camera2Activity falls back to an SDK3 stream with an empty tag.
        if (conf != null) {
            conf.attachToIntent(intent);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
