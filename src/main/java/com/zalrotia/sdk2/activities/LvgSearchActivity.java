package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgSearchAdapter;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.net.ReqId;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;

/**
 * Searches the claims the user may see on the server (offline, the local claims). With an empty
 * query the claims last opened from a search are listed, as {@link LvgHistory} keeps them.
 */
public class LvgSearchActivity extends LvgToolbarActivity {

    private EditText etSearch;
    private TextView tvNoResults;
    private LvgSearchAdapter searchAdapter;

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgSearchActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_search_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.search);

        etSearch = findViewById(R.id.etSearch);
        tvNoResults = findViewById(R.id.tvNoResults);
        RecyclerView rvSearch = findViewById(R.id.rvSearch);

        searchAdapter = new LvgSearchAdapter();
        searchAdapter.setAdapterClickListener(position -> {
            if (position >= 0 && position < searchAdapter.getItemCount()) {
                openClaim(searchAdapter.getItem(position));
            }
        });
        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        rvSearch.setAdapter(searchAdapter);

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            KeyboardUtils.hideKeyboard(v);
            search();
            return true;
        });

        showHistory();
    }

    private void search() {
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            showHistory();
            return;
        }
        showSpinnerDialog();
        getNet().getSearchTicket(new NetMetaData(ReqId.GET_SEARCH_TICKET, hashCode), query);
    }

    private void showHistory() {
        List<Claims> history = LvgHistory.loadClaimsHistoryList(this, LvgHistory.Type.USER_SEARCH_HISTORY);
        searchAdapter.replace(history != null ? history : new ArrayList<>());
        tvNoResults.setVisibility(View.GONE);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onNewStickyNetEvent(NetEvent event) {
        if (event.getMetaData().getRequestId() == ReqId.GET_SEARCH_TICKET) {
            dismissSpinnerDialog();
            List<Claims> claims = new ArrayList<>();
            for (Ticket ticket : (List<Ticket>) event.getPayload()) {
                // A claim made offline is found by its local row, as on the claims list.
                Claims claim = ticket.isLocal && ticket.localId != null ? ticket.getClaimByLocalId() : ticket.toLocalModel(0);
                if (claim != null) {
                    claims.add(claim);
                }
            }
            searchAdapter.replace(claims);
            tvNoResults.setVisibility(claims.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert alert) {
        dismissSpinnerDialog();
    }

    /**
     * The claim is stored so the search history can list it later. As from the claims list, the
     * camera settings are cleared unless the same claim was selected.
     */
    private void openClaim(Claims claim) {
        Claims selected = Claims.getSelectedCurrentTicket();
        if (selected == null || selected.getTicketId() != claim.getTicketId()) {
            LvgApplication.clearCameraSettings();
        }
        claim.save();
        Claims.setSelectCurrentTicketId(claim.getId());
        LvgHistory.updateHistory(this, claim.getTicketId(), LvgHistory.Type.USER_SEARCH_HISTORY);
        StartClaimDetailActivity.starter(this, claim.getTicketId(), true);
    }
}
