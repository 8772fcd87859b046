package camera2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the camera2 screens: hosts Camera2Fragment in R.id.camera2_container and gives the
 * subclass recording, snapshots, flash, battery, rotation and UI events. Started by
 * Camera2Starter.
 */
public abstract class Camera2Activity extends LvgBaseActivity implements Camera2Fragment.Camera2Callback {

    private static final String TAG = Camera2Activity.class.getSimpleName();

    /**
     * Set by Camera2Starter: the screen opened when this one is left, or null.
     */
    static Class returnActivity = null;

    protected StreamActivityConf conf;
    private Camera2Fragment cameraFragment;
    private OrientationEventListener orientationListener;

    /**
     * Gets the JPEG bytes of a snapshot and the id of the video being recorded (null when not
     * recording). Called on the camera's image thread.
     */
    public interface SnapshotCallback {
        void onSnapshotTaken(byte[] data, Long offlineId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(obtainResLayout());

        // With no conf in the intent, the screen runs as an SDK3 stream with an empty picture tag.
        conf = StreamActivityConf.getFromIntent(getIntent());
        if (conf == null) {
            conf = new StreamActivityConf.Builder()
                    .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                    .setPictureTag("")
                    .build();
        }
        // A result already set, such as the one Camera2Starter creates, is kept, so its counts
        // survive. Only a missing one is created here.
        if (CommonSingleton.getInstance().getStreamActivityResult() == null) {
            CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        }
        // A null tag is stored as an empty string.
        CommonSingleton.getInstance().getStreamActivityResult().setTag(conf.getPictureTag() == null ? "" : conf.getPictureTag());
        getLifecycle().addObserver(new BatteryChargerManager());

        // A recreated activity finds the fragment the system restored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.camera2_container);
        if (fragment instanceof Camera2Fragment) {
            cameraFragment = (Camera2Fragment) fragment;
        } else {
            cameraFragment = Camera2Fragment.getNewInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.camera2_container, cameraFragment).commit();
        }
        // This is set in both branches, so a restored fragment also calls back into this new
        // activity instance rather than the destroyed one.
        cameraFragment.setCallback(this);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The warning is left alone while the pitch gauge shows.
                if (orientation == ORIENTATION_UNKNOWN || CommonSingleton.getInstance().isPitchGauge()) {
                    return;
                }
                // Every type other than SDK3_STREAM gets the SDK2 warning.
                if (conf.getStreamSdkType() == StreamActivityConf.StreamSdkType.SDK3_STREAM) {
                    setRotationWarningForSdk3(orientation);
                } else {
                    setRotationWarningForSdk2(orientation);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is only enabled when a sensor can report orientation; disable() in onPause
        // is called either way.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        processBatteryEvent();
        // The configured message is shown on every resume, for the conf's time.
        if (!TextUtils.isEmpty(conf.getMessage())) {
            TextView messageBox = findViewById(R.id.message_box);
            messageBox.setText(conf.getMessage());
            messageBox.setVisibility(View.VISIBLE);
            messageBox.postDelayed(() -> messageBox.setVisibility(View.GONE), conf.getShowMessageTime());
        }
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fragment hears of the back press first, then a running recording is stopped, so the
        // result read next includes it.
        cameraFragment.onBackButtonPressed();
        if (cameraFragment.isRecording()) {
            stopRecording();
        }
        StreamActivityResult result = CommonSingleton.getInstance().getStreamActivityResult();
        if (result != null) {
            // The result must be set before finish() below, or the caller does not receive it.
            setResult(result.getResultForActivity(), result.putResultToIntent(new Intent()));
        }
        if (returnActivity != null) {
            Intent back = new Intent(getApplicationContext(), returnActivity);
            Claims claim = Claims.getSelectedCurrentTicket();
            if (claim != null) {
                // the return screen shows the claim the camera shot for
                back.putExtra("claimIdBundle", claim.getTicketId());
            }
            startActivity(back);
            // The field is static and outlives this screen. It is cleared so a later start without
            // a return screen does not reuse this one.
            returnActivity = null;
        }
        finish();
    }

    /**
     * Layout for setContentView. It must contain R.id.camera2_container and R.id.message_box.
     */
    protected abstract int obtainResLayout();

    /**
     * The rotation warning of the SDK3 screen, for the device orientation in degrees.
     */
    protected abstract void setRotationWarningForSdk3(int orientation);

    protected abstract void setRotationWarningForSdk2(int orientation);

    /**
     * The battery state changed (also called on each resume).
     */
    protected abstract void processBatteryEvent();

    protected abstract void handleEventUpdateUI(EventUpdateUI eventUpdateUI);

    /**
     * The camera came back while a recording was paused and the user chose to go on.
     */
    protected abstract void resumeRecordingAfterPause();

    /**
     * The paused recording is given up: its file was already saved when it paused.
     */
    protected void cancelRecordingAfterPause() {
        cameraFragment.cancelRecordingAfterPause();
    }

    public void startRecording() {
        // A start request while recording is ignored.
        if (!cameraFragment.isRecording()) {
            cameraFragment.prepareRecord();
        }
    }

    public void stopRecording() {
        cameraFragment.stopRecord();
    }

    public boolean isFlashSupported() {
        return cameraFragment.isFlashSupported;
    }

    public void setFlashEnabled(boolean enabled) {
        cameraFragment.setFlashEnabled(enabled);
    }

    /**
     * Takes a snapshot with the given tag when the camera may be used and no other snapshot is
     * being saved.
     */
    public void takeSnapshotIfGranted(String pictureTag) {
        // Without camera permission only a toast is shown; no snapshot event is posted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.no_permissions_available), Toast.LENGTH_SHORT).show();
            return;
        }
        // A tap while an earlier snapshot is still being saved is dropped silently.
        if (CommonSingleton.getInstance().isSnapshoterBusy()) {
            return;
        }
        EventUpdateUI.postTakeSnapshot();
        cameraFragment.takeSnapshot((data, offlineId) -> saveSnapshot(data, offlineId, pictureTag));
    }

    /**
     * Saves the picture and its preview and queues them for upload, linked to the video being
     * recorded; as an attachment when the conf asks for one.
     */
    private void saveSnapshot(byte[] data, Long offlineId, String pictureTag) {
        // The flag covers the whole save and is cleared in finally, also after an early return or
        // an exception.
        CommonSingleton.getInstance().setSnapshoterBusy(true);
        try {
            String fileMain = PhotoHelper.saveSnapshotFile(this, data);
            String filePreview = PhotoHelper.saveSnapshotFilePreview(data);
            // If either file is missing, the photo is not counted and no upload entry is made.
            if (fileMain == null || filePreview == null) {
                EventUpdateUI.postSaveSnapshotError();
                return;
            }
            CommonSingleton.getInstance().getStreamActivityResult().incPhotoCount();
            Claims ticket = Claims.getSelectedCurrentTicket();
            // With no selected claim the photo is still saved and queued, only without starting
            // the offline demonstration.
            if (ticket != null) {
                CommonSingleton.getInstance().startOfflineDemonstration(ticket);
            }
            // The upload type follows the conf; offlineId links the photo to the video being
            // recorded, or is null.
            int type = conf.isTakePhotoAsAttachment() ? UploadFiles.TYPE_ATTACHMENTS : UploadFiles.TYPE_PHOTO;
            UploadFiles.savePhotoAsUploadFile(fileMain, type, filePreview, pictureTag, offlineId, null, null);
            EventUpdateUI.postTakeSnapshotResult(true);
        } catch (Exception e) {
            Log.e(TAG, "snapshot not saved: " + e.getMessage());
            EventUpdateUI.postSaveSnapshotError();
        } finally {
            CommonSingleton.getInstance().setSnapshoterBusy(false);
        }
    }

    /**
     * After a pause during a recording the camera reopens here: the user may go on with the
     * demonstration while it is still valid.
     */
    @Override
    public void onCameraOpened(boolean openedByResume) {
        // A first open, not caused by a resume, needs no decision.
        if (!openedByResume) {
            return;
        }
        Claims ticket = Claims.getSelectedCurrentTicket();
        // With no claim, or an expired demonstration, the paused recording is given up without
        // asking the user.
        if (ticket == null || !CommonSingleton.getInstance().isOfflineDemonstrationValid(ticket)) {
            cancelRecordingAfterPause();
            return;
        }
        LvgDialogs.showResumeRecordingDialog(this, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                resumeRecordingAfterPause();
            }

            @Override
            public void cancel() {
                cancelRecordingAfterPause();
            }
        });
    }

    /**
     * Delivered on the main thread, since the subclass handlers touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI eventUpdateUI) {
        handleEventUpdateUI(eventUpdateUI);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(BatteryEvent event) {
        processBatteryEvent();
    }
}
