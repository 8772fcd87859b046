/*
 * Adds a debug overlay to the stream screen: a scrolling log list, status labels, and a settings
 * panel for switching the heartbeat, switching stream quality and choosing a simulated network
 * error and how often it occurs. initViews binds the widgets, init builds the log adapter and the
 * two spinners from the shared debug settings, and initListeners wires the buttons. init uses
 * views bound in initViews, so it has to run after it. Events arriving on the main thread update
 * the labels and append to the in-memory log list. The log panel and the settings panel are never
 * shown together.
 */
package com.zalrotia.sdk.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotia.sdk.LogsAdapter;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.log.debug.NetworkError;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.zalrotia.sdk.helpers.online.quality.StreamQualityMode.LD_MODE;
import static com.zalrotia.sdk.helpers.online.quality.StreamQualityMode.MD_MODE;
import static com.zalrotia.sdk.singletons.CommonSingleton.getDebug;
import static com.zalrotia.sdk.singletons.CommonSingleton.getInstance;
import static com.zalrotia.sdk.singletons.CommonSingleton.getStreamInfo;
import static com.zalrotia.sdk.utils.CommonUtils.isDebugMode;

public class LvgStreamDebugActivity extends LvgStreamActivity {

    private View vLog;
    private TextView tvHeartbeatInfo;
    private TextView tvHeartbeatStatus;
    private TextView tvWifiSignal;
    private TextView tvCurrentQuality;
    private TextView tvStreamState;
    private TextView tvBitrate;
    private ListView lLogs;

    /**
     * Backs mLogsAdapter directly; every message received is appended here and nothing in this
     * class removes entries.
     */
    private List<String> mLogs;
    private LogsAdapter mLogsAdapter;

    /**
     * Settings panel; each panel's toggle listener hides the other panel when it opens.
     */
    private View mSettingsView;

    private Button btnLogs;
    private Button btnSettings;
    private Button btnHeartbeatEnable;
    private Button btnRestart;
    private Button btnOpenDebugActivity;
    private Button btnIncrease;
    private Button btnDecrease;
    private Button btnClose;
    private Spinner mNetworkErrorSpinner;
    private Spinner mNetworkFrequencySpinner;

    @Override
    protected void initViews() {
        // The base class binds its own views first; the debug views are looked up afterwards in
        // the same layout.
        super.initViews();

        vLog = findViewById(R.id.logs_box);
        tvHeartbeatInfo = findViewById(R.id.heartbeat);
        tvHeartbeatStatus = findViewById(R.id.heartbeat_status_result);
        tvWifiSignal = findViewById(R.id.wifi_level);
        tvCurrentQuality = findViewById(R.id.stream_quality);
        tvStreamState = findViewById(R.id.stream_status);
        tvBitrate = findViewById(R.id.bitrate_value);
        lLogs = findViewById(R.id.logs_list);
        mSettingsView = findViewById(R.id.settings_box);
        btnLogs = findViewById(R.id.show_logs_btn);
        btnSettings = findViewById(R.id.settings_btn);
        mNetworkErrorSpinner = findViewById(R.id.network);
        mNetworkFrequencySpinner = findViewById(R.id.network_frequency_spinner);
        btnHeartbeatEnable = findViewById(R.id.btnHeartbeatEnable);
        btnRestart = findViewById(R.id.btnRestart);
        btnIncrease = findViewById(R.id.btnIncrease);
        btnDecrease = findViewById(R.id.btnDecrease);
        btnClose = findViewById(R.id.btnClose);
        btnOpenDebugActivity = findViewById(R.id.btnOpenDebugActivity);

    }

    @Override
    protected void init() {
        super.init();

        // The list must exist before the adapter is built, because the adapter wraps this same
        // list and onEventDebugLog adds to it and then notifies the adapter.
        mLogs = new ArrayList<>();
        // INVISIBLE rather than GONE keeps the space these buttons take, so the layout does not
        // shift between debug and non-debug builds.
        setDebugButtonVisibility(isDebugMode() ? View.VISIBLE : View.INVISIBLE);
        mLogsAdapter = new LogsAdapter(this, mLogs);
        lLogs.setAdapter(mLogsAdapter);

        initNetworkTesting();
        initErrorFrequency();
    }

    /**
     * Only the logs, settings and open-debug buttons are affected; the buttons inside the settings
     * panel keep their own visibility.
     */
    private void setDebugButtonVisibility(int visibility) {
        btnSettings.setVisibility(visibility);
        btnLogs.setVisibility(visibility);
        btnOpenDebugActivity.setVisibility(visibility);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        btnLogs.setOnClickListener(new ShowLogTreyListener());
        btnSettings.setOnClickListener(new SettingsClickListener());
        btnClose.setOnClickListener(v -> mSettingsView.setVisibility(View.GONE));
        btnHeartbeatEnable.setOnClickListener(v -> {
            // The flag is read back after it is flipped, so the toast reports the new state.
            getDebug().setHeartbeatEnable(!getDebug().isHeartbeatEnable());
            Toast.makeText(this, "Heartbeat is " + (getDebug().isHeartbeatEnable() ? "enable" : "disable"), Toast.LENGTH_SHORT).show();
        });
        btnOpenDebugActivity.setOnClickListener(v -> LvgDebugActivity.starter(this));

        btnRestart.setOnClickListener(v -> {
            // If the current mode is MD it becomes LD, and any other mode becomes MD; posting the
            // adjust-start event then acts on the new mode.
            boolean isCurrentStreamQualityMdMode = MD_MODE == getInstance().getStreamQualityMode();
            getInstance().setStreamQualityMode(isCurrentStreamQualityMdMode ? LD_MODE : MD_MODE);
            EventToggleStream.postAdjustStart();
        });

        btnIncrease.setOnClickListener(v -> {

        });

        btnDecrease.setOnClickListener(v -> {

        });
    }

    private void sendToast(String s) {
        runOnUiThread(() -> Toast.makeText(this, "text", Toast.LENGTH_SHORT).show());
    }


    /**
     * Runs on the main thread because every branch touches views, and it selects the branch from
     * event.getValue(); any value not matched is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDebugLog(EventDebugLog event) {
        switch (event.getValue()) {
            case VALUE_BITRATE:
                // Locale.US keeps a dot as the decimal separator on any device; for example, a
                // bitrate of 1234.567 is shown as "1234.57 Kbps".
                tvBitrate.setText(String.format(Locale.US, "Quality: %s, %.2f Kbps, fps %d",
                        getInstance().getStreamQualityMode().getModeName(),
                        event.getBitrate(),
                        getStreamInfo().getFps()));
                break;
            case VALUE_MESSAGE:
                // The null check on mLogs drops events that arrive before init has created the
                // list, and null messages are skipped.
                if (mLogs != null && event.getMessage() != null) {
                    mLogs.add(event.getMessage());
                    mLogsAdapter.notifyDataSetChanged();
                    // Moves the list to its end so the newest message stays in view.
                    lLogs.setSelection(mLogs.size());
                }
                break;
            case VALUE_WIFI_SIGNAL:
                tvWifiSignal.setText("WiFi level: " + event.getWiFiSignalLevel());
                break;
            case VALUE_STREAM_STATUS:
                tvStreamState.setText("Stream state: " + event.getStreamStatus());
                break;
            case VALUE_QUALITY_STATUS:
                tvCurrentQuality.setText("Quality stream: " + event.getStreamQuality());
                break;
            case VALUE_HEARTBEAT_INFO:
                tvHeartbeatInfo.setText(String.format(Locale.US, "Heartbeat info: %d, %s", event.getHeartbeatTime(), event.getHeartbeatStatus()));
                break;
            default:
                break;
        }
    }


    /**
     * Toggles the log panel, and opening it also hides settings.
     */
    private class ShowLogTreyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (vLog.getVisibility() == View.VISIBLE) {
                vLog.setVisibility(View.GONE);
            } else {
                vLog.setVisibility(View.VISIBLE);
                mSettingsView.setVisibility(View.GONE);
            }
        }
    }

    private class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mSettingsView.getVisibility() == View.VISIBLE) {
                mSettingsView.setVisibility(View.GONE);
            } else {
                mSettingsView.setVisibility(View.VISIBLE);
                vLog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the error spinner with every NetworkError constant, preselects the one stored in the
     * debug settings, and writes each pick back with setError.
     */
    private void initNetworkTesting() {
        List<NetworkError> netWorkingErrors = Arrays.asList(NetworkError.values());
        // The stored error is matched by name through valueOf, so its name must equal a
        // NetworkError constant; otherwise valueOf throws IllegalArgumentException.
        int index = netWorkingErrors.indexOf(NetworkError.valueOf(getDebug().getError().name()));

        ArrayAdapter<NetworkError> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, netWorkingErrors);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetworkErrorSpinner.setAdapter(spinnerAdapter);

        mNetworkErrorSpinner.setSelection(index);
        mNetworkErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter displays, so it maps directly to a
                // constant.
                getDebug().setError(netWorkingErrors.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The choices come from the debug settings' own frequency list, and the stored frequency is
     * preselected by its index in that list.
     */
    private void initErrorFrequency() {
        ArrayAdapter<Integer> inactivityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getDebug().getFrequencyValues());
        inactivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetworkFrequencySpinner.setAdapter(inactivityAdapter);
        // indexOf compares by equals, so an Integer frequency equal to a list entry selects that
        // entry.
        mNetworkFrequencySpinner.setSelection(getDebug().getFrequencyValues().indexOf(getDebug().getErrorFrequency()));
        mNetworkFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen value is read from a fresh call to getFrequencyValues, using the
                // position of the pick.
                getDebug().setErrorFrequency(getDebug().getFrequencyValues().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
