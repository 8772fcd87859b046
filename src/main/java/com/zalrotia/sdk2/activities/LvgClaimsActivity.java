/*
 * Lists the user's self-service claims and decides where to send the user. On every resume it
 * shows a splash, refreshes the upload bar, starts the upload job, and rebuilds the list from
 * local claims. With no claims it clears the session and goes to sign-in. With one claim it opens
 * that claim directly, or shows an expired-session alert that leads to sign-in. With several
 * claims it fills the list and then auto-starts, shows the disclaimer, or hides the splash.
 * EventBus upload events keep the progress bar current.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartSelfServiceMainActivity;
import com.zalrotia.sdk2.adapters.LvgSelfServiceTicketsAdapter;
import com.zalrotia.sdk2.views.LvgDividerItemDecoration;
import com.zalrotia.sdk2.views.LvgUploadingFilesView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.Session;
import restmodule.models.ticket.Ticket;

public class LvgClaimsActivity extends LvgToolbarActivity {

    private static final String TAG = "LvgClaimsActivity";
    /**
     * Static flag set elsewhere. It is read only when there are several claims, and it skips the
     * list in favour of the self-service main screen.
     */
    public static boolean autoStart = false;
    /**
     * Recreated on every resume by makeAdapter.
     */
    private LvgSelfServiceTicketsAdapter adapter;
    private LvgUploadingFilesView progressUploadingFiles;
    /**
     * Covers the list until the routing decides what to show; only the terms-accepted branch with
     * several claims hides it.
     */
    private ImageView ivSplash;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Lifecycle
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    protected int obtainResLayoutId() {
        return R.layout.activity_lvg_claims;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_claims);
        progressUploadingFiles = findViewById(R.id.progressUploadingFiles);
        ivSplash = findViewById(R.id.ivSplash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The splash is reshown first on each resume, so the user never sees a stale list while
        // the routing runs again.
        ivSplash.setVisibility(View.VISIBLE);
        updateSyncProgress();
        // Kicked off on every resume so pending uploads resume while the user is on this list.
        LvgUploadJobService.startImmediately(TAG);
        makeAdapter();
    }

    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Setup
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void makeAdapter() {
        adapter = new LvgSelfServiceTicketsAdapter();
        // The click position is looked up in this adapter, which is filled in the several-claims
        // branch.
        adapter.setAdapterClickListener(position -> open(adapter.getItem(position)));

        // Each locally stored self-service claim becomes a Ticket for the adapter, keeping the
        // claims' order.
        List<Claims> claims = Claims.getSelfServiceFlowClaims();
        List<Ticket> tickets = new ArrayList<>();

        for (Claims coreClaim : claims)
            tickets.add(Claims.toTicket(coreClaim));

        RecyclerView tickets_list = findViewById(R.id.rvClaims);
        tickets_list.setLayoutManager(new LinearLayoutManager(this));
        tickets_list.setHasFixedSize(true);

        tickets_list.setAdapter(adapter);
        tickets_list.addItemDecoration(new LvgDividerItemDecoration(this, R.drawable.shape_divider));

        // Tapping the upload bar opens the sync files screen.
        progressUploadingFiles.setOnClickListener(v -> startActivity(new Intent(this, LvgSyncFilesActivity.class)));

        // Route by claim count. For example, a single claim with a valid session is opened and
        // this screen finishes, so Back does not return to a one-item list.
        if (tickets.isEmpty()) {
            expiredSession();
        } else if (tickets.size() == 1) {
            // The ticket id is a Long, narrowed to int to load the stored claim and check its
            // session.
            Claims claim = Claims.getClaimById(tickets.get(0).getId().intValue());
            if (claim.getSession().isExpired()) {
                // The user must acknowledge the alert, then goes to sign-in and this screen
                // closes.
                LvgDialogs.showAlertWithoutTitle(this, "AlertSessionError", getString(R.string.deeplink_session_is_expired), () -> {
                    StartAuthActivity.run(LvgClaimsActivity.this);
                    finish();
                });
            } else {
                open(tickets.get(0));
                finish();
            }
        } else {
            adapter.add(tickets);
            if (autoStart) {
                // The current ticket id is not set here, so the main screen starts with whatever
                // id was selected before.
                StartSelfServiceMainActivity.start(this);
            } else if (!TermsHelper.isZalrotiaTermsAccepted()) {
                // The current ticket is reset to 0 before the disclaimer, which is told to return
                // to this screen.
                CommonSingleton.getInstance().setCurrentTicketId(0L);
                LvgDisclaimerActivity.startActivity(this, LvgClaimsActivity.class);
            } else {
                ivSplash.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Events
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploading(EventUploadInfo event) {
        // The total is recomputed first, so the file progress is applied only if the bar is still
        // enabled.
        updateSyncProgress();
        if (progressUploadingFiles.isProgressEnabled())
            progressUploadingFiles.setProgress(event.currentUploadFileProgress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        updateSyncProgress();
        switch (event.element) {
            case FILE_SAVE_STARTED:
            case FILE_SAVE_STOPPED:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete e) {
        updateSyncProgress();
    }

    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Helpers
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void updateSyncProgress() {
        // The bar shows only while files are pending. For example, a total of 3 calls
        // enableProgress(3), and a total of 0 hides the bar.
        int total = EventUploadInfo.getTotalUploadFile();
        if (total > 0) {
            progressUploadingFiles.enableProgress(total);
        } else
            progressUploadingFiles.disableProgress();
    }
    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Actions
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void open(Ticket ticket) {
        // Camera settings are cleared before every claim is opened, whether or not its session
        // turns out to be valid.
        LvgApplication.clearCameraSettings();
        Claims claim = Claims.getClaimById(ticket.getId().intValue());
        // An expired session shows an alert with no follow-up action and leaves the user on the
        // list. Otherwise the claim becomes the current ticket before the main screen starts.
        if (claim.getSession().isExpired()) {
            LvgDialogs.showAlertWithoutTitle(this, "AlertSessionError", getString(R.string.deeplink_session_is_expired), null);
        } else {
            CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
            StartSelfServiceMainActivity.start(this);
        }
    }

    // endregion

    protected void expiredSession() {
        // The session is cleared before sign-in starts. This screen is not finished here.
        Session.clearSession(this);
        StartAuthActivity.run(this);
    }

}
