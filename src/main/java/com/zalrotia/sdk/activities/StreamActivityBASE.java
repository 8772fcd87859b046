/*
 * Runs a full-screen stream screen that adds a VoIP check-in switch, an incoming-call box, a
 * snapshot-upload counter and alert, and handling of remote commands on top of
 * LvgStreamBaseActivity. onCreate sets up the window and calls initViews, initListeners and init
 * in that order, then may check in automatically from a stored "checkin" deep link. The switch
 * listener is built once and cached. It asks VoipController to check in or out, and on failure it
 * detaches itself while reverting the switch so the revert does not start another request. The
 * static start methods store the return and error-return activity classes that onBackPressed and
 * runAuthScreen later read, so these values are shared by every instance. Call-state,
 * remote-activation and alert events arrive through EventBus subscriptions on the main thread.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.HeadphoneControl;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.deeplink.AutoCheckInObject;
import restmodule.deeplink.BaseDeepLink;

@Deprecated
public class StreamActivityBASE extends LvgStreamBaseActivity {
    /**
     * Passed as the caller tag each time the upload job is started, here on create, resume and
     * pause.
     */
    private static final String TAG = StreamActivityBASE.class.getSimpleName();

    private RelativeLayout rlCheckInBox;
    private View mCallBox;
    private View mCallAnswerBtn;
    private View mCallDeclineBtn;
    SwitchCompat mCheckoutSwitch;
    private View vSyncFileAlert;
    private TextView tvSyncFileCounter;
    private TextView tvSyncCount;
    private Button bnSyncFileOK;

    /**
     * Filled lazily by getCheckedChangeListener, so every detach and reattach of the switch
     * listener reuses this one instance.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    /**
     * Static, so it is shared by every instance; onPause pauses it only while it plays, and
     * hideIncomingCall stops, releases and clears it.
     */
    private static MediaPlayer mPlayer;
    private HeadphoneControl headphoneControl;

    /**
     * Set by start on each launch and read and cleared by onBackPressed.
     */
    private static Class returnActivity = null;
    /**
     * Set only by the three-argument start and cleared on back; when non-null, a failed deep-link
     * check-in or an expired check-in sends the user through runAuthScreen.
     */
    private static Class errorReturnActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stream_base);

        // The order matters: initListeners and init both use views that initViews looks up, such
        // as mCheckoutSwitch and rlCheckInBox.
        initViews();
        initListeners();
        init();

        LvgUploadJobService.startImmediately(TAG);

        BaseDeepLink baseDeepLink = CommonSingleton.getInstance().getBaseDeepLink();
        if (baseDeepLink != null) {
            if (baseDeepLink.isAction("checkin")) {
                // A null code skips the automatic check-in and leaves the deep link stored in
                // CommonSingleton.
                String code = baseDeepLink.createObject(AutoCheckInObject.class).getCode();
                if (code != null) {
                    // The listener is detached so that setChecked calls in the callbacks below do
                    // not fire another check-in or checkout; each path that ends normally
                    // reattaches it.
                    mCheckoutSwitch.setOnCheckedChangeListener(null);
                    VoipController.checkinWithGcm(this, code, new VoipController.OnCheckinListener() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> {
                                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                                CommonSingleton.getInstance().setDemonstration(null);
                                mCheckoutSwitch.setChecked(true);
                                mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinONTextAppearance);
                                mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());
                                // The deep link is cleared only on success; a failure leaves it
                                // stored.
                                CommonSingleton.getInstance().setBaseDeepLink(null);
                            });
                        }

                        @Override
                        public void onFail() {
                            runOnUiThread(() -> {
                                if (errorReturnActivity != null) {
                                    // In this branch the switch listener stays detached, and
                                    // runAuthScreen leaves this screen through the error-return
                                    // activity.
                                    runAuthScreen();
                                }
                                else {
                                    // The Handler is created inside runOnUiThread, so it binds to
                                    // the main looper and the reset runs 100 ms later on the UI
                                    // thread.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        mCheckoutSwitch.setChecked(false);
                                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinOFFTextAppearance);
                                        mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());
                                    }, 100);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * When checked, applies the ON style at once and checks in with a null code, which is the
     * manual check-in, not a deep-link one. When unchecked, applies the OFF style and checks out.
     * The style is changed before the result arrives, and each failure callback restores both the
     * checked state and the style.
     */
    final CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        if (mCheckedChangeListener == null) {
            mCheckedChangeListener = (buttonView, isChecked) -> {
                if (isChecked) {
                    mCheckoutSwitch.setSwitchTextAppearance(this, R.style.SwitchCheckinONTextAppearance);
                    VoipController.checkinWithGcm(this, null, new VoipController.OnCheckinListener() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> {
                                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                                CommonSingleton.getInstance().setDemonstration(null);
                            });
                        }

                        @Override
                        public void onFail() {
                            runOnUiThread(() -> {
                                final Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    // Detaching first keeps setChecked(false) from reaching the
                                    // unchecked branch and starting a checkout.
                                    mCheckoutSwitch.setOnCheckedChangeListener(null);
                                    mCheckoutSwitch.setChecked(false);
                                    mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinOFFTextAppearance);
                                    mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());
                                }, 100);
                            });
                        }
                    });
                } else {
                    mCheckoutSwitch.setSwitchTextAppearance(this, R.style.SwitchCheckinOFFTextAppearance);
                    VoipController.checkout(new VoipController.OnCheckinListener() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> {
                                // While the stream button is activated, the snapshot button stays
                                // enabled after a successful checkout.
                                if (!mStreamBtn.isActivated()) {
                                    setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            runOnUiThread(() -> {
                                // Detach before reverting to checked so this listener is not
                                // called again to start a new check-in request.
                                mCheckoutSwitch.setOnCheckedChangeListener(null);
                                mCheckoutSwitch.setChecked(true);
                                mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinONTextAppearance);
                                mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());
                            });
                        }
                    }, this);
                }
            };
        }
        return mCheckedChangeListener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plugging headphones turns the speaker off, and unplugging turns it back on.
        headphoneControl.onResume(this);
        headphoneControl.setOnPlugHeadphone((plugged) -> {
            if (plugged) {
                VoipController.setSpeakerOn(false);
            } else {
                VoipController.setSpeakerOn(true);
            }
        });

        VoipController.initUI();
        // Notifications are off while this screen is in the foreground; onPause turns them back
        // on.
        VoipController.enableNotification(false);
        // The snapshot button starts disabled. It is enabled only when the user is checked in and
        // the check-in timestamp has not expired; an expired check-in triggers a checkout instead.
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
        if (VoipController.isCheckedIn()) {
            if (CommonSingleton.getInstance().isExpireCheckInTimestamp()) {
                VoipController.checkout(new VoipController.OnCheckinListener() {
                    @Override
                    public void onSuccess() {
                        // Unlike the other callbacks, this listener does not post to the UI
                        // thread. The switch listener is detached around setChecked(false) so its
                        // checkout branch does not run.
                        mCheckoutSwitch.setOnCheckedChangeListener(null);
                        mCheckoutSwitch.setChecked(false);
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinOFFTextAppearance);
                        mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());
                        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
                        if (errorReturnActivity != null) {
                            runAuthScreen();
                        }
                    }

                    @Override
                    public void onFail() {
                        mCheckoutSwitch.setChecked(true);
                        mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinONTextAppearance);
                    }
                }, getApplicationContext());
            } else {
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
            }
        }
        LvgUploadJobService.startImmediately(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        headphoneControl.onPause(this);

        // Only a player that is playing is paused; hideIncomingCall is the place that releases it.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        VoipController.enableNotification(true);

        AudioManager am = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is returned to normal whenever the screen pauses.
        am.setMode(AudioManager.MODE_NORMAL);

        LvgUploadJobService.startImmediately(TAG);
    }

    @Override
    protected void processEventUpdateUI(EventUpdateUI event) {
        // For SNAPSHOT_UPLOAD_COUNT with a count of 3, the badge shows "3", becomes visible, and
        // the alert text is formatted with 3; a count of 0 hides both the badge and the alert. For
        // SNAPSHOT_UPLOAD_ALERT, only the alert text and its visibility change.
        switch (event.element) {
            case SNAPSHOT_UPLOAD_COUNT: {
                tvSyncCount.setText(String.valueOf(event.snapshotCount));
                tvSyncCount.setVisibility(event.snapshotCount != 0 ? View.VISIBLE : View.GONE);
                // Locale.US keeps number formatting the same whatever the device locale is.
                tvSyncFileCounter.setText(String.format(Locale.US, getString(R.string.dialog_snapshot_upload_count), event.snapshotCount));
                if (event.snapshotCount == 0) {
                    vSyncFileAlert.setVisibility(View.GONE);
                }
                break;
            }
            case SNAPSHOT_UPLOAD_ALERT: {
                tvSyncFileCounter.setText(String.format(Locale.US, getString(R.string.dialog_snapshot_upload_count), event.snapshotCount));
                vSyncFileAlert.setVisibility(event.snapshotCount != 0 ? View.VISIBLE : View.GONE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void processSpeedTestOnClick() {
        startActivity(new Intent(this, LvgSpeedTestActivity.class));
    }

    /**
     * Info clicks are ignored on this screen.
     */
    @Override
    protected void processInfoOnClick() {
    }

    @Override
    protected void initViews() {
        super.initViews();

        mCheckoutSwitch = findViewById(R.id.checkin_mode);
        // The inverted thumb selector and the track drawable replace whatever the layout supplies.
        mCheckoutSwitch.setThumbResource(R.drawable.switch_thumb_inverted_selector_base);
        mCheckoutSwitch.setTrackResource(R.drawable.switch_track);
        mCallBox = findViewById(R.id.call_box);
        mCallAnswerBtn = findViewById(R.id.call_answer_box);
        mCallDeclineBtn = findViewById(R.id.call_decline_box);
        rlCheckInBox = findViewById(R.id.checkin_box);
        vSyncFileAlert = findViewById(R.id.vSyncFileAlert);
        tvSyncFileCounter = findViewById(R.id.tvSyncFileCounter);
        tvSyncCount = findViewById(R.id.tvSyncCount);
        bnSyncFileOK = findViewById(R.id.bnSyncFileOK);
    }

    @Override
    protected void init() {
        super.init();
        headphoneControl = new HeadphoneControl();
        // The check-in box is hidden when VoIP is disabled in the configuration or the application
        // type is 5; the switch and its listener are still set up.
        if (!CommonSingleton.getInstance().getLvgConf().isVOIPEnabled() || ApplicationType.getApplicationType() == 5) {
            rlCheckInBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The initial state is set before the listener is attached, so this setChecked does not
        // start a check-in.
        mCheckoutSwitch.setChecked(VoipController.isCheckedIn());
        if (VoipController.isCheckedIn()) {
            mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinONTextAppearance);
        } else {
            mCheckoutSwitch.setSwitchTextAppearance(StreamActivityBASE.this, R.style.SwitchCheckinOFFTextAppearance);
        }
        mCheckoutSwitch.setOnCheckedChangeListener(getCheckedChangeListener());

        mCallAnswerBtn.setOnClickListener((view) -> {
            VoipController.incomingCallAnswer();
            // Answering also records the start of a VoIP call in the audit log.
            AuditMobileConnectivityLog.startVOIPCall();
        });
        mCallDeclineBtn.setOnClickListener((view) -> VoipController.incomingCallDecline());

        bnSyncFileOK.setOnClickListener((v) -> vSyncFileAlert.setVisibility(View.GONE));
        tvSyncCount.setOnClickListener((v) -> {
            // Tapping the badge asks for the upload dialog only while not streaming.
            if (!CommonSingleton.getInstance().isStreaming()) EventUpdateUI.postShowDialogSnapshotUploadAlert();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoteActivation(EventRemoteActivation eventRemoteActivation) {
        // Each flag is handled on its own, so one event may take a snapshot, prompt for GPS and
        // switch the flashlight together.
        if (eventRemoteActivation.takeSnapshotAction) takeSnapshotIfMemoryIsAvailable(null);
        if (eventRemoteActivation.enableGPS) {
            if (!LvgLocationManager.isEnabledGPS()) {
                // The GPS dialog appears only when GPS is currently off.
                LvgDialogs.showEnableGPSDialog(this, "EnableGPSDialog", null);
            }
        }
        if (eventRemoteActivation.flashlightTurnOn) {
            // The flashlight is changed only when its state differs from the one requested, so
            // repeated events are harmless.
            if (!isFlashlight()) turnFlashlight(true);
        }
        if (eventRemoteActivation.flashlightTurnOff) {
            if (isFlashlight()) turnFlashlight(false);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallState(EventCallState event) {
        // A visible notification is dismissed before every call-state update, so the connecting
        // message below replaces any earlier one.
        if (mMessageBox.getVisibility() == View.VISIBLE) dismissNotification();
        // State 4 hides the incoming-call box, state 3 also shows the connecting message, and
        // state 0 resolves the completion message; other states change only the hang-up button.
        switch (event.state) {
            case 4:
                hideIncomingCall();
                break;
            case 3: {
                showNotification(getString(R.string.voip_call_connecting));
                hideIncomingCall();
                break;
            }
            case 0: {
                getMessageByCompleteType(event.completeType, event.errorType);
                break;
            }
            default:
        }
        // The hang-up button is shown only for states 3 and 2 and hidden for every other state.
        if (event.state == 3 || event.state == 2) {
            showHangUpButton();
        } else {
            hideHangUpButton();
        }
    }

    /**
     * Maps completeType 3 to the completed message and 5 to the error message for errorType; any
     * other value gives null. For example, completeType 5 with errorType 2 returns the internet
     * error string.
     */
    private String getMessageByCompleteType(int completeType, int errorType) {
        String message;
        switch (completeType) {
            case 3: {
                message = getString(R.string.voip_call_completed);
                break;
            }
            case 5: {
                message = getMessageByError(errorType);
                break;
            }
            default: {
                message = null;
                break;
            }
        }
        return message;
    }

    /**
     * Error types 0 to 3 each have their own message; any other value, including negative ones,
     * falls back to the unknown-error string.
     */
    private String getMessageByError(int errorType) {
        String message;
        switch (errorType) {
            case 1:
                message = getString(R.string.voip_call_error_disconnect);
                break;
            case 3:
                message = getString(R.string.voip_call_error_twilio);
                break;
            case 0:
                message = getString(R.string.voip_call_error_connecting);
                break;
            case 2:
                message = getString(R.string.voip_call_error_internet);
                break;
            default:
                message = getString(R.string.voip_call_error_unknown);
        }
        return message;
    }

    private void onCallStateForVoip(int state, final String callerNumberDisplay) {
        switch (state) {
            case 2:
                VoipController.voiceCallAccepted();
                break;
            case 0:
                VoipController.voiceCallDeclined();
                break;
            default:
                break;
        }
    }

    /**
     * The player is stopped and released only if it is playing, and it is cleared so that later
     * checks see null. enableUI then turns the controls back on.
     */
    private void hideIncomingCall() {
        mCallBox.setVisibility(View.GONE);
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        enableUI();
    }

    @Override
    protected void disableUI() {
        super.disableUI();
        // The switch and hang-up button are disabled together with the base controls, so no
        // check-in change can happen while the UI is disabled.
        mCheckoutSwitch.setEnabled(false);
        mHangUpBtn.setEnabled(false);
    }

    @Override
    protected void enableUI() {
        super.enableUI();
        mCheckoutSwitch.setEnabled(true);
        mHangUpBtn.setEnabled(true);
        // The snapshot button's state is recomputed, not simply enabled.
        updateTakeSnapshotButtonState();
    }

    @Override
    protected void backAction() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Clearing this makes the error redirect apply only to a launch made through the
        // three-argument start.
        errorReturnActivity = null;
        // Without a return activity, normal back handling runs. With one, that activity is
        // started, the field is cleared so it is used once, and this screen finishes.
        if (null == returnActivity) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(getApplicationContext(), returnActivity));
            returnActivity = null;
            finish();
        }
    }

    /**
     * Stores the error-return class before delegating, so it is in place when the new instance
     * checks in.
     */
    public static void start(AppCompatActivity activity, Class activityClass, Class returnErrorActivity) {
        StreamActivityBASE.errorReturnActivity = returnErrorActivity;
        start(activity, activityClass);
    }

    public static void start(AppCompatActivity activity, Class activityClass) {
        // Overwritten on every launch, including with null, so an earlier value never carries
        // over.
        returnActivity = activityClass;
        // A fresh result object replaces any previous one in CommonSingleton before the screen
        // opens.
        StreamActivityResult streamActivityResult = new StreamActivityResult();
        CommonSingleton.getInstance().setStreamActivityResult(streamActivityResult);
        final Intent intent = new Intent(activity, StreamActivityBASE.class);
        // NEW_TASK with CLEAR_TASK starts the screen as the root of a fresh task, so back handling
        // depends on returnActivity rather than on earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK2_BASE_STREAM)
                .setPictureTag("")
                .build();
        // The configuration marks the launch as the SDK2 base stream type and travels as intent
        // extras.
        if (streamActivityConf != null) streamActivityConf.attachToIntent(intent);
        activity.startActivity(intent);
    }

    /**
     * Builds the same intent and fresh result object as start but returns the intent without
     * launching it, and leaves both static return classes unchanged.
     */
    public static Intent getNotificationIntent(Context context) {
        StreamActivityResult streamActivityResult = new StreamActivityResult();
        CommonSingleton.getInstance().setStreamActivityResult(streamActivityResult);
        final Intent intent = new Intent(context, StreamActivityBASE.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK2_BASE_STREAM)
                .setPictureTag("")
                .build();
        if (streamActivityConf != null) streamActivityConf.attachToIntent(intent);
        return intent;
    }

    /**
     * Callers call this only when errorReturnActivity is non-null. It starts that activity with
     * NEW_TASK and CLEAR_TOP, then shows the check-in-expired alert; this screen finishes only
     * after OK is tapped.
     */
    protected void runAuthScreen() {
        dismissCommonAlert();
        Intent intent = new Intent(this, errorReturnActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // show alert dialog

        LvgDialogs.showErrorAlert(this, "base_stream_activity_show_error", "", getString(R.string.checkin_time_expired), new LvgDialogs.OnOk() {
            @Override
            public void ok() {
                finish();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // check permissions
        if (!PermissionUtil.checkPermissions(getApplicationContext(), Injection.injectPermissions())) {
            LvgBasePermissionActivity.starter(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEventAlert(EventAlert event) {
        // Only INFO alerts are shown here, as an info dialog; every other type is ignored.
        switch (event.type) {
            case INFO:
                LvgDialogs.showErrorAlert(getActivity(), "stream_activity_base", getString(R.string.info), event.message, null);
                break;
            default:
                break;
        }
    }
}
