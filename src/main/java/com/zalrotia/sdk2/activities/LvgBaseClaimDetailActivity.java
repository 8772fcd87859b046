package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventRefreshClaimsList;
import com.zalrotia.sdk2.activities.starters.StartNotesActivity;
import com.zalrotia.sdk2.dialog.BaseDialog;
import com.zalrotia.sdk2.dialog.JobCompleteDialog;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.ClaimSingleton;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.views.LvgSlider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.ticket.TicketDetailed;

/**
 * Claim screen of the enterprise flow: loads the ticket details (request 5), shows the customer,
 * the status and the claim location, and moves the claim through its workflow with the slider
 * (subclasses send the request for each status in unlock()) and the complete-job button
 * (request 20). Workflow replies reload the details and refresh the claims list.
 */
public abstract class LvgBaseClaimDetailActivity extends LvgToolbarActivity
        implements LvgSlider.OnUnlockListener, OnMapReadyCallback {

    private static final String TAG = LvgBaseClaimDetailActivity.class.getSimpleName();
    private static final String BUNDLE_CLAIM_DETAILED = "bundleClaimDetailed";

    /**
     * Set by StartClaimDetailActivity before the screen starts; the intent's claimIdBundle, when
     * present, wins over claimId.
     */
    public static BaseDeepLink baseDeepLink;
    public static Integer claimId;

    protected TicketDetailed claimDetailed;
    protected MenuItem actionMenuEdit;

    private int ticketId;

    private TextView customerName;
    private TextView customerAddress;
    private TextView claimStatus;
    private View sliderBox;
    private TextView sliderLabel;
    private LvgSlider slider;
    private Button completeJobBtn;
    private GoogleMap googleMap;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_claim_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.claim_details);

        Intent intent = getIntent();
        Serializable idExtra = intent.getSerializableExtra("claimIdBundle");
        Serializable localExtra = intent.getSerializableExtra("localFileBundle");
        // The order matters because claimId is static and may still hold a value from an earlier
        // screen. An Integer claimIdBundle always wins. A leftover claimId is kept over the local
        // id and the deep-link selection.
        if (idExtra instanceof Integer) {
            claimId = (Integer) idExtra;
        } else if (claimId == null && localExtra instanceof Number) {
            // A claim made on this device has no remote id; its local ticket id stands in.
            claimId = ((Number) localExtra).intValue();
        } else if (claimId == null && Claims.getSelectCurrentTicketId() != null) {
            // Opened after the agreement screen: the claim (and link) a deep link selected.
            claimId = Claims.getSelectCurrentTicketId().intValue();
            baseDeepLink = CommonSingleton.getInstance().getBaseDeepLink();
        }
        // With no id from any source, the screen closes before it finds views or sends a request.
        if (claimId == null) {
            Log.e(TAG, "force close cause claimId is null");
            finish();
            return;
        }
        // ticketId belongs to this instance, while the static claimId can be overwritten by
        // another detail screen opened later.
        ticketId = claimId;

        customerName = findViewById(R.id.customerName);
        customerAddress = findViewById(R.id.customerAddress);
        claimStatus = findViewById(R.id.claimStatus);
        sliderBox = findViewById(R.id.claimSliderBox);
        sliderLabel = findViewById(R.id.claimSliderLabel);
        slider = findViewById(R.id.claimSlider);
        completeJobBtn = findViewById(R.id.completeJobBtn);
        initListeners();

        // A recreated screen redraws from the saved details and sends no request; only a fresh
        // start loads them.
        if (savedInstanceState != null && savedInstanceState.getString(BUNDLE_CLAIM_DETAILED) != null) {
            claimDetailed = BaseModel.getGson().fromJson(savedInstanceState.getString(BUNDLE_CLAIM_DETAILED),
                    new TicketDetailedTypeToken(this).getType());
            fillContent();
        } else {
            loadClaimDetails();
        }
    }

    @Override
    protected void initListeners() {
        slider.setOnUnlockListener(this);
        completeJobBtn.setOnClickListener(v -> new JobCompleteDialog(this).show());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the details arrive, so a recreate at that point loads them
        // again.
        if (claimDetailed != null) {
            outState.putString(BUNDLE_CLAIM_DETAILED,
                    BaseModel.getGson().toJson(claimDetailed, new TicketDetailedTypeToken(this).getType()));
        }
        super.onSaveInstanceState(outState);
    }

    protected void loadClaimDetails() {
        // a reload (a sticky refresh delivered right after onCreate's load) replaces the spinner showing
        dismissSpinnerDialog();
        showSpinnerDialog();
        // The reply comes back as request 5 in onNewStickyNetEvent.
        getNet().getTicketDetails(new NetMetaData(5, hashCode), ticketId);
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        switch (event.getMetaData().getRequestId()) {
            // ticket details
            case 5:
                dismissSpinnerDialog();
                claimDetailed = (TicketDetailed) event.getPayload();
                fillContent();
                // This runs after fillContent, so the notes screen opens with the freshly loaded
                // claim and the singleton already set.
                openDeepLinkTarget();
                break;
            // accept assignment, confirm arrival, complete inspection, complete job
            case 8:
            case 9:
            case 10:
            case 20:
                // the step's spinner goes before the reload shows its own
                dismissSpinnerDialog();
                // A workflow step changes the claim's status, so the list is refreshed as well as
                // the details.
                EventRefreshClaimsList.post();
                loadClaimDetails();
                break;
        }
    }

    /**
     * A note_view link opens the claim's notes once its details are in; the link is used once.
     */
    private void openDeepLinkTarget() {
        // The link is cleared before starting the notes, so a later reload (request 5 again) does
        // not reopen them.
        if (baseDeepLink != null && claimDetailed != null && baseDeepLink.isAction(BaseDeepLink.ACTION_VIEW_NOTE)) {
            baseDeepLink = null;
            StartNotesActivity.run(this, claimDetailed, false);
        }
    }

    protected void fillContent() {
        if (claimDetailed == null) {
            return;
        }
        // The singleton is set before the edit or notes screens can read it.
        ClaimSingleton.getInstance().setClaim(claimDetailed);

        if (claimDetailed.getCustomer() != null) {
            customerName.setText(claimDetailed.getCustomer().getDisplayedName());
            customerAddress.setText(claimDetailed.getCustomer().getFullAddress(true));
        }
        claimStatus.setText(claimDetailed.getStatusText());

        updateWorkflow();
        // The menu and the details can arrive in either order, so updateRestrictions runs from
        // whichever comes second: here or in onCreateOptionsMenu.
        if (actionMenuEdit != null) {
            updateRestrictions();
        }
        initMap();
    }

    /**
     * Shows the slider step that unlock() sends for the current status, or the complete-job button
     * once the inspection is done.
     */
    private void updateWorkflow() {
        ClaimStatus status = ClaimStatus.getStatusByClaimDetail(claimDetailed);
        // Zero means this status has no slider step, and the slider box is hidden.
        int label = 0;
        switch (status) {
            case WAIT_ASSIGNMENT:
                label = R.string.slider_accept_assignment;
                break;
            case CONFIRM_ARRIVAL:
                label = R.string.slider_confirm_arrival;
                break;
            case INSPECTION_COMPLETE:
                label = R.string.slider_complete_inspection;
                break;
        }
        // The slider is reset on every redraw, so one left unlocked by a finished or failed step
        // shows locked again.
        slider.reset();
        sliderBox.setVisibility(label == 0 ? View.GONE : View.VISIBLE);
        if (label != 0) {
            sliderLabel.setText(label);
        }
        // The button shows only once the inspection is done and while the job has no completion
        // time, so a completed job hides it after the reload.
        boolean canCompleteJob = status == ClaimStatus.INSPECTION_COMPLETED && claimDetailed.getJobCompletedAt() == null;
        completeJobBtn.setVisibility(canCompleteJob ? View.VISIBLE : View.GONE);
    }

    private void initMap() {
        // Without a location or Play services, the map container is hidden and no map is
        // requested.
        if (claimDetailed.getLatLng() == null || !LvgCommonUtils.isGooglePlayServicesAvailable(this)) {
            findViewById(R.id.map).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.map).setVisibility(View.VISIBLE);
        // A map that is already ready is redrawn directly instead of being requested again.
        if (googleMap != null) {
            onMapReady(googleMap);
            return;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The fragment is added only on the first call; later calls find it by the container id.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is kept even when there is nothing to draw yet, so a later fillContent can reuse
        // it.
        googleMap = map;
        if (claimDetailed == null || claimDetailed.getLatLng() == null) {
            return;
        }
        LatLng latLng = claimDetailed.getLatLng();
        // Clearing first leaves a single marker after each reload.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.lvg_gmap_marker)));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lvg_claim_detail_menu, menu);
        actionMenuEdit = menu.findItem(R.id.action_edit);
        // The edit action stays hidden until updateRestrictions decides to show it.
        actionMenuEdit.setVisible(false);
        if (claimDetailed != null) {
            updateRestrictions();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions need loaded details; before they arrive, taps go to the superclass.
        if (claimDetailed != null && item.getItemId() == R.id.action_edit) {
            ClaimSingleton.getInstance().setClaim(claimDetailed);
            LvgNewClaimActivity.starter(this, claimDetailed);
            return true;
        }
        if (claimDetailed != null && item.getItemId() == R.id.action_share) {
            LvgShareActivity.starter(this, claimDetailed.getId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the edit action when the claim allows it; called once both the menu and the details
     * exist.
     */
    protected abstract void updateRestrictions();

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventRefreshClaimDetail(EventRefreshClaimDetail event) {
        // The sticky event is removed first, so it is handled once and not delivered again when
        // the screen registers next.
        EventBus.getDefault().removeStickyEvent(event);
        loadClaimDetails();
    }

    /** A claim made offline has its server id once synced; the refresh that follows asks for that one. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSyncClaimComplete(EventSyncClaimComplete event) {
        // Only a sync of the claim this screen shows is taken.
        if (event.localClaimId == ticketId) {
            // Both ids are updated, so the next load and a recreated screen (through the static
            // claimId) ask for the server id.
            ticketId = claimId = (int) event.remoteClaimId;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDialogEvent(BaseDialog.Event event) {
        // Events from other dialogs stay on the bus for their own subscribers.
        if (!JobCompleteDialog.TAG.equals(event.getTag())) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        // A cancel is consumed without sending a request.
        if (event.getAction() == BaseDialog.Event.OK && claimDetailed != null) {
            showSpinnerDialog();
            getNet().completeJob(new NetMetaData(20, hashCode), claimDetailed.getId());
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert alert) {
        dismissSpinnerDialog();
    }

    /**
     * The global observer shows no dialog for this screen, so the error is shown here; the slider
     * is set back so the step can be tried again.
     */
    @Override
    public void processErrorAfterMessage(EventAlert alert) {
        dismissSpinnerDialog();
        // A 401 is left entirely to the superclass: no slider reset and no dialog here.
        if (alert.errorCode == 401) {
            super.processErrorAfterMessage(alert);
            return;
        }
        if (claimDetailed != null) {
            // This resets the slider, so the failed step can be slid again.
            updateWorkflow();
        }
        String message = alert.message;
        // With no message from the server, a connection error says there is no network; anything
        // else says the details failed.
        if (message == null) {
            message = getString(EventAlert.ErrorType.CONNECTION == alert.errorType
                    ? R.string.error_no_network : R.string.failed_to_get_claim_details);
        }
        LvgDialogs.showErrorAlert(this, TAG, alert.title != null ? alert.title : "", message, () -> {
            // Without details the screen has nothing to show.
            if (claimDetailed == null) {
                finish();
            }
        });
    }
}
