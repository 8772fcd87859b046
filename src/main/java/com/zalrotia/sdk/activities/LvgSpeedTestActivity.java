/*
 * Runs a network speed test screen. On every resume it rebuilds its views, listeners and a fresh
 * WebRTCSpeedTest, then resets the panels to the start state. Pressing start with a connection
 * hides the start button and runs the test, and the test's listener and the progress view's status
 * callback together choose which bottom panel and result texts appear. A finished measurement's
 * video bandwidth becomes a label and a StreamQualityMode stored in CommonSingleton, while errors
 * force LD mode. Pausing or losing connectivity stops the test, a call state of 0 closes the
 * screen, and the two boolean flags carry state between these paths.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.speedtest.LvgSpeedTestResult;
import com.zalrotia.sdk.activities.speedtest.SpeedTestProgressView;
import com.zalrotia.sdk.activities.speedtest.WebRTCSpeedTest;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LvgSpeedTestActivity extends LvgBaseActivity {

    /**
     * Ends with a space, so toLog output reads as the class name, " WebRTC ", then one more space
     * before the message.
     */
    private static final String TAG = LvgSpeedTestActivity.class.getSimpleName() + " WebRTC ";

    private View vStartBtn;
    private View vBackBtn;
    private View iBackBtn;
    private View vBottomOrangeView;
    private View vBottomGreenView;
    private TextView tvBackTxt;
    private TextView tvOrangeTxt;
    private TextView tvGreenTxt;
    private TextView tvStartBtnTxt;
    private TextView tvStatusText;
    private TextView tvResultTxt;
    private TextView tvStatusResultTxt;

    private View mainView;

    private SpeedTestProgressView vSpeedTestProgress;
    private WebRTCSpeedTest webRTCSpeedTest;

    /**
     * Set by the test listener's onError and cleared by onStart; while true, onFinish skips
     * bandwidth classification so the bad-connection result from the error stays in place.
     */
    private boolean isStreamError = false;
    /**
     * Set only by stopTest and cleared only by setDefaultButtonsState; the error and completion
     * paths use it to choose between the orange start panel and the green result panel.
     */
    private boolean isSpeedTestInterrupted = false;

    /**
     * Opens the screen for a result; when onCallStateChanged closes it, the caller receives
     * RESULT_OK with FORCE_CLOSE_KEY set to true under this requestCode.
     */
    public static void start(final AppCompatActivity context, int requestCode) {
        context.startActivityForResult(new Intent(context, LvgSpeedTestActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speedtest);
    }

    @Override
    protected void initViews() {
        mainView = findViewById(R.id.main_view);

        tvResultTxt = findViewById(R.id.result_txt);
        tvStatusText = findViewById(R.id.status_txt);
        tvBackTxt = findViewById(R.id.back_txt);
        tvStartBtnTxt = findViewById(R.id.start_btn_txt);
        tvOrangeTxt = findViewById(R.id.test_network_con);
        tvGreenTxt = findViewById(R.id.test_complete);
        tvStatusResultTxt = findViewById(R.id.status_result_txt);

        vStartBtn = findViewById(R.id.start_btn);
        vBackBtn = findViewById(R.id.btnBack);
        iBackBtn = findViewById(R.id.back_img);

        vBottomGreenView = findViewById(R.id.bottom_green_panel);
        vBottomOrangeView = findViewById(R.id.bottom_orange_panel);
        vSpeedTestProgress = findViewById(R.id.speed_test_view);


        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_demi, tvStartBtnTxt, tvBackTxt);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_medium, tvStatusText, tvResultTxt);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_medium_cn, tvOrangeTxt, tvGreenTxt);

        initBackButton();
    }

    private void initBackButton() {
        // The back label text is replaced only when the shared configuration enables renaming;
        // otherwise the layout's text stays.
        if(CommonSingleton.getInstance().getLvgConf().isRenameBackButtonEnabled()) {
            TextFormatterUtils.setNameForBackButton(null, tvBackTxt, null);
        }
    }

    @Override
    protected void init() {
        // The progress callback is attached again on each resume because stopTest detaches it on
        // pause.
        vSpeedTestProgress.setOnTestStatusCallback(new SpeedTestCallback());
        webRTCSpeedTest = new WebRTCSpeedTest(this, vSpeedTestProgress, new WebRTCSpeedTest.OnResultListener() {
            @Override
            public void onStart() {
                // Clears an error left by a previous run so this run's onFinish can classify its
                // bandwidth.
                isStreamError = false;
            }

            @Override
            public void onError(String message) {
                isStreamError = true;
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                // If the run was not stopped through stopTest, the green panel shows the
                // bad-connection text; after an interruption the result texts are hidden instead.
                if (!isSpeedTestInterrupted) {
                    vBottomGreenView.setVisibility(View.VISIBLE);

                } else {
                    visibleResult(false);
                }

                // Every error path ends with the insufficient-bandwidth text and LD_MODE.
                setBadInternetConnection();
            }

            @Override
            public void onFinish(LvgSpeedTestResult result) {
                toLog(result.toString());

                if (!isStreamError) {
                    determineQuality(result.videoBandwidth);

                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Views, listeners and a new WebRTCSpeedTest are recreated on each resume, so a test
        // stopped in onPause is never reused.
        initViews();
        initListeners();
        init();
        setDefaultButtonsState();
        super.onResume();
    }

    private void setDefaultButtonsState() {
        tvStatusText.setText(R.string.speedtest_testing_network_connectivity);
        vBottomOrangeView.setVisibility(View.VISIBLE);
        tvResultTxt.setVisibility(View.GONE);
        tvStatusResultTxt.setVisibility(View.GONE);
        tvStatusText.setVisibility(View.GONE);
        vBottomGreenView.setVisibility(View.GONE);
        vStartBtn.setVisibility(View.VISIBLE);
        vStartBtn.setEnabled(true);
        isSpeedTestInterrupted = false;
    }

    @Override
    protected void onPause() {
        // stopTest sets the interrupted flag and setDefaultButtonsState then clears it, leaving
        // the screen ready for the next resume.
        stopTest();
        setDefaultButtonsState();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    protected void initListeners() {
        vStartBtn.setOnClickListener(v -> startButtonClicked(v));

        vBackBtn.setOnClickListener(v -> onBackPressed(v));
    }

    private void startButtonClicked(View v) {
        // With no connection only a dialog appears and the test is not started.
        if (CommonUtils.isHasInternetConnection()) {
            vBottomOrangeView.setVisibility(View.INVISIBLE);
            vStartBtn.setVisibility(View.GONE);
            visibleResult(false);
            // Disabling the button as well as hiding it keeps a second click from starting another
            // run.
            vStartBtn.setEnabled(false);

            webRTCSpeedTest.start();
        } else {
            LvgDialogs.showInternetProblemDialog(this, new LvgDialogs.OnOk() {
                @Override
                public void ok() {

                }
            });
        }
    }

    /**
     * @param bitsPerSecond quality bps
     */
    private void determineQuality(long bitsPerSecond) {
        String s;
        // For example 500000 is above 400000 and below 600000, so it gives the SD text and
        // MD_MODE. The ranges are strict, so values exactly at 250000, 400000 or 600000 reach the
        // last branch and report insufficient bandwidth with LD_MODE, as does anything under
        // 250000.
        if (bitsPerSecond < 250000L) {
            s = getString(R.string.speedtest_insufficient_bandwidth) + " " + bitsPerSecond + " bps";
            setBadInternetConnection();

        } else if (bitsPerSecond > 250000L && bitsPerSecond < 400000L) {
            s = getString(R.string.speedtest_ld) + " " + bitsPerSecond + " bps";
            setLowInternetConnection();

        } else if (bitsPerSecond > 400000L && bitsPerSecond < 600000L) {
            s = getString(R.string.speedtest_sd) + " " + bitsPerSecond + " bps";
            setMiddleInternetConnection();

        } else if (bitsPerSecond > 600000L) {
            s = getString(R.string.speedtest_hd) + " " + bitsPerSecond + " bps";
            setHighInternetConnection();

        } else {
            s = getString(R.string.speedtest_insufficient_bandwidth) + " " + bitsPerSecond + " bps";
            setBadInternetConnection();
        }

        toLog(s);
    }

    private void setUnexpectedError() {
        tvResultTxt.setText(R.string.speedtest_insufficient_bandwidth);
        tvStatusResultTxt.setText(R.string.speedtest_check_network_settings);

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setBadInternetConnection() {
        // Text changes are posted to the UI thread whichever thread calls this, while the quality
        // mode is stored at once on the calling thread; the other three setters follow the same
        // pattern.
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_insufficient_bandwidth);
            tvStatusResultTxt.setText(R.string.speedtest_check_network_settings);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setLowInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_ld);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setMiddleInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_sd);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);
    }

    private void setHighInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_hd);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HD_MODE);

    }

    /**
     * The result texts and the status text are mutually exclusive: true shows the two result texts
     * and hides the status, and false does the reverse.
     */
    private void visibleResult(boolean visibility) {
        tvResultTxt.setVisibility(visibility ? View.VISIBLE : View.GONE);
        tvStatusResultTxt.setVisibility(visibility ? View.VISIBLE : View.GONE);

        tvStatusText.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    /**
     * Receives the progress view's start and completion notifications, and each one posts its view
     * changes to the UI thread.
     */
    private class SpeedTestCallback implements SpeedTestProgressView.OnTestStatusCallback {

        @Override
        public void onTestStatusStart() {
            runOnUiThread(() -> {
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                vStartBtn.setVisibility(View.GONE);
                visibleResult(false);
                vStartBtn.setEnabled(false);
            });
        }

        @Override
        public void onTestStatusComplete() {
            runOnUiThread(() -> {
                // After stopTest the screen returns to the orange start panel with results hidden;
                // otherwise the green panel and result texts appear.
                if (isSpeedTestInterrupted) {
                    vBottomOrangeView.setVisibility(View.VISIBLE);
                    vBottomGreenView.setVisibility(View.INVISIBLE);
                    visibleResult(false);
                } else {
                    vBottomOrangeView.setVisibility(View.INVISIBLE);
                    vBottomGreenView.setVisibility(View.VISIBLE);
                    visibleResult(true);
                }

            });
        }
    }

    private void stopTest() {
        // The flag is set before stopping so that callbacks triggered by the stop see the run as
        // interrupted.
        isSpeedTestInterrupted = true;
        webRTCSpeedTest.stop();

        tvStatusText.setText(R.string.speedtest_stopping);
        // Detaching the callback stops later completion notifications from changing the panels
        // until init attaches a new one.
        vSpeedTestProgress.setOnTestStatusCallback(null);
    }

    @Override
    protected void onCallStateChanged(EventCallState state) {
        super.onCallStateChanged(state);
        // A state value of 0 closes the screen and returns FORCE_CLOSE_KEY to the caller that used
        // start.
        if (state.state == 0) {
            Intent intent = new Intent();
            intent.putExtra("FORCE_CLOSE_KEY", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public static void toLog(String message) {
        Log.d(TAG + " " + message);
    }

    public static void toErrorLog(String message) {
        Log.e(TAG + " " + message);
    }

    /**
     * EventBus delivers this on the main thread, and a change that still leaves an internet
     * connection does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        if(!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(
                    this,
                    "LvgSpeedTestActivity-NoInternetConnectionAlert",
                    null,
                    getString(R.string.no_internet_connection),
                    null
            );

            // Stops the running test and restores the start state so the user can start again once
            // connectivity returns.
            stopTest();
            setDefaultButtonsState();
        }
    }
}
