/*
 * Binds the widgets of a camera and streaming screen, shows or hides them from the stream
 * configuration, the app work status and settings in CommonSingleton, and passes user actions to a
 * CameraViewCallback. The constructor stores the callback, then setRoot must be called with the
 * inflated root view: it looks up every widget, sets up the top bar, back, measurement, snapshot
 * and pitch gauge controls, and wires the listeners. The public update methods use fields that
 * setRoot assigns, so they depend on that call having happened with a non-null root. When this
 * object is added as a lifecycle observer, onResume installs the pitch sensor callback that fills
 * the gauge text.
 */
package camera2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.ar.ArStarter;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.PitchGaugeEvent;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.LvgSensorManager;
import com.zalrotia.sdk.utils.StorageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class Camera2View implements LifecycleObserver {

    //top bar
    private CircleImageView civSdk3ProfileAvatar;
    private TextView tvCustomerName;
    private ImageView mSpeedTestBtn;
    private View mBackBtn;
    private TextView mBackButtonTitle;
    private View mStreamBtn;
    private ImageView mStreamBtnImg;
    private View mSnapshotBtn;
    private ImageView mSnapshotImage;
    private View mDummyStreamBtn;
    private View mDummySnapshotBtn;
    private View mLeftEaMenu;
    private View mTorchBox;
    private View mTorchEa;
    private View mHintBox;
    private TextView mHintTv;
    private TextView mRotationWarning;
    private TextView mBatteryWarning;
    private TextView mMessageBox;
    private TextView mTimerTxt;
    private TextView mDemoCodeTxt;
    private ImageView ivAudioIcon;
    private View mTimerBox;
    private View mDemoCodeBox;
    private View vSeparator;
    private View rlAvatar;
    private View mHangUp;

    private View pitchGauge;
    private View pitchGaugeBtn;
    private View pitchGaugeView;
    private TextView pitchGaugeValue;
    private TextView pitchGaugeValueDecimal;
    private TextView pitchGaugeDegree;
    private RadioGroup pitchGaugeMode;
    private RadioButton pitchGaugeModeStandard;
    private RadioButton pitchGaugeModeMetric;
    /**
     * Torch toggle state held by the view. flashClicked flips it, and showFlashButtonEnabled
     * overwrites it so that state pushed from outside decides what the next click toggles from.
     */
    private boolean isFlashButtonChecked = false;
    /**
     * Set through setOnMeasurementsClick; while it is null, a tap on the measurement box does
     * nothing.
     */
    private View.OnClickListener onMeasurementsClick;

    /**
     * May be null. Every use checks it, and streamConfig falls back to a default
     * StreamActivityConf when it is null.
     */
    private CameraViewCallback callback;
    private final Handler mainHandler;

    public Camera2View(CameraViewCallback callback) {
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The activated state and the background are switched together. processBatteryEvent calls this
     * with false to reset the stream button to its idle look when nothing is recording.
     */
    public void updateUI(boolean isStreaming) {
        mStreamBtn.setActivated(isStreaming);
        if (isStreaming) {
            mStreamBtn.setBackgroundResource(R.drawable.camera_on_bg_selector);
        } else {
            mStreamBtn.setBackgroundResource(R.drawable.bg_camera_selector);
        }
    }

    /**
     * A null code leaves the previously shown demo code in place, while the timer text is always
     * replaced.
     */
    public void updateTimerAndDemoCode(String timerStr, String code) {
        mTimerTxt.setText(timerStr);
        if (code != null) {
            mDemoCodeTxt.setText(code);
        }
    }

    public void showHangUpButton() {
        mHangUp.setVisibility(View.VISIBLE);
    }

    public void hideHangUpButton() {
        mHangUp.setVisibility(View.GONE);
    }

    /**
     * A null root returns before any field is assigned, so the other public methods that touch
     * views then have nothing to work on.
     */
    public void setRoot(View root, AppCompatActivity activity) {

        if (root == null) {
            return;
        }

        mBackBtn = root.findViewById(R.id.btnBack);
        mBackButtonTitle = root.findViewById(R.id.back_txt);
        mStreamBtn = root.findViewById(R.id.stream_btn);
        mStreamBtnImg = root.findViewById(R.id.stream_btn_img);
        // The same configured start-stream visibility also drives the hint box and the dummy
        // stream button, so all three agree.
        mStreamBtn.setVisibility(streamConfig().getStartStreamVisibility());
        mSnapshotBtn = root.findViewById(R.id.snapshot_btn);
        mSnapshotImage = root.findViewById(R.id.snapshot);

        mHintBox = root.findViewById(R.id.hint_box);
        mHintBox.setVisibility(View.GONE);
        mHintTv = root.findViewById(R.id.hint_tv);
        // The hint is shown only until hintSeen is stored as true, which happens when the stream
        // button or the hint box itself is tapped.
        if (!CommonSingleton.getInstance().getAppSetting().isHintSeen()) {
            selectButtonHintMessage();
        }
        mDummyStreamBtn = root.findViewById(R.id.dummy_stream_btn);
        mDummySnapshotBtn = root.findViewById(R.id.dummy_snapshot_btn);
        mLeftEaMenu = root.findViewById(R.id.left_menue_layout);
        mTorchBox = root.findViewById(R.id.torch_box);
        // Both torch views call flashClicked, and showFlashButtonEnabled activates both of them,
        // so they stay in step whichever one is tapped.
        mTorchBox.setOnClickListener(v -> flashClicked());
        mTorchEa = root.findViewById(R.id.flash_light);
        mTorchEa.setOnClickListener(v -> flashClicked());
        pitchGauge = root.findViewById(R.id.gauge_btn);
        pitchGaugeBtn = root.findViewById(R.id.gauge);
        pitchGaugeView = root.findViewById(R.id.pitch_gauge_view);
        CommonUtils.setTextNormalSize(root.findViewById(R.id.pitch_gauge_description), R.dimen.pitch_gauge_description_text_size);
        pitchGaugeValue = root.findViewById(R.id.pitch_gauge_value);
        pitchGaugeValueDecimal = root.findViewById(R.id.pitch_gauge_value_decimal);
        pitchGaugeDegree = root.findViewById(R.id.pitch_gauge_degree);
        pitchGaugeMode = root.findViewById(R.id.pitch_gauge_mode_group);
        pitchGaugeModeStandard = root.findViewById(R.id.pitch_gauge_mode_standard);
        pitchGaugeModeMetric = root.findViewById(R.id.pitch_gauge_mode_metric);
        pitchGaugeModeStandard.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.pxNotScaledByDimension(R.dimen.pitch_gauge_button_text_size));
        pitchGaugeModeMetric.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.pxNotScaledByDimension(R.dimen.pitch_gauge_button_text_size));
        mRotationWarning = root.findViewById(R.id.rotate_screen_warning);
        mBatteryWarning = root.findViewById(R.id.battery_warning);
        mMessageBox = root.findViewById(R.id.message_box);
        mTimerTxt = root.findViewById(R.id.timer_txt);
        ivAudioIcon = root.findViewById(R.id.audio_status);
        mTimerBox = root.findViewById(R.id.timer_box);
        mDemoCodeBox = root.findViewById(R.id.demo_code_box);
        mDemoCodeTxt = root.findViewById(R.id.demo_code_txt);
        TextFormatterUtils.setTextNormalSize(mTimerTxt, R.dimen.camera_screen_corner_element_padding_text_size);
        TextFormatterUtils.setTextNormalSize(mDemoCodeTxt, R.dimen.camera_screen_corner_element_padding_text_size);

        Typeface typefaceMedium = Typeface.createFromAsset(getCtx().getAssets(), getCtx().getString(R.string.typeface_avenir_next_ltpro_medium));
        Typeface typefaceBold = Typeface.createFromAsset(getCtx().getAssets(), getCtx().getString(R.string.typeface_avenir_next_ltpro_bold));

        mTimerTxt.setTypeface(typefaceMedium);
        mDemoCodeTxt.setTypeface(typefaceMedium);

        View sdk3TopBar = root.findViewById(R.id.view_pro3_top_bar);
        sdk3TopBar.setVisibility(View.VISIBLE);
        mSpeedTestBtn = root.findViewById(R.id.btnSdk3SpeedTest);
        tvCustomerName = root.findViewById(R.id.tvSdk3CustomerName);
        civSdk3ProfileAvatar = root.findViewById(R.id.civSdk3ProfileAvatar);
        vSeparator = root.findViewById(R.id.vSeparator);
        rlAvatar = root.findViewById(R.id.rlAvatar);

        tvCustomerName.setTypeface(typefaceMedium);
        mHangUp = root.findViewById(R.id.hang_up_box_with_torch);

        // These steps run after all lookups because they read the fields assigned above;
        // setListeners in particular attaches handlers to mHintBox, pitchGaugeBtn and mHangUp.
        initTopBar();
        initBackButton();
        initMeasureButton(root);
        setListeners(activity);
        setSnapshotButtonBackground();
        setPitchGauge();
    }

    private void initTopBar() {

        // The separator is hidden only when the speed test button is GONE. An INVISIBLE button
        // keeps the separator.
        mSpeedTestBtn.setVisibility(streamConfig().getSpeedTestVisibility());
        if (mSpeedTestBtn.getVisibility() == View.GONE) {
            vSeparator.setVisibility(View.GONE);
        }

        // With no user profile, or in offline mode, the avatar is hidden and the name comes from
        // the title or the ticket. Otherwise the avatar is loaded and the short profile name is
        // shown, and the visibility of the name view is left as it is.
        if (streamConfig().getUserProfile() == null || CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
            rlAvatar.setVisibility(View.GONE);
            tvCustomerName.setVisibility(View.VISIBLE);
            setCustomerName(tvCustomerName);
        } else {
            ImageUtils.loadSmallUserAvatar(civSdk3ProfileAvatar, streamConfig().getUserProfile(),
                    R.drawable.ic_user_vector, R.drawable.ic_user_vector);
            tvCustomerName.setText(TextFormatterUtils.userProfileDisplayedShortName(streamConfig().getUserProfile()));
        }

        // Kept to a single line ending in an ellipsis, so a long name cannot wrap inside the top
        // bar.
        tvCustomerName.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        tvCustomerName.setSingleLine(true);
        tvCustomerName.setEllipsize(TextUtils.TruncateAt.END);
    }

    private void initMeasureButton(View root) {
        View ivMeasurements = root.findViewById(R.id.measurement_box);
        if (ivMeasurements != null) {
            // A null result is treated the same as false, and the measurement box is hidden.
            ArStarter.checkDeviceSupportAr(arApproved -> {
                if (arApproved == null || !arApproved) {
                    ivMeasurements.setVisibility(View.GONE);
                    return;
                }
                boolean uiOpsLogMeasurements = CommonSingleton.getInstance().getServerSetting().isMeasurementsEnabled();
                Claims ticket = Claims.getSelectedCurrentTicket();
                // A ticket that is not local uses its own measurements flag; with no ticket or a
                // local one, the server setting decides. For example, a server ticket with
                // measurements off hides the box even when the server setting is on.
                boolean msEnabledForUiOps = (ticket != null && !ticket.isLocal()) ? ticket.isMeasurementsEnabled() : uiOpsLogMeasurements;
                if (!msEnabledForUiOps) {
                    ivMeasurements.setVisibility(View.GONE);
                    return;
                }
                // Even when measurements are allowed, the box shows only when photos are not taken
                // as attachments.
                ivMeasurements.setVisibility(!streamConfig().isTakePhotoAsAttachment() ? View.VISIBLE : View.GONE);
                ivMeasurements.setOnClickListener(view -> onMeasurementsClick(view));
            });

        }
    }

    private void setCustomerName(TextView tvCustomerName) {
        Claims claims = Claims.getSelectedCurrentTicket();
        // A non-empty title always wins over the ticket name. With no title and no ticket, the
        // text is left unchanged.
        if (claims != null && TextUtils.isEmpty(streamConfig().getTitle())) {
            tvCustomerName.setText(TextFormatterUtils.ticketName(claims));
        } else if (!TextUtils.isEmpty(streamConfig().getTitle())) {
            tvCustomerName.setText(streamConfig().getTitle());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take in the layout.
     */
    public void hideTimerBox() {
        mTimerBox.setVisibility(View.INVISIBLE);
        mTimerTxt.setVisibility(View.INVISIBLE);
        mDemoCodeBox.setVisibility(View.INVISIBLE);
        mDemoCodeTxt.setVisibility(View.INVISIBLE);
    }

    public void showTimerBox() {
        mTimerBox.setVisibility(View.VISIBLE);
        mTimerTxt.setVisibility(View.VISIBLE);
        // The demo code is shown only in online mode; in any other status it stays invisible.
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
            mDemoCodeBox.setVisibility(View.VISIBLE);
            mDemoCodeTxt.setVisibility(View.VISIBLE);
        } else {
            mDemoCodeBox.setVisibility(View.INVISIBLE);
            mDemoCodeTxt.setVisibility(View.INVISIBLE);
        }
        // The icon is reset to a hidden mic first. An active GSM call shows it with the mobile
        // image, and offline mode makes it visible with whichever image is set. For example,
        // offline with no GSM call shows the mic icon.
        ivAudioIcon.setVisibility(View.GONE);
        ivAudioIcon.setImageResource(R.drawable.ic_mic);

        if (CommonSingleton.getInstance().isGSMCallActive()) {
            ivAudioIcon.setVisibility(View.VISIBLE);
            ivAudioIcon.setImageResource(R.drawable.ic_mobile);
        }

        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
            ivAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    private void selectButtonHintMessage() {
        int startPromtRes = R.string.click_orange_camera;

        // The recording prompt is used only for the PRO variant while offline; every other case
        // keeps the default camera prompt.
        boolean inOfflineMode = LibraryVariants.PRO == CommonSingleton.getInstance().getAppType()
                && WorkStatus.OFFLINE_MODE == CommonSingleton.getInstance().getAppWorkStatus();
        if (inOfflineMode) {
            startPromtRes = R.string.click_orange_camera_record;
        }

        mHintTv.setText(getCtx().getString(startPromtRes));
        // The hint follows the configured stream button visibility, so it stays hidden when the
        // stream button is hidden.
        mHintBox.setVisibility(streamConfig().getStartStreamVisibility());
    }

    private void setListeners(AppCompatActivity activity) {
        // When the memory check fails, an error dialog is shown and nothing else changes: the
        // button state, the hint and the callback are all left alone.
        mStreamBtn.setOnClickListener(view -> {
            if (!StorageUtils.checkDeviceLowMemoryLimit()) {
                LvgDialogs.showErrorAlert(activity, "DeviceMemoryLimit", "", LvgApplication.toString(R.string.lack_free_space), null);
                return;
            }
            setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
            mHintBox.setVisibility(View.GONE);
            // The activated state is flipped before the callback, so the callback receives the new
            // state, where true means start streaming.
            mStreamBtn.setActivated(!mStreamBtn.isActivated());
            // A recording in progress is flagged as stopped by hand before the callback acts on
            // the click.
            if (CommonSingleton.getInstance().isRecording()) {
                CommonSingleton.getInstance().setManualStoppedRecord(true);
            }
            if (callback != null) {
                callback.onStreamButtonClicked(mStreamBtn.isActivated());
            }
        });

        mBackBtn.setOnClickListener(view -> {
            if (callback != null) {
                callback.onBackButtonClicked();
            }
        });

        mSnapshotBtn.setOnClickListener(view -> {
            if (callback != null) {
                callback.onSnapshotButtonClicked();
            }
        });

        mHintBox.setOnClickListener(view -> {
            mHintBox.setVisibility(View.GONE);
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
        });

        pitchGaugeBtn.setOnClickListener(new GaugeClickListener(this));

        // The VoIP call is always dropped and logged. Only when the application type equals 5 is a
        // global stop also done, and the back action is then taken only if the config contains
        // flag 1 and a callback exists.
        mHangUp.setOnClickListener(view -> {
            VoipController.callDrop();
            AuditMobileConnectivityLog.stopVOIPCall();
            if (5 == ApplicationType.getApplicationType()) {
                VoipController.globalStop();
                if (streamConfig().isContainFlag(1))
                    if (callback != null) {
                        callback.onBackButtonClicked();
                    }
            }
        });
    }

    /**
     * Each state pairs an icon with whether the snapshot button takes clicks. DISABLE and
     * TAKING_SNAPSHOT both block clicks and differ only in their icon.
     */
    public enum ButtonTakeSnapshotState {

        ENABLE(R.drawable.ic_photo, true),
        DISABLE(R.drawable.ic_photo_press, false),
        TAKING_SNAPSHOT(R.drawable.ic_photo_disable_press, false);

        public final int resource;
        public final boolean enabled;

        ButtonTakeSnapshotState(int resource, boolean enabled) {
            this.resource = resource;
            this.enabled = enabled;
        }
    }

    /**
     * Returns the callback's config when there is one, otherwise a fresh default. getStreamConfig
     * is called twice here and again on every use, so changes made to a returned default are not
     * kept between calls.
     */
    private StreamActivityConf streamConfig() {
        StreamActivityConf conf = new StreamActivityConf();

        if (callback != null && callback.getStreamConfig() != null) {
            return callback.getStreamConfig();
        }

        return conf;
    }

    private Context getCtx() {
        return LvgApplication.getContext();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // Each resume replaces the previous listener. The pitch arrives in degrees; in standard
        // mode it becomes 12 × tan(pitch), the rise over a run of 12, and the degree sign is
        // hidden. For example, 45° gives 12.0, shown as "12." and "0".
        LvgSensorManager.getInstance(getCtx()).sensorUtilEvents = (pitch) -> {
            pitchGaugeDegree.setVisibility(View.VISIBLE);
            if (!CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric()) {
                pitch = (float) (12 * Math.tan((Math.PI * pitch) / 180));
                pitchGaugeDegree.setVisibility(View.INVISIBLE);
            }
            // Integer division truncates toward zero, so the whole part and the fraction keep the
            // sign of the pitch. For example, -6.93 gives -69 tenths, so -6 and -9; both are shown
            // through Math.abs, as "6." and "9".
            int pitchTenths = Math.round(pitch * 10);
            int pitchValInt = pitchTenths / 10;
            // Rounding to tenths first lets a fraction of .95 or more carry into the whole part.
            // For example, 6.96 gives 70 tenths, so it displays as "7.0".
            int pitchValDecimal = pitchTenths % 10;
            pitchGaugeValue.setText(String.format(Locale.US, "%s.", String.valueOf(Math.abs(pitchValInt))));
            pitchGaugeValueDecimal.setText(String.valueOf(Math.abs(pitchValDecimal)));
        };

        // The sensor is started here only when the gauge was already on. Otherwise
        // GaugeClickListener starts it when the gauge is switched on.
        if (CommonSingleton.getInstance().isPitchGauge()) {
            LvgSensorManager.getInstance(getCtx()).onResume();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {

    }

    /**
     * The back button title is renamed only when the configuration enables it; otherwise the title
     * from the layout stays.
     */
    private void initBackButton() {
        boolean renameButton = CommonSingleton.getInstance().getLvgConf().isRenameBackButtonEnabled();
        if (renameButton) {
            TextFormatterUtils.setNameForBackButton(null, mBackButtonTitle, null);
        }
    }

    private void setSnapshotButtonBackground() {
        if (streamConfig().isPhotoButtonBackgroundEnabled()) {
            mSnapshotBtn.setBackground(getCtx().getDrawable(R.drawable.bg_camera_selector));
        }
    }

    /**
     * When the pitch gauge feature is enabled, the torch box gives way to the left menu, and the
     * gauge button takes its visibility from the config.
     */
    private void setPitchGauge() {
        if (CommonSingleton.getInstance().getLvgConf().isEnablePitchGaugeFeature()) {
            mTorchBox.setVisibility(View.GONE);
            mLeftEaMenu.setVisibility(View.VISIBLE);
        }
        if (CommonSingleton.getInstance().getLvgConf().isEnablePitchGaugeFeature()) {
            pitchGauge.setVisibility(streamConfig().getPitchGaugeVisibility());
        }
        // The initial radio button is checked before the listeners below are attached, so this
        // step does not write the setting back.
        if (CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric()) {
            pitchGaugeModeMetric.setChecked(true);
        } else {
            pitchGaugeModeStandard.setChecked(true);
        }
        pitchGaugeMode.setOnClickListener(v -> {
            CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(!CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric());
        });
        // The change listener stores the unit matching the selected button. For example, selecting
        // metric stores true, and the later onResume callback then shows the value in degrees.
        pitchGaugeMode.setOnCheckedChangeListener((radioGroup, buttonId) -> {
            if (buttonId == R.id.pitch_gauge_mode_standard) {
                CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(false);
                pitchGaugeModeStandard.setChecked(true);
            } else if (buttonId == R.id.pitch_gauge_mode_metric) {
                CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(true);
                pitchGaugeModeMetric.setChecked(true);
            }
        });
    }

    /**
     * Static nested listener that holds the view explicitly so it can reach the view's private
     * widgets and its context.
     */
    private static class GaugeClickListener implements View.OnClickListener {

        private Camera2View root;

        public GaugeClickListener(Camera2View root) {
            this.root = root;
        }

        @Override
        public void onClick(View view) {
            // The metric radio button is synced to the stored setting before the toggle; its
            // change listener then stores that same value again.
            root.pitchGaugeModeMetric.setChecked(CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric());
            final boolean oldPitchGauge = CommonSingleton.getInstance().isPitchGauge();
            // The event carries the state the gauge is about to take, because it is posted before
            // the singleton flag is flipped below.
            EventBus.getDefault().post(new PitchGaugeEvent(!oldPitchGauge));
            if (!CommonSingleton.getInstance().isPitchGauge()) {
                // Switching on marks the button active, shows the gauge, hides the rotation
                // warning and starts the sensor. Switching off reverses this and pauses the
                // sensor.
                root.pitchGaugeBtn.setActivated(true);
                CommonSingleton.getInstance().setIsPitchGauge(true);
                root.pitchGaugeView.setVisibility(View.VISIBLE);
                root.mRotationWarning.setVisibility(View.GONE);
                LvgSensorManager.getInstance(root.getCtx()).onResume();
            } else {
                CommonSingleton.getInstance().setIsPitchGauge(false);
                root.pitchGaugeBtn.setActivated(false);
                root.pitchGaugeView.setVisibility(View.GONE);
                LvgSensorManager.getInstance(root.getCtx()).onPause();
            }
        }
    }

    private void flashClicked(){
        isFlashButtonChecked =! isFlashButtonChecked;
        showFlashButtonEnabled(isFlashButtonChecked);
        if (callback != null) {
            callback.onFlashButtonChecked(isFlashButtonChecked);
        }
    }

    /**
     * Called from outside as well as from flashClicked. The field is brought in line with what is
     * shown, so the next tap toggles from the displayed state.
     */
    public void showFlashButtonEnabled(boolean showEnabled) {
        mTorchBox.setActivated(showEnabled);
        mTorchEa.setActivated(showEnabled);
        if (isFlashButtonChecked != showEnabled) {
            isFlashButtonChecked = showEnabled;
        }
    }

    public void showRotationWarning(int screenRotation) {
        if (mRotationWarning != null) {
            // Only a result of 90 or 270 rotates the warning by that many degrees and shows it;
            // every other value hides it.
            int portraitOrientation = CommonUtils.isPortrait(screenRotation);
            if (portraitOrientation == 90) {
                mRotationWarning.setRotation(portraitOrientation);
                setOrientationWarningVisibility(true);
            } else if (portraitOrientation == 270) {
                mRotationWarning.setRotation(portraitOrientation);
                setOrientationWarningVisibility(true);
            } else {
                setOrientationWarningVisibility(false);
            }
        }
    }

    public void setOrientationWarningVisibility(boolean isVisible) {
        if (mRotationWarning != null) {
            // INVISIBLE rather than GONE keeps the warning's place in the layout.
            int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
            mRotationWarning.setVisibility(visibility);
        }
    }

    /**
     * While charging, the warning is hidden and the real buttons are shown. Otherwise the warning
     * is visible only when the battery is low, and its text switches on the critical flag. For
     * example, low but not critical shows the warning text and keeps the buttons.
     */
    public void processBatteryEvent() {

        if (!CommonSingleton.getInstance().isBatteryCharging()) {
            boolean lowBattery = BatteryChargerManager.isLow();
            boolean criticalBattery = BatteryChargerManager.isCritical();
            mBatteryWarning.setVisibility(lowBattery ? View.VISIBLE : View.GONE);
            mBatteryWarning.setText(criticalBattery ? R.string.lvgLowBatteryCritical
                    : R.string.lvgLowBatteryWarning);

            if (!CommonSingleton.getInstance().isRecording()) {
                updateUI(false);
            }
            // A critical battery swaps the real stream and snapshot buttons for their dummy
            // versions.
            hideOrShowStreamAndSnapshotButtons(criticalBattery);
        } else {
            mBatteryWarning.setVisibility(View.GONE);
            hideOrShowStreamAndSnapshotButtons(false);
        }
    }

    /**
     * The real and dummy buttons swap places. The dummy stream button takes the configured
     * start-stream visibility, so it stays hidden when the stream button is configured hidden.
     */
    public void hideOrShowStreamAndSnapshotButtons(boolean shouldHide) {
        mStreamBtn.setVisibility(shouldHide ? View.GONE : streamConfig().getStartStreamVisibility());
        mSnapshotBtn.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        mDummyStreamBtn.setVisibility(shouldHide ? streamConfig().getStartStreamVisibility() : View.GONE);
        mDummySnapshotBtn.setVisibility(shouldHide ? View.VISIBLE : View.GONE);
    }

    /**
     * Visibility is always applied, but a null or empty message keeps the text that was shown
     * before.
     */
    public void showMessage(boolean showMessageBox, String message) {
        mMessageBox.setVisibility(showMessageBox ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        mMessageBox.setText(message);
    }

    /**
     * The icon, the image's enabled state and the button's clickability all come from the same
     * state, so a disabled button also looks disabled.
     */
    public void setTakeSnapshotButtonState(ButtonTakeSnapshotState state) {
        mSnapshotImage.setImageResource(state.resource);
        mSnapshotImage.setEnabled(state.enabled);
        mSnapshotBtn.setClickable(state.enabled);
    }

    public void setOnMeasurementsClick(View.OnClickListener onMeasurementsClick) {
        this.onMeasurementsClick = onMeasurementsClick;
    }

    /**
     * With no listener set, nothing happens and the AR flag is left untouched. While recording,
     * the flag that the stream must start for AR is set before the listener runs.
     */
    private void onMeasurementsClick(View view) {
        if (onMeasurementsClick != null) {
            if (CommonSingleton.getInstance().isRecording()) {
                CommonSingleton.getInstance().setNeedStartStreamForAR(true);
            }
            onMeasurementsClick.onClick(view);
        }
    }

    /**
     * Implemented by the screen that owns this view. startStream carries the stream button's new
     * activated state, and getStreamConfig may return null, in which case a default config is
     * used.
     */
    public interface CameraViewCallback {

        void onBackButtonClicked();

        void onStreamButtonClicked(boolean startStream);

        void onSnapshotButtonClicked();

        void onFlashButtonChecked(boolean isChecked);

        StreamActivityConf getStreamConfig();
    }

}
