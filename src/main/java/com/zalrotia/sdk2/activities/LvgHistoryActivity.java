package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgHistoryAdapter;
import com.zalrotia.sdk2.common.LvgHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The claims the user opened last, newest first, as {@link LvgHistory} keeps them. A row opens
 * the claim again.
 */
public class LvgHistoryActivity extends LvgToolbarActivity {

    private LvgHistoryAdapter historyAdapter;
    private TextView tvEmptyHistory;

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgHistoryActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_history_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        setTitle(String.format(Locale.getDefault(), getString(R.string.history), ticketLabel));

        tvEmptyHistory = findViewById(R.id.tvEmptyHistory);
        ListView lvHistory = findViewById(R.id.lvHistory);
        historyAdapter = new LvgHistoryAdapter(null);
        lvHistory.setAdapter(historyAdapter);
        lvHistory.setOnItemClickListener((parent, view, position, id) -> openClaim(historyAdapter.getItem(position)));
    }

    /**
     * Reloaded on every return, since opening a claim moves it to the top of the history.
     */
    @Override
    protected void onResume() {
        super.onResume();
        List<Claims> claims = LvgHistory.loadClaimsHistoryList(this, LvgHistory.Type.USER_CLAIM_HISTORY);
        historyAdapter.notifyUpdates(claims != null ? claims : new ArrayList<>());
        tvEmptyHistory.setVisibility(historyAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * As from the claims list: the camera settings are cleared unless the same claim was selected.
     */
    private void openClaim(Claims claim) {
        Claims selected = Claims.getSelectedCurrentTicket();
        if (selected == null || selected.getTicketId() != claim.getTicketId()) {
            LvgApplication.clearCameraSettings();
        }
        Claims.setSelectCurrentTicketId(claim.getId());
        StartClaimDetailActivity.starter(this, claim.getTicketId(), true);
    }
}
