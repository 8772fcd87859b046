/*
 * Base camera-streaming screen that binds the stream, snapshot, torch, hang-up, pitch-gauge,
 * orientation-warning, battery-warning and subscriber views, and keeps them in step with the
 * stream state. A StreamActivityConf taken from the intent, or built as a default, decides which
 * top bar and buttons exist and which are shown; it is saved in the instance state and re-attached
 * to the intent when the screen is recreated. Taps post EventBus events such as EventToggleStream,
 * while incoming EventUpdateUI, BatteryEvent and EventSubscriber events are handled on the main
 * thread to drive processStreamState, the snapshot button and the top bars. Short status texts go
 * through HandlerActivity, which shows them in the message box and clears them with a delayed NONE
 * message. Subclasses supply info, speed-test and extra UI-event handling through the abstract
 * hooks.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.events.PitchGaugeEvent;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.adapters.SubscriberAdapter;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgSensorManager;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk.utils.StorageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LvgStreamBaseActivity extends LvgStreamDebugActivity {
    public static final String TAG_STREAM_UI = "VideoUI";
    public static final String BUNDLE_STREAM_CONFIG = "BUNDLE_STREAM_CONFIG";
    /**
     * Compared, ignoring case, against the timer text of INFO_STREAM events in offline mode; when
     * the timer reads exactly this value the controls that were disabled when recording started
     * are re-enabled through actionStreaming.
     */
    private static final String RECORD_UI_ENABLE_DELAY = "00:02";

    // region [Fields]
    protected TextView batteryWarning;
    protected HandlerActivity mHandler;
    protected Handler mEnableHandler;
    /**
     * How long, in milliseconds, a CONF_MESSAGE stays in the message box before the handler clears
     * it; onResume replaces the 15000 default with the value from conf whenever conf carries a
     * message.
     */
    protected int confShowMessageTime = 15000;
    protected StreamActivityConf conf;
    protected CircleImageView civSdk3ProfileAvatar;
    protected View vPro2TopBar;
    protected View vPro3TopBar;
    protected View rlAvatar;
    protected View vSeparator;
    protected View vSubscriberTopBar;
    protected View mSnapshotLayout;
    protected FrameLayout snapshotButtonFrameLayout;
    protected ImageView mSnapshotImg;
    protected View mDummySnapshotBtn;
    protected View mDummyStreamBtn;
    protected View mStreamBtn;
    protected ImageView ivAudioIcon;
    protected View mHangUpBtn;
    protected TextView pitchGaugeValue;
    protected TextView pitchGaugeValueDecimal;
    protected TextView pitchGaugeDegree;
    protected TextView pitchGaugeDescription;

    /**
     * Wall-clock time of the last accepted snapshot tap, used by SnapshotClickListener to drop
     * taps that come less than one second later.
     */
    private long lastPhotoTime;

    // toggle stream button image
    private ImageView mStreamBtnImg;
    private LinearLayout mBackBtn;
    private TextView mDemoCodeTxt;
    private TextView mTimerTxt;
    private View mTimerBox;
    private View mDemoCodeBox;
    protected TextView mMessageBox;
    private TextView mHintTv;
    private View mHintBox;
    private View vFlashlightOldBtn;
    private View vFlashlightNewBtn;
    private View vDialogInit;
    private View мMeasurementBox;
    private TextView mPoweredByLvgTxt;
    private SubscriberAdapter subscriberAdapter;

    private View vLeftMenu;
    private View pitchGaugeView;
    private View pitchGaugeLeftView;
    private ImageView pitchGaugeBtn;
    private RadioButton pitchGaugeModeStandard;
    private RadioButton pitchGaugeModeMetric;
    private RadioGroup pitchGaugeMode;
    private TextView orientationLeftWarning;
    private TextView orientationRightWarning;
    private TextView orientationWarning;

    private ImageView mSpeedTestBtn;
    private ImageView mTorchImg;

    private View mInfoBtn;

    // Hang up button placed next to the torch
    private View mHangUpBoxWithTorch;
    private View mHangUpBtnWithTorch;
    protected TextView mBackTxt;
    protected ImageView mBackImg;
    private TextView tvCustomerName;
    private CustomOrientationListener orientationListener;
    /**
     * elapsedRealtime of the last accepted stream-button tap; starting at 0 lets the first tap
     * through once the device has been up longer than 1.5 seconds.
     */
    private long doneButtonClickTime = 0;
    /**
     * Non-null only between ADJUST_STREAM_START and ADJUST_STREAM_STOP; while set,
     * processStreamState treats stop and start as a quality restart, shows this text instead of
     * the usual messages and leaves the stream button state alone.
     */
    private String isRestartStreamMsg = null;
    /**
     * Last state passed to processStreamState; TAKE_SNAPSHOT_RESULT is ignored while it is
     * STARTING_STREAM or STOPPING_STREAM.
     */
    private StreamState streamState = StreamState.NOT_STREAM;
    // endregion

    // region [Lifecycle]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the superclass's onCreate so that a configuration saved in the instance
        // state is already back on the intent when StreamActivityConf.getFromIntent is called
        // later.
        restoreBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registers the battery manager as a lifecycle observer of this activity, so it follows
        // this screen's lifecycle callbacks from creation onward.
        getLifecycle().addObserver(new BatteryChargerManager());
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTimerTxt = findViewById(R.id.timer_txt);
        mDemoCodeTxt = findViewById(R.id.demo_code_txt);
        TextFormatterUtils.setTextNormalSize(mTimerTxt, R.dimen.camera_screen_corner_element_padding_text_size);
        TextFormatterUtils.setTextNormalSize(mDemoCodeTxt, R.dimen.camera_screen_corner_element_padding_text_size);
        mDemoCodeBox = findViewById(R.id.demo_code_box);
        mTimerBox = findViewById(R.id.timer_box);
        mMessageBox = findViewById(R.id.message_box);
        mSnapshotImg = findViewById(R.id.snapshot);
        snapshotButtonFrameLayout = findViewById(R.id.snapshotButtonFrameLayout);
        mPoweredByLvgTxt = findViewById(R.id.powered_by_zalrotia);

        mStreamBtn = findViewById(R.id.stream_btn);
        mStreamBtnImg = findViewById(R.id.stream_btn_img);

        mSnapshotLayout = findViewById(R.id.snapshot_btn);
        mDummyStreamBtn = findViewById(R.id.dummy_stream_btn);
        mDummySnapshotBtn = findViewById(R.id.dummy_snapshot_btn);
        mBackBtn = findViewById(R.id.btnBack);
        mTorchImg = findViewById(R.id.torch);
        mHangUpBtn = findViewById(R.id.hang_up_box_base);
        // The BASE variant uses the hang_up_box_base view; every other variant swaps in
        // hang_up_box, and the single click handler below is attached to whichever one was chosen.
        if (LibraryVariants.BASE != CommonSingleton.getInstance().getAppType()) {
            mHangUpBtn = findViewById(R.id.hang_up_box);
        }
        mHangUpBtn.setOnClickListener(v -> {
            VoipController.globalStop();
            AuditMobileConnectivityLog.stopVOIPCall();
        });

        mHangUpBoxWithTorch = findViewById(R.id.hang_up_box_with_torch);
        mHangUpBtnWithTorch = findViewById(R.id.hang_up_with_torch);
        // The torch-side hang-up drops the call and logs it; only for application type 5 does it
        // also stop VoIP globally and, when conf carries flag 1 (the same flag isOpenByCallScreen
        // tests), leave the screen through onBackPressed.
        mHangUpBtnWithTorch.setOnClickListener(v -> {
            VoipController.callDrop();
            AuditMobileConnectivityLog.stopVOIPCall();
            if (5 == ApplicationType.getApplicationType()) {
                VoipController.globalStop();
                if (conf.isContainFlag(1)) {
                    onBackPressed();
                }
            }
        });

        ivAudioIcon = findViewById(R.id.audio_status);

        mBackImg = findViewById(R.id.back_img);
        mBackTxt = findViewById(R.id.back_txt);
        orientationLeftWarning = findViewById(R.id.left_rotate_screen);
        orientationRightWarning = findViewById(R.id.right_rotate_screen);
        orientationWarning = findViewById(R.id.rotate_screen_warning);
        batteryWarning = findViewById(R.id.battery_warning);
        mHintTv = findViewById(R.id.hint_tv);
        mHintBox = findViewById(R.id.hint_box);
        vDialogInit = findViewById(R.id.dialog_init);
        vLeftMenu = findViewById(R.id.left_menue_layout);
        pitchGaugeLeftView = findViewById(R.id.gauge_btn);
        pitchGaugeBtn = findViewById(R.id.gauge);
        vFlashlightOldBtn = findViewById(R.id.torch_box);
        vFlashlightNewBtn = findViewById(R.id.flash_light);
        pitchGaugeView = findViewById(R.id.pitch_gauge_view);
        pitchGaugeDescription = findViewById(R.id.pitch_gauge_description);
        CommonUtils.setTextNormalSize(pitchGaugeDescription, R.dimen.pitch_gauge_description_text_size);
        pitchGaugeValue = findViewById(R.id.pitch_gauge_value);
        pitchGaugeValueDecimal = findViewById(R.id.pitch_gauge_value_decimal);
        pitchGaugeDegree = findViewById(R.id.pitch_gauge_degree);

        pitchGaugeMode = findViewById(R.id.pitch_gauge_mode_group);
        pitchGaugeModeStandard = findViewById(R.id.pitch_gauge_mode_standard);
        pitchGaugeModeMetric = findViewById(R.id.pitch_gauge_mode_metric);
        pitchGaugeModeStandard.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.pxNotScaledByDimension(R.dimen.pitch_gauge_button_text_size));
        pitchGaugeModeMetric.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.pxNotScaledByDimension(R.dimen.pitch_gauge_button_text_size));
        vPro2TopBar = findViewById(R.id.view_pro2_top_bar);
        vPro3TopBar = findViewById(R.id.view_pro3_top_bar);

        мMeasurementBox = findViewById(R.id.measurement_box);

        // With no configuration on the intent, a default one is built whose SDK type follows the
        // app variant and whose picture tag is empty, and a fresh StreamActivityResult is stored
        // so later code that writes the tag has an object to write to.
        conf = StreamActivityConf.getFromIntent(getIntent());
        if (conf == null) {
            StreamActivityConf.StreamSdkType streamSdkType;
            if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
                streamSdkType = StreamActivityConf.StreamSdkType.SDK2_BASE_STREAM;
            } else {
                streamSdkType = StreamActivityConf.StreamSdkType.SDK2_STREAM;
            }
            conf = new StreamActivityConf.Builder()
                    .setStreamSdkType(streamSdkType)
                    .setPictureTag("")
                    .build();
            CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        }

        vSubscriberTopBar = findViewById(R.id.view_subscriber_top_bar);
        RecyclerView rvSubscribers = findViewById(R.id.rvSubscribers);
        rvSubscribers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        subscriberAdapter = new SubscriberAdapter();
        rvSubscribers.setAdapter(subscriberAdapter);

        // Only the views for the configured SDK type are looked up: mInfoBtn is set only for the
        // two SDK2 types, tvCustomerName only for SDK2_STREAM and SDK3_STREAM, and the avatar,
        // separator and avatar container only for SDK3_STREAM. The other fields stay null, which
        // is why later code null-checks mInfoBtn and tvCustomerName.
        switch (conf.getStreamSdkType()) {
            case SDK2_BASE_STREAM:
                mSpeedTestBtn = findViewById(R.id.ivBaseSDK2SpeedTest);
                mInfoBtn = findViewById(R.id.btnBaseSDK2Info);
                break;
            case SDK2_STREAM:
                mSpeedTestBtn = findViewById(R.id.speed_test_btn);
                mInfoBtn = findViewById(R.id.info_btn);
                tvCustomerName = findViewById(R.id.tvSdk2CustomerName);
                break;
            case SDK3_STREAM:
                mSpeedTestBtn = findViewById(R.id.btnSdk3SpeedTest);
                tvCustomerName = findViewById(R.id.tvSdk3CustomerName);
                civSdk3ProfileAvatar = findViewById(R.id.civSdk3ProfileAvatar);
                vSeparator = findViewById(R.id.vSeparator);
                rlAvatar = findViewById(R.id.rlAvatar);
                break;
            default:
                throw new RuntimeException("Stream activity configuration: StreamSdkType must set ");
        }

        initSpeedTest();
    }

    // region [Speed test]
    protected void initSpeedTest() {
        // Sets the first visibility of the speed-test button from the configured work mode: ONLINE
        // shows it only while the app is in online mode, ALL always shows it and DISABLE hides it.
        // For SDK2_STREAM and SDK3_STREAM, init later replaces this with the visibility from conf.
        LvgConf.WorkMode workMode = CommonSingleton.getInstance().getLvgConf().getSpeedTestWorkMode();
        WorkStatus workStatus = CommonSingleton.getInstance().getAppWorkStatus();
        switch (workMode) {
            case ONLINE:
                mSpeedTestBtn.setVisibility(workStatus == WorkStatus.ONLINE_MODE ? View.VISIBLE : View.GONE);
                break;
            case ALL:
                mSpeedTestBtn.setVisibility(View.VISIBLE);
                break;
            case DISABLE:
                mSpeedTestBtn.setVisibility(View.GONE);
                break;
        }
    }

    // endregion
    @Override
    protected void init() {
        super.init();
        // Both handlers are created on the thread running init and are used by sendMessage,
        // sendEmptyMessage and the snapshot and error cases of onEventUpdateUI, so init must run
        // before any of those.
        mHandler = new HandlerActivity();
        mEnableHandler = new Handler();

        // hide powered by LVG label unless enabled in config
        if (!CommonSingleton.getInstance().getLvgConf().isShowPoweredByLvg()) {
            mPoweredByLvgTxt.setVisibility(View.GONE);
        } else {
            mPoweredByLvgTxt.setVisibility(View.VISIBLE);
        }

        if (!CommonSingleton.getInstance().getLvgConf().isBackBtnEnabled()) {
            mBackBtn.setVisibility(View.GONE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
        }
        Typeface tp = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));
        Typeface tpBold = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_bold));
        mTimerTxt.setTypeface(tp);
        mDemoCodeTxt.setTypeface(tp);
        if (tvCustomerName != null) {
            tvCustomerName.setTypeface(tp);
        }
        mHintBox.setVisibility(View.GONE);

        if (!CommonSingleton.getInstance().getAppSetting().isHintSeen()) {
            selectButtonHintMessage();
        }

        pitchGaugeDescription.setTypeface(tp);
        pitchGaugeValue.setTypeface(tp);
        pitchGaugeValueDecimal.setTypeface(tp);
        pitchGaugeDegree.setTypeface(tp);
        pitchGaugeModeStandard.setTypeface(tpBold);
        pitchGaugeModeMetric.setTypeface(tpBold);
        if (CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric()) {
            pitchGaugeModeMetric.setChecked(true);
        } else {
            pitchGaugeModeStandard.setChecked(true);
        }
        pitchGaugeMode.setOnClickListener(v -> {
            CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(!CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric());
        });
        // Writes the chosen unit to the app setting; on the next init that setting decides which
        // of the two radio buttons starts checked.
        pitchGaugeMode.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.pitch_gauge_mode_standard) {
                CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(false);
                pitchGaugeModeStandard.setChecked(true);
            } else if (checkedId == R.id.pitch_gauge_mode_metric) {
                CommonSingleton.getInstance().getAppSetting().setPitchGaugeMetric(true);
                pitchGaugeModeMetric.setChecked(true);
            }
        });
        // The sensor callback turns the measured angle into the two gauge text views. In metric
        // mode the degrees are shown as they are, with the degree sign; otherwise the angle
        // becomes rise per 12 units of run, tan(angle) times 12, and the degree sign is hidden.
        LvgSensorManager.getInstance(getApplicationContext()).sensorUtilEvents = new LvgSensorManager.LvgSensorManagerEvents() {
            @Override
            public void onChanged(float degrees) {
                pitchGaugeDegree.setVisibility(View.VISIBLE);
                float degreesValue = degrees;
                if (!CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric()) {
                    // Example: 30 degrees gives tan(30 deg) = 0.577, times 12 = 6.93.
                    degreesValue = (float) (Math.tan(degreesValue * Math.PI / 180) * 12);
                    pitchGaugeDegree.setVisibility(View.INVISIBLE);
                }
                // The value is split into a whole part and one rounded decimal digit, both shown
                // without sign. Example: 6.93 gives 6 and round(9.3) = 9, shown as "6." and "9";
                // -6.93 gives -6 and -9, also shown as "6." and "9".
                int fullNumber = (int) degreesValue;
                int decimalNumber = Math.round((degreesValue - fullNumber) * 10);
                pitchGaugeValue.setText(String.format(Locale.US, "%s.", String.valueOf(Math.abs(fullNumber))));
                pitchGaugeValueDecimal.setText(String.valueOf(Math.abs(decimalNumber)));
            }
        };
        // Sensor updates are resumed only when the pitch gauge was already switched on; otherwise
        // GaugeClickListener starts them.
        if (CommonSingleton.getInstance().isPitchGauge()) {
            LvgSensorManager.getInstance(getApplicationContext()).onResume();
        }

        // When the pitch-gauge feature is enabled, the left menu replaces the old torch button;
        // the two PROCEED picture tags checked below switch this back to the old torch button.
        if (CommonSingleton.getInstance().getLvgConf().isEnablePitchGaugeFeature()) {
            vFlashlightOldBtn.setVisibility(View.GONE);
            vLeftMenu.setVisibility(View.VISIBLE);
        }
        if (CommonSingleton.getInstance().getStreamActivityResult() != null && conf != null) {
            CommonSingleton.getInstance().getStreamActivityResult().setTag(MoreObjects.firstNonNull(conf.getPictureTag(), ""));
        }

        if (conf != null && !TextUtils.isEmpty(conf.getMessage())) {
            mHintBox.setVisibility(View.GONE);
        }
        vPro3TopBar.setVisibility(View.GONE);
        vPro2TopBar.setVisibility(View.GONE);

        if ("#ATR_PROCEED".equals(conf.getPictureTag()) || "#COS_PROCEED".equals(conf.getPictureTag())) {
            vFlashlightOldBtn.setVisibility(View.VISIBLE);
            vLeftMenu.setVisibility(View.GONE);
        }

        // The top bars were both hidden above, so only the bar matching the SDK type is shown
        // here; SDK2_BASE_STREAM keeps both hidden.
        switch (conf.getStreamSdkType()) {
            case SDK2_BASE_STREAM:
                vPro2TopBar.setVisibility(View.GONE);
                vPro3TopBar.setVisibility(View.GONE);
                break;
            case SDK2_STREAM:
                vPro2TopBar.setVisibility(View.VISIBLE);
                mSpeedTestBtn.setVisibility(conf.getSpeedTestVisibility());

                tvCustomerName.setVisibility(View.VISIBLE);
                String ticketName = getTicketName();
                // Names of 15 characters or fewer are centred. A non-empty conf title then
                // replaces the ticket name, while the gravity chosen from the ticket name's length
                // is kept.
                if (ticketName.length() <= 15) {
                    tvCustomerName.setGravity(Gravity.CENTER);
                }
                tvCustomerName.setText(ticketName);
                if (!TextUtils.isEmpty(conf.getTitle())) {
                    tvCustomerName.setText(conf.getTitle());
                }

                break;
            case SDK3_STREAM:
                vPro3TopBar.setVisibility(View.VISIBLE);
                mSpeedTestBtn.setVisibility(conf.getSpeedTestVisibility());
                // The separator sits next to the speed-test button, so it is hidden when conf
                // hides that button.
                if (mSpeedTestBtn.getVisibility() == View.GONE) {
                    vSeparator.setVisibility(View.GONE);
                }
                // The avatar and short profile name are used only when conf has a user profile and
                // the app is not offline; otherwise the avatar container is hidden and
                // setCustomerName fills in the ticket name or the title.
                if (conf.getUserProfile() != null && CommonSingleton.getInstance().getAppWorkStatus() != WorkStatus.OFFLINE_MODE) {
                    ImageUtils.loadSmallUserAvatar(civSdk3ProfileAvatar,
                            conf.getUserProfile(),
                            R.drawable.ic_user_vector,
                            R.drawable.ic_user_vector);
                    tvCustomerName.setText(TextFormatterUtils.userProfileDisplayedShortName(conf.getUserProfile()));
                } else {
                    rlAvatar.setVisibility(View.GONE);
                    tvCustomerName.setVisibility(View.VISIBLE);
                    setCustomerName(tvCustomerName);
                }
                tvCustomerName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvCustomerName.setSingleLine(true);
                tvCustomerName.setEllipsize(TextUtils.TruncateAt.END);
                break;

        }

        if (CommonSingleton.getInstance().getLvgConf().isEnablePitchGaugeFeature()) {
            // The gauge button's visibility comes from conf only when the feature is enabled at
            // app level.
            pitchGaugeLeftView.setVisibility(conf.getPitchGaugeVisibility());
        }
        mStreamBtnImg.setVisibility(conf.getStartStreamVisibility());
        mStreamBtn.setVisibility(conf.getStartStreamVisibility());

        if (mInfoBtn != null) {
            mInfoBtn.setVisibility(conf.getInfoVisibility());
        }
    }

    /**
     * Chooses the first-use hint text: PRO in offline mode gets the record wording, every other
     * case the camera wording. The hint box uses the stream button's visibility, so a hidden
     * stream button also hides its hint.
     */
    public void selectButtonHintMessage() {
        int resource = R.string.click_orange_camera;
        if (LibraryVariants.PRO == CommonSingleton.getInstance().getAppType()
                && WorkStatus.OFFLINE_MODE == CommonSingleton.getInstance().getAppWorkStatus()) {
            resource = R.string.click_orange_camera_record;
        }
        mHintTv.setText(getString(resource));
        mHintBox.setVisibility(conf.getStartStreamVisibility());
    }

    /**
     * Builds "first L. #id" for the selected ticket. Example: first name "First", last name
     * "Last", id 42, not local gives "First L. #42". A one-letter last name is kept without a
     * period; an empty first name drops the leading space, giving "L. #42"; an empty last name
     * gives "First #42". Local tickets get no number, and no selected ticket gives an empty
     * string.
     */
    private String getTicketName() {
        Claims ticket = Claims.getSelectedCurrentTicket();
        if (ticket == null) {
            return "";
        }
        String firstName = MoreObjects.firstNonNull(ticket.getFirstName(), "");
        String lastName = MoreObjects.firstNonNull(ticket.getLastName(), "");
        String ticketNumber = MoreObjects.firstNonNull(Integer.toString(ticket.getTicketId()), ticket.getReferenceUID());

        if (lastName.length() > 1) {
            lastName = lastName.substring(0, 1).toUpperCase() + ".";
        }

        StringBuilder finalTicketName = new StringBuilder();
        finalTicketName.append(firstName);
        finalTicketName.append(firstName.length() != 0 ? " " : "");
        finalTicketName.append(lastName);
        // The number is added only for tickets that are not local; with no last name the "#"
        // follows the first name's trailing space directly.
        if (!ticket.isLocal()) {
            finalTicketName.append(lastName.length() == 0 ? "#" : " #");
            finalTicketName.append(ticketNumber);
        }

        return finalTicketName.toString();
    }

    /**
     * A non-empty conf title wins. Without one, the selected ticket's formatted name is used; with
     * neither, the view keeps whatever text it had.
     */
    private void setCustomerName(TextView customerName) {
        Claims selectedTicket = Claims.getSelectedCurrentTicket();
        if (selectedTicket != null && TextUtils.isEmpty(conf.getTitle())) {
            customerName.setText(TextFormatterUtils.ticketName(selectedTicket));
        } else if (!TextUtils.isEmpty(conf.getTitle())) {
            customerName.setText(conf.getTitle());
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The orientation listener is enabled here and disabled in onDestroy.
        orientationListener = new CustomOrientationListener(this, SensorManager.SENSOR_DELAY_UI);
        // The orientation listener is created per activity and reports at SENSOR_DELAY_UI rate.
        orientationListener.enable();

        if (mInfoBtn != null) {
            mInfoBtn.setOnClickListener(new InfoClickListener());
        }
        mSpeedTestBtn.setOnClickListener(new SpeedTestClickListener());
        mBackBtn.setOnClickListener(v -> backAction());

        mHintBox.setOnClickListener(closeHintClickListener);

        SnapshotClickListener snapshotListener = new SnapshotClickListener();

        snapshotButtonFrameLayout.setOnClickListener(snapshotListener);
        mStreamBtn.setOnClickListener(new StartClickListener());
        vFlashlightOldBtn.setOnClickListener(new FlashClickListener());
        vFlashlightNewBtn.setOnClickListener(new FlashClickListener());
        pitchGaugeBtn.setOnClickListener(new GaugeClickListener());

        // Listeners for features that conf does not show are removed again, so a hidden button
        // cannot trigger its action even if its visibility is changed later.
        if (conf != null) {
            if (conf.getSpeedTestVisibility() != View.VISIBLE) {
                mSpeedTestBtn.setOnClickListener(null);
            }

            if (conf.getPitchGaugeVisibility() != View.VISIBLE) {
                pitchGaugeBtn.setOnClickListener(null);
            }

            if (conf.getStartStreamVisibility() != View.VISIBLE) {
                mStreamBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * Dismissing the hint records it as seen, so init will not show it again.
     */
    private final View.OnClickListener closeHintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mHintBox.setVisibility(View.GONE);
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
        }
    };

    private class InfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the info screen with the PRO or BASE stream activity class chosen from the app
            // variant, then lets the subclass react through processInfoOnClick.
            LvgInfoActivity.startActivity(LvgStreamBaseActivity.this,
                    CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO ? LvgStreamActivityPRO.class : StreamActivityBASE.class);
            processInfoOnClick();
        }
    }

    private class SpeedTestClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            processSpeedTestOnClick();
        }
    }

    private class SnapshotClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps less than one second after the last accepted one are dropped. Example: a tap at
            // 1000 ms is accepted, one at 1800 ms is ignored because 1000 + 1000 > 1800, and one
            // at 2000 ms is accepted.
            long now = System.currentTimeMillis();
            if (lastPhotoTime + TimeUnit.SECONDS.toMillis(1) > now) {
                return;
            }
            lastPhotoTime = now;

            String imageTag = null;
            if (conf != null && !TextUtils.isEmpty(conf.getPictureTag()))
                imageTag = conf.getPictureTag();

            // An empty or missing picture tag is passed on as null rather than as an empty string.
            takeSnapshotIfMemoryIsAvailable(imageTag);
        }
    }

    /**
     * Refuses to take a photo when the storage check fails and shows the lack-of-space alert
     * instead; otherwise it first announces the snapshot through EventUpdateUI and then asks for
     * the photo with the current configuration.
     */
    public void takeSnapshotIfMemoryIsAvailable(String imageTag) {
        if (!StorageUtils.checkDeviceLowMemoryLimit()) {
            LvgDialogs.showErrorAlert(this, "DeviceMemoryLimit", "", getString(R.string.lack_free_space), null);
            return;
        }
        EventUpdateUI.postTakeSnapshot();
        takePhotoAction(imageTag, conf);
    }

    private class StartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // ignore repeated taps within 1.5 seconds
            if (SystemClock.elapsedRealtime() - doneButtonClickTime < 1500) {
                return;
            }
            // The tap time is recorded before the storage check, so a tap refused for lack of
            // space still blocks further taps for 1.5 seconds.
            doneButtonClickTime = SystemClock.elapsedRealtime();
            if (!StorageUtils.checkDeviceLowMemoryLimit()) {
                LvgDialogs.showErrorAlert(LvgStreamBaseActivity.this, "DeviceMemoryLimit", "",
                        getString(R.string.lack_free_space), null);
                return;
            }
            // Starting or stopping the stream also counts as having seen the hint, so it is hidden
            // for good.
            CommonSingleton.getInstance().getAppSetting().setHintSeen(true);
            mHintBox.setVisibility(View.GONE);
            if (CommonSingleton.getInstance().isStreaming()) {
                NativeSoundHandler.playSound(3);
            } else {
                NativeSoundHandler.playSound(2);
            }
            // The stream is not switched here; this only plays the start or stop sound and posts
            // EventToggleStream, and the UI follows the BTN_STREAM updates that arrive later.
            EventBus.getDefault().post(new EventToggleStream());
        }
    }

    private class FlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            initFlashLight(isFlashlight());
        }
    }

    private class GaugeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The metric button is re-synced from the saved setting before the gauge is toggled,
            // and PitchGaugeEvent carries the new on/off state, which is the inverse of the
            // current one.
            pitchGaugeModeMetric.setChecked(CommonSingleton.getInstance().getAppSetting().isPitchGaugeMetric());
            boolean isPitchGauge = CommonSingleton.getInstance().isPitchGauge();
            // Turning the gauge on hides all orientation warnings and resumes sensor updates;
            // turning it off hides the gauge and pauses the sensors. While it is on, the
            // orientation listener makes no changes.
            EventBus.getDefault().post(new PitchGaugeEvent(!isPitchGauge));
            if (!CommonSingleton.getInstance().isPitchGauge()) {
                pitchGaugeBtn.setActivated(true);
                CommonSingleton.getInstance().setIsPitchGauge(true);
                pitchGaugeView.setVisibility(View.VISIBLE);
                orientationLeftWarning.setVisibility(View.GONE);
                orientationRightWarning.setVisibility(View.GONE);
                orientationWarning.setVisibility(View.GONE);
                LvgSensorManager.getInstance(getApplicationContext()).onResume();

            } else {
                CommonSingleton.getInstance().setIsPitchGauge(false);
                pitchGaugeBtn.setActivated(false);
                pitchGaugeView.setVisibility(View.GONE);
                LvgSensorManager.getInstance(getApplicationContext()).onPause();
            }
        }
    }

    /**
     * Passes device orientation changes to the SDK-specific warning logic; SDK3_STREAM has one
     * shared warning, while both SDK2 types have separate left and right warnings.
     */
    private class CustomOrientationListener extends OrientationEventListener {

        private CustomOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // The pitch gauge owns the screen area while active, so orientation warnings are not
            // updated then.
            if (CommonSingleton.getInstance().isPitchGauge()) {
                return;
            }

            switch (conf.getStreamSdkType()) {
                case SDK2_BASE_STREAM:
                    setOrientationForSdk2(rotation);
                    break;
                case SDK2_STREAM:
                    setOrientationForSdk2(rotation);
                    break;
                case SDK3_STREAM:
                    setOrientationForSdk3(rotation);
                    break;
                default:
                    throw new RuntimeException("Stream activity configuration: StreamSdkType must set ");
            }
        }
    }

    /**
     * Shows the left warning when the orientation helper reports 90, the right warning when it
     * reports 270, and hides both for any other value; each warning is rotated by the same
     * reported value.
     */
    void setOrientationForSdk2(int orientation) {
        if (orientationLeftWarning == null || orientationRightWarning == null) {
            return;
        }
        int rotation = CommonUtils.isPortrait(orientation);
        if (rotation == 90) {
            orientationLeftWarning.setRotation(rotation);
            orientationLeftWarning.setVisibility(View.VISIBLE);
            orientationRightWarning.setVisibility(View.INVISIBLE);
        } else if (rotation == 270) {
            orientationRightWarning.setRotation(rotation);
            orientationLeftWarning.setVisibility(View.INVISIBLE);
            orientationRightWarning.setVisibility(View.VISIBLE);
        } else {
            orientationLeftWarning.setVisibility(View.INVISIBLE);
            orientationRightWarning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * SDK3 variant: both 90 and 270 rotate and show the one warning view, and any other reported
     * value hides it.
     */
    void setOrientationForSdk3(int orientation) {
        if (orientationWarning == null) {
            return;
        }
        int rotation = CommonUtils.isPortrait(orientation);
        if (rotation == 90) {
            orientationWarning.setRotation(rotation);
            setOrientationWarningVisibility(true);
        } else if (rotation == 270) {
            orientationWarning.setRotation(rotation);
            setOrientationWarningVisibility(true);
        } else {
            setOrientationWarningVisibility(false);
        }
    }

    void setOrientationWarningVisibility(boolean isVisible) {
        if (orientationWarning != null) {
            orientationWarning.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        AuditMobileConnectivityLog.enterToForeground();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume resets the controls to match the current streaming flag and hides the timer;
        // the timer comes back with the next INFO_STREAM or STREAMING update.
        enableUI();
        checkVOIPCallStatus();
        hideTimerBox();
        mStreamBtn.setActivated(false);
        mStreamBtn.setBackgroundResource(R.drawable.bg_camera_selector);

        if (mInfoBtn != null) {
            mInfoBtn.setEnabled(true);
            mInfoBtn.setBackgroundResource(R.drawable.info_btn_selector);
        }

        // Clears any leftover status text before a configured message can be shown again below.
        dismissNotification();

        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        vFlashlightOldBtn.setActivated(CommonSingleton.getInstance().isFlashlight());
        vFlashlightNewBtn.setActivated(CommonSingleton.getInstance().isFlashlight());
        ivAudioIcon.setVisibility(View.VISIBLE);
        ivAudioIcon.setImageResource(R.drawable.ic_mic);
        if (CommonSingleton.getInstance().isGSMCallActive()) {
            ivAudioIcon.setVisibility(View.VISIBLE);
            ivAudioIcon.setImageResource(R.drawable.ic_mobile);
        }
        if (CommonSingleton.getInstance().isPitchGauge()) {
            LvgSensorManager.getInstance(getApplicationContext()).onResume();
        }

        // The message is posted with zero delay but runs only after onResume returns, so
        // confShowMessageTime has already been updated from conf when the CONF_MESSAGE schedules
        // its auto-hide.
        if (conf != null && !TextUtils.isEmpty(conf.getMessage())) {
            sendMessage(conf.getMessage(), 0, HandlerActivity.CONF_MESSAGE);
            confShowMessageTime = conf.getShowMessageTime();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LvgSensorManager.getInstance(getApplicationContext()).onPause();
    }

    @Override
    protected void onStop() {
        AuditMobileConnectivityLog.enterToBackground();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the sensor callback so the shared LvgSensorManager instance no longer refers to
        // this activity's views after it is destroyed, and stops orientation events that were
        // enabled in initListeners.
        LvgSensorManager.getInstance(getApplicationContext()).onDestroy();
        LvgSensorManager.getInstance(getApplicationContext()).sensorUtilEvents = null;
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (conf != null) {
            // The configuration is saved so restoreBundle can put it back on the intent when the
            // activity is recreated.
            outState.putSerializable(BUNDLE_STREAM_CONFIG, conf);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreBundle(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    // endregion

    private void restoreBundle(Bundle savedInstanceState) {
        // Only when the intent has lost its configuration is the saved one re-attached to it; an
        // intent that still carries a configuration keeps it, and the saved copy is then not used.
        if (savedInstanceState != null) {
            conf = StreamActivityConf.getFromIntent(getIntent());
            StreamActivityConf inState = (StreamActivityConf) savedInstanceState.getSerializable(BUNDLE_STREAM_CONFIG);
            if (conf == null && inState != null) {
                inState.attachToIntent(getIntent());
            }
        }
    }

    private void checkVOIPCallStatus() {
    }

    // region [Action]
    @Override
    public void onBackPressed() {
        // PRO clears the demonstration before the default back handling; other variants just
        // finish the activity.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            CommonSingleton.getInstance().setDemonstration(null);
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * PRO shows the starting message and refreshes the claim detail only in online mode; other
     * variants always show the message. In every case the controls are disabled until a later
     * state update re-enables them.
     */
    private void actionStartStream() {

        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
                sendMessage(this.getString(R.string.message_stream_starting), 0, HandlerActivity.STREAM_STATE);
                EventRefreshClaimDetail.post();
            }
        } else {
            sendMessage(this.getString(R.string.message_stream_starting), 0, HandlerActivity.STREAM_STATE);
        }
        disableUI();
    }

    private void actionStopStream() {
        hideTimerBox();
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
                sendMessage(this.getString(R.string.message_stopping_stream), 0, HandlerActivity.STREAM_STATE);
            }
        } else {
            sendMessage(this.getString(R.string.message_stopping_stream), 0, HandlerActivity.STREAM_STATE);
        }
        disableUI();
    }

    /**
     * Puts the controls into their pressed, disabled look while the stream is changing state. The
     * speed-test button is only touched when not streaming, because enableUI already keeps it
     * disabled during a stream.
     */
    protected void disableUI() {
        if (мMeasurementBox != null) {
            мMeasurementBox.setEnabled(false);
        }
        mStreamBtn.setBackgroundResource(R.drawable.camera_bg_press);
        mStreamBtn.setEnabled(false);
        mStreamBtnImg.setImageResource(R.drawable.ic_camera_press_v4);

        if (mInfoBtn != null) {
            mInfoBtn.setBackgroundResource(R.drawable.ic_info_press);
            mInfoBtn.setEnabled(false);
        }
        mTorchImg.setImageResource(R.drawable.torch_press_img);
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
        if (!isStreaming()) {
            mSpeedTestBtn.setEnabled(false);
            mSpeedTestBtn.setImageResource(R.drawable.ic_speedtest_press);
        }
    }

    /**
     * Re-enables the controls and picks the stream button's look from the current streaming flag;
     * the speed-test and info buttons stay disabled while streaming.
     */
    protected void enableUI() {
        if (мMeasurementBox != null) {
            мMeasurementBox.setEnabled(true);
        }
        mStreamBtnImg.setImageResource(R.drawable.stream_btn_selector);

        mStreamBtn.setEnabled(true);
        mStreamBtn.setActivated(isStreaming());

        if (!isStreaming()) {
            mStreamBtn.setBackgroundResource(R.drawable.bg_camera_selector);
        } else {
            mStreamBtn.setBackgroundResource(R.drawable.camera_on_bg_selector);
        }

        mTorchImg.setImageResource(R.drawable.torch_selector);

        if (isStreaming()) {
            mSpeedTestBtn.setEnabled(false);
            mSpeedTestBtn.setImageResource(R.drawable.ic_speedtest_press);
        } else {
            mSpeedTestBtn.setEnabled(true);
            mSpeedTestBtn.setImageResource(R.drawable.speed_test_selector);
        }

        if (mInfoBtn != null) {
            if (isStreaming()) {
                mInfoBtn.setEnabled(false);
                mInfoBtn.setBackgroundResource(R.drawable.ic_info_press);
            } else {
                mInfoBtn.setEnabled(true);
                mInfoBtn.setBackgroundResource(R.drawable.info_btn_selector);
            }
        }

        vFlashlightOldBtn.setEnabled(true);
        vFlashlightNewBtn.setEnabled(true);
    }

    private void hideTimerBox() {
        mTimerBox.setVisibility(View.INVISIBLE);
        mTimerTxt.setVisibility(View.INVISIBLE);
        mDemoCodeBox.setVisibility(View.INVISIBLE);
        mDemoCodeTxt.setVisibility(View.INVISIBLE);
    }

    /**
     * The demo code box is shown only online; offline, only the timer is shown. The audio icon
     * shows the mobile image during an active GSM call and the mic image otherwise.
     */
    private void showTimerBox() {
        mTimerBox.setVisibility(View.VISIBLE);
        mTimerTxt.setVisibility(View.VISIBLE);
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
            mDemoCodeBox.setVisibility(View.VISIBLE);
            mDemoCodeTxt.setVisibility(View.VISIBLE);
        } else {
            mDemoCodeBox.setVisibility(View.INVISIBLE);
            mDemoCodeTxt.setVisibility(View.INVISIBLE);
        }

        ivAudioIcon.setVisibility(View.VISIBLE);
        ivAudioIcon.setImageResource(R.drawable.ic_mic);
        if (CommonSingleton.getInstance().isGSMCallActive()) {
            ivAudioIcon.setVisibility(View.VISIBLE);
            ivAudioIcon.setImageResource(R.drawable.ic_mobile);
        }
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
            ivAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCloseStreamActivity(EventCloseStreamActivity eventCloseStreamActivity) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI ui) {
        // A critical battery overrides every update: the stream UI is reset to the not-streaming
        // state, the battery warning is applied, and the event itself is not processed further,
        // not even by the subclass hook.
        if (BatteryChargerManager.isCritical()) {
            actionNotStream();
            processStreamState(StreamState.NOT_STREAM);
            processBatteryEvent();
            return;
        }
        processEventUpdateUI(ui);
        switch (ui.element) {

            // Disables the snapshot button while the photo is taken and shows the snapshot-taken
            // text, which the handler clears after 3 seconds.
            case TAKE_SNAPSHOT_START:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.TAKING_SNAPSHOT);
                Message takenMsg = new Message();
                takenMsg.what = HandlerActivity.SNAPSHOT_TAKEN;
                mHandler.setMessage(getString(R.string.message_snapshot_taken));
                mHandler.sendMessage(takenMsg);
                break;

            case TAKE_SNAPSHOT_RESULT: {
                // The result is ignored while the stream is starting or stopping, so the disabled
                // state set for that change is not overwritten; otherwise the button is restored
                // and an error alert is shown if the snapshot failed.
                if (streamState != StreamState.STOPPING_STREAM &&
                    streamState != StreamState.STARTING_STREAM) {
                    updateTakeSnapshotButtonState();
                    dismissNotification();

                    if (!ui.isSnapshotSuccess) {
                        LvgDialogs.showErrorAlert(LvgStreamBaseActivity.this, "SnapshotError", "",
                            getString(R.string.snapshot_not_taken), null);
                    }
                }
                break;
            }

            // Re-enables the snapshot button and schedules the message box to be cleared after 3
            // seconds.
            case TAKE_SNAPSHOT_RELEASE:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                sendEmptyMessage();
                break;

            case BTN_FLESH_LIGHT:
                setFlashlightActivated(ui.isFlashlight);
                if (ui.isHasMessages()) {
                    sendMessage(ui.message, 500, HandlerActivity.ERROR_MESSAGE);
                }
                break;
            case BTN_STREAM:
                dismissNotification();
                processStreamState(ui.streamState);
                break;

            case INFO_STREAM:
                // In offline mode the timer drives two checks: reaching RECORD_UI_ENABLE_DELAY
                // re-enables the controls, and a failed storage check posts EventToggleStream,
                // which toggles recording, and shows the lack-of-space alert. This storage check
                // runs on every INFO_STREAM event while offline.
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    if (RECORD_UI_ENABLE_DELAY.equalsIgnoreCase(ui.timer)) {
                        actionStreaming();
                    }
                    if (!StorageUtils.checkDeviceLowMemoryLimit()) {
                        EventBus.getDefault().post(new EventToggleStream());
                        LvgDialogs.showErrorAlert(LvgStreamBaseActivity.this, "DeviceMemoryLimit", "",
                            getString(R.string.lack_free_space), null);
                    }
                }

                if (mTimerBox.getVisibility() != View.VISIBLE) {
                    showTimerBox();
                }
                mTimerTxt.setText(ui.timer);
                if (ui.code != null) {
                    mDemoCodeTxt.setText(ui.code);
                }
                // The timer box is shown again on every update while streaming, which also
                // refreshes the demo code and audio icon visibility.
                if (isStreaming()) {
                    showTimerBox();
                }
                break;

            case ICON_CALL:
                processCallSate(ui.callState);
                break;

            // During a quality adjustment the snapshot button is disabled and the restart text is
            // stored; processStreamState then shows that text instead of the usual stop and start
            // messages until ADJUST_STREAM_STOP clears it.
            case ADJUST_STREAM_START:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
                isRestartStreamMsg = getString(R.string.stream_quality_decreased);
                break;
            case ADJUST_STREAM_STOP:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                isRestartStreamMsg = null;
                break;
            case SAVE_VIDEO_ERROR:
                Message saveErrMsg = new Message();
                saveErrMsg.what = HandlerActivity.ERROR_MESSAGE;
                mHandler.setMessage(getString(R.string.video_not_taken));
                mHandler.sendMessage(saveErrMsg);
                break;
            case SAVE_SNAPSHOT_ERROR:
                Message errMsg = new Message();
                errMsg.what = HandlerActivity.ERROR_MESSAGE;
                mHandler.setMessage(getString(R.string.snapshot_not_taken));
                mHandler.sendMessage(errMsg);
                break;

        }
    }

    /**
     * Stores the new state and updates the UI for it. Offline, STARTING_STREAM only disables the
     * controls and STREAMING shows the recording text and keeps them disabled until the timer
     * check in INFO_STREAM. Online, STREAMING enables the controls and shows the timer. When
     * isRestartStreamMsg is set, start and stop skip the normal actions so the screen stays in its
     * changing state.
     */
    private void processStreamState(StreamState streamState) {
        switch (streamState) {
            case STARTING_STREAM:
                this.streamState = StreamState.STARTING_STREAM;
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    disableUI();
                } else {
                    // Example: with the restart text set, STARTING_STREAM only logs, while
                    // STOPPING_STREAM disables the controls, hides the timer and shows the restart
                    // text after 3 seconds.
                    if (TextUtils.isEmpty(isRestartStreamMsg)) {
                        actionStartStream();
                        Log.d(TAG_STREAM_UI, "Starting stream");
                    } else {
                        Log.d(TAG_STREAM_UI, "Starting stream - " + isRestartStreamMsg);
                    }
                }
                break;
            case STREAMING:
                this.streamState = StreamState.STREAMING;
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    sendMessage(this.getString(R.string.recording_starting), 0, HandlerActivity.STREAM_STATE);
                    disableUI();
                } else {
                    actionStreaming();
                    showTimerBox();
                    Log.d(TAG_STREAM_UI, "Streaming");
                }
                break;
            case STOPPING_STREAM:
                this.streamState = StreamState.STOPPING_STREAM;
                if (TextUtils.isEmpty(isRestartStreamMsg)) {
                    actionStopStream();
                    mSpeedTestBtn.setColorFilter(null);
                    Log.d(TAG_STREAM_UI, "Stream stopping");
                } else {
                    disableUI();
                    hideTimerBox();
                    sendMessage(isRestartStreamMsg, 3000, HandlerActivity.CHANGE_QUALITY);
                    Log.d(TAG_STREAM_UI, "Stream stopping - " + isRestartStreamMsg);
                }
                break;
            case NOT_STREAM:
                this.streamState = StreamState.NOT_STREAM;
                if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE) {
                    sendMessage(this.getString(R.string.recording_stopping), 0, HandlerActivity.STREAM_STATE);
                }
                // During a quality restart the button state is kept as is, so a following start
                // does not flash the not-streaming UI.
                if (TextUtils.isEmpty(isRestartStreamMsg)) {
                    Log.d(TAG_STREAM_UI, "Stream stop");
                    actionNotStream();
                    mSpeedTestBtn.setColorFilter(null);
                } else {
                    Log.d(TAG_STREAM_UI, "Stream stop - " + isRestartStreamMsg);
                }
                break;
        }
    }

    /**
     * ON_CALL shows the mobile icon, OFF_CALL hides the icon, and any other state only switches
     * the image back to the mic without changing visibility.
     */
    private void processCallSate(EventUpdateUI.CallState callState) {
        switch (callState) {
            case ON_CALL_STATUS:
                ivAudioIcon.setVisibility(View.VISIBLE);
                ivAudioIcon.setImageResource(R.drawable.ic_mobile);
                break;
            case OFF_CALL_STATUS:
                ivAudioIcon.setVisibility(View.GONE);
                ivAudioIcon.setImageResource(R.drawable.ic_mic);
                break;
            default:
                ivAudioIcon.setImageResource(R.drawable.ic_mic);
                break;
        }
    }

    /**
     * Schedules the status text to be cleared after 3 seconds, marks the stream button active and
     * syncs the torch buttons with the current flashlight state.
     */
    protected void actionStreaming() {
        sendEmptyMessage();
        mStreamBtn.setActivated(true);
        enableUI();
        checkFlashlight();
    }

    protected void actionNotStream() {
        sendEmptyMessage();
        hideTimerBox();
        enableUI();
        mStreamBtn.setActivated(false);
        checkFlashlight();
    }

    /**
     * Copies the current flashlight state onto both torch buttons.
     */
    private void checkFlashlight() {
        if (isFlashlight()) {
            setFlashlightActivated(true);
        } else {
            setFlashlightActivated(false);
        }
    }

    /**
     * While a dialog is shown the box is cleared instead of filled. Texts longer than 8 characters
     * that contain "demo_id=" are not shown, and the box keeps its previous content.
     */
    protected void showNotification(String notif) {
        if (!LvgDialogs.isDialogShow()) {
            if (!TextUtils.isEmpty(notif) && notif.length() > 8) {
                if (notif.contains("demo_id=")) {
                    return;
                }
            }

            mMessageBox.setText(notif);
            mMessageBox.setVisibility(View.VISIBLE);
        } else {
            dismissNotification();
        }
    }

    protected void dismissNotification() {
        mMessageBox.setText("");
        mMessageBox.setVisibility(View.GONE);
    }

    /**
     * The handler keeps only one pending text, and it is set when the delayed runnable runs, just
     * before the message is sent; handleMessage reads that text when the message is handled.
     * Example: sendMessage(text, 3000, CHANGE_QUALITY) sets the text and sends CHANGE_QUALITY 3
     * seconds later.
     */
    private void sendMessage(String message, int delay, int type) {
        Message newMsg = new Message();
        newMsg.what = type;
        mHandler.postDelayed(() -> {
            mHandler.setMessage(message);
            mHandler.sendMessage(newMsg);
        }, delay);
    }

    /**
     * Sends NONE after 3 seconds, which clears the message box unless a dialog is shown at that
     * moment.
     */
    private void sendEmptyMessage() {
        mHandler.postDelayed(() -> {
            Message noneMsg = new Message();
            noneMsg.what = HandlerActivity.NONE;
            mHandler.sendMessage(noneMsg);
        }, 3000);
    }

    /**
     * Flips the flashlight: when it is on, the buttons are deactivated and the light turned off,
     * and the other way round.
     */
    private void initFlashLight(boolean isFlashlight) {
        if (isFlashlight) {
            setFlashlightActivated(false);
            turnFlashlight(false);
        } else {
            setFlashlightActivated(true);
            turnFlashlight(true);
        }
    }

    // subclasses override to handle the back button
    protected void backAction() {
    }

    /**
     * Called after the info screen has been started from the info button.
     */
    protected abstract void processInfoOnClick();

    protected abstract void processSpeedTestOnClick();

    protected abstract void processEventUpdateUI(EventUpdateUI ui);

    /**
     * The progress dialog is shown as an in-layout overlay view; the message argument is not
     * displayed.
     */
    @Override
    protected void showProgressDialog(String message) {
        vDialogInit.setVisibility(View.VISIBLE);
    }

    @Override
    protected void dismissProgressDialog() {
        vDialogInit.setVisibility(View.GONE);
    }

    /**
     * Each snapshot-button state pairs an icon with whether the button accepts taps; only ENABLE
     * accepts them.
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
     * The clickable and enabled flags are applied to both the image and its frame, because the
     * click listener is on the frame.
     */
    protected void setTakeSnapshotButtonState(ButtonTakeSnapshotState state) {
        mSnapshotImg.setImageResource(state.resource);
        mSnapshotImg.setEnabled(state.enabled);
        mSnapshotImg.setClickable(state.enabled);
        snapshotButtonFrameLayout.setClickable(state.enabled);
        snapshotButtonFrameLayout.setEnabled(state.enabled);
    }

    /**
     * Enables the snapshot button, except in the BASE variant when VoipController is not checked
     * in; then it is enabled only while streaming.
     */
    protected void updateTakeSnapshotButtonState() {
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            if (!VoipController.isCheckedIn()) {
                setTakeSnapshotButtonState(isStreaming() ? ButtonTakeSnapshotState.ENABLE : ButtonTakeSnapshotState.DISABLE);
            }
        }
    }

    protected void setFlashlightActivated(boolean isActivated) {
        vFlashlightNewBtn.setActivated(isActivated);
        vFlashlightOldBtn.setActivated(isActivated);
    }

    /**
     * When the config disables the hang-up button, both hang-up views are hidden. Otherwise
     * application type 5 shows the box next to the torch, type 2 shows neither, and every other
     * type shows the base button.
     */
    protected void showHangUpButton() {
        if (!CommonSingleton.getInstance().getLvgConf().isHangUpButtonEnabledOnCameraScreen()) {
            mHangUpBoxWithTorch.setVisibility(View.GONE);
            mHangUpBtn.setVisibility(View.GONE);
            return;
        }
        if (5 == ApplicationType.getApplicationType()) {
            mHangUpBoxWithTorch.setVisibility(View.VISIBLE);
        } else if (2 != ApplicationType.getApplicationType()) {
            mHangUpBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both hang-up views stay as they are when VoipController reports call state 2, and are hidden
     * in any other state.
     */
    protected void hideHangUpButton() {
        if (2 != VoipController.getCallState()) {
            mHangUpBtn.setVisibility(View.GONE);
            mHangUpBoxWithTorch.setVisibility(View.GONE);
        }
    }

    /**
     * Limits values annotated with Type, such as getCurrentState's result, to the HandlerActivity
     * message codes at compile time; it is kept only in source.
     */
    @IntDef({HandlerActivity.NONE, HandlerActivity.ERROR_MESSAGE, HandlerActivity.SNAPSHOT_TAKEN,
            HandlerActivity.STREAM_STATE, HandlerActivity.CHANGE_QUALITY, HandlerActivity.STOP_CHANGE_QUALITY,
            HandlerActivity.PROCESSING_SNAPSHOT, HandlerActivity.CONF_MESSAGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    /**
     * Message codes for the status text box. ERROR_MESSAGE clears itself after 2 seconds,
     * SNAPSHOT_TAKEN after 3 and CONF_MESSAGE after confShowMessageTime, while STREAM_STATE,
     * CHANGE_QUALITY and PROCESSING_SNAPSHOT stay until a NONE or a newer message arrives.
     */
    protected class HandlerActivity extends Handler {

        public static final int NONE = 0;
        public static final int ERROR_MESSAGE = 1;
        public static final int SNAPSHOT_TAKEN = 2;
        public static final int STREAM_STATE = 3;
        public static final int CHANGE_QUALITY = 4;
        public static final int STOP_CHANGE_QUALITY = 5;
        public static final int PROCESSING_SNAPSHOT = 6;
        public static final int CONF_MESSAGE = 7;

        /**
         * One shared slot for the text of the next message; setMessage must be called before the
         * message is sent, because handleMessage reads this slot and not the message itself.
         */
        private String mMessage;
        private int mCurrentState;

        public HandlerActivity() {
            mCurrentState = 0;
        }

        @Override
        public void handleMessage(Message message) {
            // The state is recorded even when the message is then skipped because a dialog is
            // shown, so getCurrentState can name a message that never appeared.
            mCurrentState = message.what;
            if (!LvgDialogs.isDialogShow()) {
                Log.v("STATE", Integer.toString(message.what));
                switch (message.what) {
                    case NONE:
                        if (!mMessageBox.getText().toString().equalsIgnoreCase(getString(R.string.stream_quality_decreased))
                            && !mMessageBox.getText().toString().equalsIgnoreCase(getString(R.string.processing_snapshot))) {
                            mMessageBox.setVisibility(View.GONE);
                        }
                        mMessageBox.setVisibility(View.GONE);
                        break;
                    case ERROR_MESSAGE:
                        showNotification(mMessage);
                        mHandler.sendMessageDelayed(getNoneMessage(), 2 * 1000);
                        break;
                    case SNAPSHOT_TAKEN:
                        // Plays sound 0 with the snapshot text, then clears it after 3 seconds.
                        NativeSoundHandler.playSound(0);
                        showNotification(mMessage);
                        sendMessageDelayed(getNoneMessage(), 3 * 1000);
                        break;
                    case STREAM_STATE:
                        showNotification(mMessage);
                        break;
                    case PROCESSING_SNAPSHOT:
                        showNotification(mMessage);
                        break;
                    case CHANGE_QUALITY:
                        showNotification(mMessage);
                        break;
                    case STOP_CHANGE_QUALITY:
                        mMessageBox.setVisibility(View.GONE);
                        break;
                    case CONF_MESSAGE:
                        showNotification(mMessage);
                        // The auto-hide delay is read when this message is handled, so it uses the
                        // value onResume copied from conf.
                        sendMessageDelayed(getNoneMessage(), confShowMessageTime);
                        break;
                }
            }
        }

        /**
         * A new Message object is made each time, because a Message instance can be queued only
         * once.
         */
        public Message getNoneMessage() {
            Message message = new Message();
            message.what = NONE;

            return message;
        }

        @Type
        public int getCurrentState() {
            return mCurrentState;
        }

        public void setMessage(String message) {
            mMessage = message;
        }
    }

    /**
     * Low battery shows the warning text; critical battery also swaps the real stream and snapshot
     * buttons for their dummy copies and toggles off an active stream. Leaving the critical state
     * brings back the stream button with the visibility from conf.
     */
    protected void processBatteryEvent() {
        boolean showWarning = BatteryChargerManager.isLow();
        boolean disableChangeBtn = BatteryChargerManager.isCritical();
        batteryWarning.setVisibility(showWarning ? View.VISIBLE : View.GONE);
        batteryWarning.setText(disableChangeBtn ? R.string.lvgLowBatteryCritical : R.string.lvgLowBatteryWarning);
        // Example: at critical level the stream button is GONE and the dummy stream button takes
        // conf's start-stream visibility; otherwise it is the other way round, with the dummy
        // GONE.
        mStreamBtn.setVisibility(disableChangeBtn ? View.GONE : conf.getStartStreamVisibility());
        mSnapshotLayout.setVisibility(disableChangeBtn ? View.GONE : View.VISIBLE);
        mDummyStreamBtn.setVisibility(disableChangeBtn ? conf.getStartStreamVisibility() : View.GONE);
        mDummySnapshotBtn.setVisibility(disableChangeBtn ? View.VISIBLE : View.GONE);
        if (isStreaming() && disableChangeBtn) {
            EventToggleStream.postToggleStream();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(BatteryEvent changeEvent) {
        processBatteryEvent();
    }

    /**
     * True only when a configuration exists and carries flag 1.
     */
    protected boolean isOpenByCallScreen() {
        return conf != null && conf.isContainFlag(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSubscriber(EventSubscriber event) {
        // CREATE events without a user are ignored; otherwise the subscriber list replaces both
        // SDK top bars.
        switch (event.type) {
            case CREATE:
                if (event.subscriber.getUser() == null) {
                    break;
                }
                vPro2TopBar.setVisibility(View.GONE);
                vPro3TopBar.setVisibility(View.GONE);
                vSubscriberTopBar.setVisibility(View.VISIBLE);
                subscriberAdapter.addItem(event.id, event.subscriber);
                break;
            case DELETE:
                // A null id removes all subscribers. When the list is empty, the top bar for the
                // SDK type comes back.
                if (event.id == null) {
                    subscriberAdapter.deleteAll();
                } else {
                    subscriberAdapter.deleteItem(event.id);
                }

                // SDK2_BASE_STREAM gets no top bar back because init keeps both bars hidden for
                // that type.
                if (subscriberAdapter.getItemCount() == 0) {
                    vSubscriberTopBar.setVisibility(View.GONE);
                    if (conf.getStreamSdkType() == StreamActivityConf.StreamSdkType.SDK2_STREAM) {
                        vPro2TopBar.setVisibility(View.VISIBLE);
                    } else if (conf.getStreamSdkType() == StreamActivityConf.StreamSdkType.SDK3_STREAM) {
                        vPro3TopBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * On API 30 and newer, stops the window from drawing behind the system bars and shows the
     * status bar again; older versions are left unchanged.
     */
    protected void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars());
                controller.setSystemBarsBehavior(0);
            }
        }
    }
    // endregion
}
