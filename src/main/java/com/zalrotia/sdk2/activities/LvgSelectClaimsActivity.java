/*
 * Shows the user's tickets as a pull-to-refresh list and as markers on a Google map, and hosts a
 * navigation drawer and an inspector-availability panel. onRefresh and onLoadMore request ticket
 * pages from the network, or read local claims when offline. The answers arrive as sticky net
 * events and are routed by request id into the post* methods, which fill one of two adapters, one
 * for date order and one for location order, and then redraw the markers. Static paging state and
 * the static marker-to-ticket map are reset in onCreate. The availability panel is driven by
 * InspectorAvailablePresenter, which reports back through onUpdateCounter.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.LvgDebugActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventRefreshClaimsList;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.activities.presenter.InspectorAvailablePresenter;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartSyncActivity;
import com.zalrotia.sdk2.adapters.LvgTicketAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.fragments.LvgNavigationMenuFragment;
import com.zalrotia.sdk2.location.LocationEvent;
import com.zalrotia.sdk2.location.UserLocationMarker;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.views.LvgNumberPicker;
import com.zalrotia.sdk2.views.StatisticWidgetView;
import com.zalrotia.sdk2.views.pulltorefresh.LvgRefreshList;
import com.zalrotia.sdk2.views.pulltorefresh.RefreshStatus;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;
import restmodule.net.rest.RestTicket;

/**
 * Receives drawer selections, the map-ready callback, refresh and load-more requests from
 * LvgRefreshList, and countdown updates from the presenter through the implemented interfaces.
 */
public class LvgSelectClaimsActivity extends LvgToolbarActivity implements LvgNavigationMenuFragment.OnNavigationSelectItem, OnMapReadyCallback, OnRefreshListener, InspectorAvailablePresenter.InspectorAvailable
{
	private static final String TAG = LvgSelectClaimsActivity.class.getSimpleName();
	/**
	 * Passed unchanged as the within argument of every getTickets call, for refresh and load-more
	 * in both sort orders.
	 */
	private static final Integer WITHIN = 5;

	/**
	 * Static, so it outlives an instance of the activity; setClaimLocationToMap rebuilds it, and
	 * the info window adapter and the info-window click listener use it to turn a tapped marker
	 * back into its ticket.
	 */
	private final static Map<Marker, Ticket> ticketsMap = new HashMap<>();

	private LvgRefreshList lvgRefreshTickets;
	/**
	 * Holds date-sorted tickets; it is also the only adapter whose items become map markers and
	 * the only one updateVisibleItems touches.
	 */
	private LvgTicketAdapter ticketAdapter;
	private LvgTicketAdapter ticketAdapterByLocation;
	/**
	 * Static paging state shared by the refresh and load-more paths: each page counter starts at
	 * 1, is reset to 1 by onRefresh and is incremented by onLoadMore before the request, so page 1
	 * followed by a load-more asks for page 2.
	 */
	private static boolean sortByDate = true;
	private static boolean end = false;
	/**
	 * Page size sent with every network ticket request.
	 */
	private static final int LIMIT = 25;
	private static int page = 1;
	private static int pageByLocation = 1;

	private GoogleMap googleMap;
	private View progress;
	private TextView mNoClaim;
	private FrameLayout claimContainer;
	private View arrowHideClaims;
	private View assignmentBox;
	private View arrowShowClaims;
	private TextView mLocationBy;
	private TextView mDateBy;
	private SupportMapFragment mapFragment;
	private TextView tvNoGPSAllow;

	/**
	 * Cast to float when the camera is animated to the first location fix.
	 */
	private static final double DEFAULT_ZOOM = 13;

	/**
	 * Passed to the profile screen and checked in onActivityResult, so only a profile result
	 * refreshes the drawer header.
	 */
	private static final int REQUEST_CODE_USER_PROFILE = 309;

	private UserLocationMarker userLocationMarker;
	private InspectorAvailablePresenter inspectorAvailablePresenter;

	private AppCompatTextView tvInspectorAvailabilityCount;
	private AppCompatTextView tvInspectorAvailabilityLocationSaveMessage;
	private View rlInspectorAvailability;
	View rlInspectorAvailableDialog;
	private View ivInspectorAvailableClose;
	private LvgNumberPicker npInspectorAvailableHours;
	private LvgNumberPicker npInspectorAvailableMinutes;
	private Button bnInspectorAvailableUpdate;

	/**
	 * Makes the camera follow only the first location fix; the my-location button sets it back to
	 * false so the next fix recenters the map.
	 */
	private boolean mapLocationAlreadyChanged = false;
	private StatisticWidgetView statisticWidgetView;

	@Override
	protected int obtainResLayoutId()
	{
		return R.layout.lvg_base_activity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The drawer header is refreshed only when the profile screen returns RESULT_OK with this
		// request code; other results are left to the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_USER_PROFILE) {
			updateProfileInNavigationDrawer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.lvg_main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new intent to this running activity forces a full reload of the list.
		lvgRefreshTickets.refresh(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_search) {
			LvgSearchActivity.starter(this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs first because the paging flags and marker map are static and may still hold a
		// previous instance's values; on a fresh instance both adapters are still null, so only
		// the static fields are reset.
		clearStaticVariables();

		Users user = Users.getCurrentUserLogin();
		// The presenter exists only when a user is logged in, which is why every later use checks
		// it for null.
		if (user != null) {
			inspectorAvailablePresenter = new InspectorAvailablePresenter(this, user);
			getLifecycle().addObserver(inspectorAvailablePresenter);
		}

		// Any exception while building the UI is logged and shown as a permissions alert, whose
		// callback finishes the activity.
		try {
			initUI();
		} catch (Exception e) {
			Log.e(LvgSelectClaimsActivity.class.getSimpleName(), e.getMessage());
			LvgDialogs.showErrorAlert(this, "AppNeedsSomePermissionsForAWork", "", getString(R.string.need_permissions), () -> finish());
		}
	}

	private void clearStaticVariables()
	{
		sortByDate = true;
		end = false;
		page = 1;
		pageByLocation = 1;
		ticketsMap.clear();

		if (ticketAdapter != null) {
			ticketAdapter.clear();
		}
		if (ticketAdapterByLocation != null) {
			ticketAdapterByLocation.clear();
		}

	}

	private void initUI() throws Exception
	{
		userLocationMarker = new UserLocationMarker();

		// Both adapters are created before anything that reads them, since sortClaims and
		// setClaimLocationToMap use them later in this method and in callbacks.
		ticketAdapter = new LvgTicketAdapter();
		ticketAdapterByLocation = new LvgTicketAdapter();

		setTitle(R.string.nav_menu_map_toolbar);
		// Only starts the map; googleMap stays null until onMapReady runs, so map code elsewhere
		// checks it.
		initGoogleMap();

		arrowHideClaims = findViewById(R.id.arrow);
		arrowShowClaims = findViewById(R.id.arrow2);
		lvgRefreshTickets = findViewById(R.id.lvgRefreshTickets);
		mLocationBy = findViewById(R.id.location_by);
		mDateBy = findViewById(R.id.date_by);
		mNoClaim = findViewById(R.id.no_claim);
		tvNoGPSAllow = findViewById(R.id.tvNoGPSAllow);
		progress = findViewById(R.id.progress);
		claimContainer = findViewById(R.id.claimContainer);
		assignmentBox = findViewById(R.id.assigment_box);

		String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
		String add_claim_text = String.format(Locale.getDefault(), getString(R.string.new_claim_s), ticketLabel).toUpperCase();
		Button newClaimButton = findViewById(R.id.new_claim_btn);
		newClaimButton.setText(add_claim_text);

		// The list title is the server's ticket label uppercased with "S" appended, for example
		// "claim" becomes "CLAIMS".
		String claim_title_text = ticketLabel.toUpperCase() + "S";
		TextView claimTitle = findViewById(R.id.claims_title);
		claimTitle.setText(claim_title_text);

		String history_text = String.format(Locale.getDefault(), getString(R.string.history), ticketLabel).toUpperCase();
		if (getResources().getBoolean(R.bool.sdk_dual_pane)) {
			// In dual-pane layouts, text longer than 24 characters is cut to its first 21 plus
			// "...", so a 30-character label becomes exactly 24 characters.
			if (history_text.length() > 24) {
				history_text = history_text.substring(0, 21) + "...";
			}
		}
		Button historyButton = findViewById(R.id.history_btn);
		historyButton.setText(history_text);

		TextView byTv = findViewById(R.id.by_tv);
		SwitchCompat sortingSwitch = findViewById(R.id.sorting_switch);
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		rlInspectorAvailableDialog = findViewById(R.id.rlInspectorAvailableDialog);
		rlInspectorAvailability = findViewById(R.id.rlInspectorAvailability);
		ivInspectorAvailableClose = findViewById(R.id.ivInspectorAvailableClose);
		npInspectorAvailableHours = findViewById(R.id.npInspectorAvailableHours);
		npInspectorAvailableMinutes = findViewById(R.id.npInspectorAvailableMinutes);
		tvInspectorAvailabilityCount = findViewById(R.id.tvInspectorAvailabilityCount);
		tvInspectorAvailabilityLocationSaveMessage = findViewById(R.id.tvInspectorAvailabilityLocationSaveMessage);

		// Turning either picker switches the button to its update look only while a countdown is
		// active; with no countdown the button keeps its start look.
		npInspectorAvailableHours.setOnValueChangedListener((picker, oldVal, newVal) -> updateInspectorAvailabilityButton());

		npInspectorAvailableMinutes.setOnValueChangedListener((picker, oldVal, newVal) -> updateInspectorAvailabilityButton());

		// The availability panel is shown and clickable only when both the local configuration and
		// the server setting enable it; otherwise it keeps its layout visibility and has no click
		// handler.
		if (CommonSingleton.getInstance().getLvgConf().isInspectorAvailableEnable() && CommonSingleton.getInstance().getServerSetting().isInspectorAvailabilityEnabled()) {
			rlInspectorAvailability.setVisibility(View.VISIBLE);

			rlInspectorAvailability.setOnClickListener(v -> {
				// Without internet only an alert is shown. With internet, the GPS dialog and the
				// missing-location alert are shown when needed, and the code below them still runs
				// and opens the dialog.
				if (CommonUtils.isHasInternetConnection()) {
					if (!LvgLocationManager.isEnabledGPS()) {
						LvgDialogs.showEnableGPSDialog(LvgSelectClaimsActivity.this, "InspectorAvailablePSisDisable", new LvgDialogs.OnOkAndCancel() {
							@Override
							public void ok()
							{
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}

							@Override
							public void cancel()
							{
								rlInspectorAvailableDialog.setVisibility(View.GONE);
							}
						});
					}

					Location currentLocation = LvgLocationManager.getCurrentLocation();
					if (currentLocation == null) {
						LvgDialogs.showErrorAlert(LvgSelectClaimsActivity.this, "InspectorAvailableLocationNoAvailable", "Alert", "Can't get current location", null);
					}

					// With no active countdown the pickers start at 0:00 and the button offers
					// start; with one, the pickers show the remaining hours and minutes and the
					// button offers stop.
					InspectorAvailableModel inspectorAvailabilityCount = inspectorAvailablePresenter != null ? inspectorAvailablePresenter.getInspectorAvailabilityCount() : null;
					if (inspectorAvailablePresenter != null) {
						inspectorAvailablePresenter.getInspectorAvailabilityCount();
					}
					if (inspectorAvailabilityCount == null) {
						npInspectorAvailableHours.setValue(0);
						npInspectorAvailableMinutes.setValue(0);
						// bnInspectorAvailableUpdate is assigned further down in initUI; this
						// handler can only run after a click, which comes after initUI has
						// returned.
						bnInspectorAvailableUpdate.setBackgroundResource(R.drawable.inspector_available_start);
						bnInspectorAvailableUpdate.setText(R.string.sdk2_inspector_available_start);
					} else {
						npInspectorAvailableHours.setValue(inspectorAvailabilityCount.getHour());
						npInspectorAvailableMinutes.setValue(inspectorAvailabilityCount.getMinute());
						bnInspectorAvailableUpdate.setBackgroundResource(R.drawable.inspector_available_stop);
						bnInspectorAvailableUpdate.setText(R.string.sdk2_inspector_available_stop);
					}

					rlInspectorAvailableDialog.setVisibility(View.VISIBLE);
				} else {
					LvgDialogs.showErrorAlert(LvgSelectClaimsActivity.this, "InspectorAvailableInternet", "Alert", "A network connection is required", null);
				}
			});

		}

		ivInspectorAvailableClose.setOnClickListener(v -> rlInspectorAvailableDialog.setVisibility(View.GONE));

		bnInspectorAvailableUpdate = findViewById(R.id.bnInspectorAvailableUpdate);
		bnInspectorAvailableUpdate.setOnClickListener(v -> {
			int hour = npInspectorAvailableHours.getValue();
			int minute = npInspectorAvailableMinutes.getValue();

			try {
				if (inspectorAvailablePresenter != null) {
					// The action is chosen from the button's current label: only the stop label
					// sends "stop", and both the start and update labels send "start" with the
					// picked hours and minutes.
					if (bnInspectorAvailableUpdate.getText().equals(getString(R.string.sdk2_inspector_available_stop))) {
						inspectorAvailablePresenter.updateValue(LvgSelectClaimsActivity.this, "stop", hour, minute);
					} else {
						inspectorAvailablePresenter.updateValue(LvgSelectClaimsActivity.this, "start", hour, minute);
					}
				}
				// Skipped when the presenter throws EInspectorAvailableTimeIsZero, so the dialog
				// stays open behind the alert and the user can correct the time.
				rlInspectorAvailableDialog.setVisibility(View.GONE);
			} catch (InspectorAvailablePresenter.EInspectorAvailableTimeIsZero e) {
				LvgDialogs.showErrorAlert(LvgSelectClaimsActivity.this, "InspectorAvailableTimeIsZero", "Alert", e.getMessage(), null);
			}
		});

		View ivMyLocationView = findViewById(R.id.ivMyLocation);
		ivMyLocationView.setOnClickListener(v -> {
			// Clearing the flag and invalidating the location manager lets the next LocationEvent
			// recenter the camera on the user.
			mapLocationAlreadyChanged = false;
			getLocationManager().invalidate();
		});

		enableDrawer(drawerLayout);

		lvgRefreshTickets.setAdapter(ticketAdapter);
		lvgRefreshTickets.setAdapter(ticketAdapterByLocation);

		newClaimButton.setOnClickListener(v -> LvgNewClaimActivity.starter(LvgSelectClaimsActivity.this));
		historyButton.setOnClickListener(v -> LvgHistoryActivity.starter(LvgSelectClaimsActivity.this));

		TypefaceUtils.setTypeface(R.string.helveticaneue_regular, claimTitle, newClaimButton, historyButton, mLocationBy, mDateBy, byTv);

		TextFormatterUtils.setTextNormalSize(newClaimButton, R.dimen.content_select_claim_land_button_text_size);
		TextFormatterUtils.setTextNormalSize(historyButton, R.dimen.content_select_claim_land_button_text_size);

		setClaimContainerAnimation();

		// The upload job is started here and again in every onStart.
		LvgUploadJobService.startImmediately(TAG);
		if (!LvgLocationManager.isEnabledGPS()) {
			LvgDialogs.showEnableGPSDialog(this, "EnableGPSDialog", null);
		}
		tvNoGPSAllow.setVisibility(View.GONE);

		// The refresh listener is attached before sortClaims, so the refresh it triggers reaches
		// onRefresh. The switch listener is attached only after setChecked, so setting the initial
		// state does not run sortClaims a second time.
		lvgRefreshTickets.setRefreshListener(this);
		sortingSwitch.setChecked(sortByDate);
		sortClaims(sortByDate);
		sortingSwitch.setOnCheckedChangeListener(new SortCheckedChangeListener());
		// The position is checked against the adapter's current count before getItem, so a click
		// on a stale position is ignored.
		ticketAdapter.setAdapterClickListener(position -> {
			if (ticketAdapter != null && position >= 0 && position < ticketAdapter.getItemCount()) {
				openClaimDetail(ticketAdapter.getItem(position));
			}
		});
		ticketAdapterByLocation.setAdapterClickListener(position -> {
			if (ticketAdapterByLocation != null && position >= 0 && position < ticketAdapterByLocation.getItemCount()) {
				openClaimDetail(ticketAdapterByLocation.getItem(position));
			}
		});

		View view = getWindow().getDecorView().getRootView();
		// The widget is built over the window's root view with the "long_view" mode and the
		// server's disabled flag; tapping it opens the sync screen.
		statisticWidgetView = new StatisticWidgetView(view, "long_view", CommonSingleton.getInstance().getServerSetting().isStatisticWidgetDisabled());
		statisticWidgetView.setOnClickListener(v -> onStatisticWidgetClicked());
	}

	private void onStatisticWidgetClicked()
	{
		if (statisticWidgetView != null) {
			StartSyncActivity.starter(this);
		}
	}

	/**
	 * Creates the map fragment and asks for the map asynchronously; this activity's onMapReady
	 * gets the result. Before that, a file named ZoomTables.data in the app's files directory is
	 * deleted once, and the "fixed" flag in a private preferences file records that. If the
	 * deletion throws, the flag is not written and the deletion is tried again on the next start.
	 * Any other failure is logged and leaves googleMap null.
	 */
	private void initGoogleMap()
	{
		Log.d(TAG, "initGoogleMap()");
		try {
			SharedPreferences preference = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
			if (!preference.contains("fixed")) {
				try {
					File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
					corruptedZoomTables.delete();
					preference.edit().putBoolean("fixed", true).apply();
				} catch (Exception e) {
					Log.e(TAG, "corruptedZoomTables delete error!");
					e.printStackTrace();
				}
			}

			String fragmentName = SupportMapFragment.class.getSimpleName();

			mapFragment = new SupportMapFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment, fragmentName).commit();
			mapFragment.getMapAsync(this);
		} catch (Exception e) {
			Log.e(TAG, "initGoogleMap() error!");
			e.printStackTrace();
		}
	}

	/**
	 * Used by the picker listeners; it changes nothing when no countdown is running.
	 */
	private void updateInspectorAvailabilityButton()
	{
		if (inspectorAvailablePresenter != null && inspectorAvailablePresenter.getInspectorAvailabilityCount() != null) {
			bnInspectorAvailableUpdate.setBackgroundResource(R.drawable.inspector_available_update);
			bnInspectorAvailableUpdate.setText(R.string.sdk2_inspector_available_update);
		}
	}

	/**
	 * Called by the presenter with the current countdown. "start" and "stop" redraw the markers so
	 * that the availability marker appears or disappears, and "stop" also tells the user the job
	 * has finished; other actions only update the panel. A non-null model shows the active style
	 * with a zero-padded time, for example 1, 5, 9 becomes "01:05:09", with Locale.US fixing the
	 * digits. A null model restores the idle style and puts the button back into start mode.
	 */
	@Override
	public void onUpdateCounter(@NonNull String action, @Nullable InspectorAvailableModel model)
	{
		switch (action) {
			case "start":
				setClaimLocationToMap();
				break;
			case "stop":
				setClaimLocationToMap();
				LvgDialogs.showErrorAlert(this, "InspectorAvailableFinish", "Alert", getString(R.string.sdk2_inspector_available_finish_job), null);
				break;
		}

		if (model != null) {
			rlInspectorAvailability.setBackgroundResource(R.drawable.shape_map_icon_green);
			tvInspectorAvailabilityCount.setText(String.format(Locale.US, "%02d:%02d:%02d", model.getHour(), model.getMinute(), model.getSecond()));
			tvInspectorAvailabilityCount.setTextColor(ContextCompat.getColor(this, R.color.inspector_available_text_active));
			tvInspectorAvailabilityCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_wifi_white), null, null, null);
			tvInspectorAvailabilityLocationSaveMessage.setVisibility(View.VISIBLE);
			tvInspectorAvailabilityLocationSaveMessage.setText(String.format(getString(R.string.sdk2_inspector_available_location_saved), model.getPeriod()));

		} else {
			rlInspectorAvailability.setBackgroundResource(R.drawable.shape_map_icon_white);
			tvInspectorAvailabilityCount.setText(R.string.sdk2_inspector_available_title);
			tvInspectorAvailabilityCount.setTextColor(ContextCompat.getColor(this, R.color.inspector_available_text));
			tvInspectorAvailabilityCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_wifi_gray), null, null, null);
			tvInspectorAvailabilityLocationSaveMessage.setVisibility(View.GONE);

			bnInspectorAvailableUpdate.setBackgroundResource(R.drawable.inspector_available_start);
			bnInspectorAvailableUpdate.setText(R.string.sdk2_inspector_available_start);
		}

	}

	/**
	 * Builds the show and hide animations for the list container and attaches one shared swipe
	 * listener to the settings box and both arrows. The slide_up_bottom animation ends with the
	 * container visible and slide_bottom_up ends with it hidden. An arrow click picks the
	 * animation from the current visibility, so every swipe or tap that clicks the arrow toggles
	 * the list.
	 */
	private void setClaimContainerAnimation()
	{
		SwipeTouchListener swipeTouchListener = new SwipeTouchListener(this);

		Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_bottom);
		Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_up);

		animationUp.setAnimationListener(new OnAnimationListener(false, swipeTouchListener));
		animationDown.setAnimationListener(new OnAnimationListener(true, swipeTouchListener));

		findViewById(R.id.claims_settings_box).setOnTouchListener(swipeTouchListener);
		arrowShowClaims.setOnTouchListener(swipeTouchListener);
		arrowHideClaims.setOnTouchListener(swipeTouchListener);

		arrowHideClaims.setOnClickListener(v -> claimContainer.startAnimation(claimContainer.getVisibility() != View.VISIBLE ? animationUp : animationDown));
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer first; otherwise finishAffinity closes this activity and
		// those below it in the task.
		if (isDrawerOpened()) {
			closeDrawer();
		} else {
			finishAffinity();
		}
	}

	@Override
	public void onNavigationSelectItem(LvgNavigationMenuFragment.NavItem navItem)
	{
		closeDrawer();
		int id = navItem.getId();
		// The map item only resets the title, since this activity already shows the map.
		if (id == R.string.nav_menu_map) {
			setTitle(R.string.nav_menu_map_toolbar);
		} else if (id == R.string.nav_menu_new_claim) {
			LvgNewClaimActivity.starter(this);
		} else if (id == R.string.nav_menu_upload) {
			StartSyncActivity.starter(this);
		} else if (id == R.string.nav_menu_history) {
			LvgHistoryActivity.starter(this);
		} else if (id == R.string.nav_menu_settings) {
			LvgSettingsActivity.starter(this);
		} else if (id == R.string.nav_menu_logout) {
			runRemoveAuth();
		} else if (id == R.string.debug_layout_title) {
			LvgDebugActivity.starter(this);
		}
	}

	@Override
	public void onNavigationSelectHeader()
	{
		LvgProfileActivity.starter(this, REQUEST_CODE_USER_PROFILE);
		closeDrawer();
	}

	/**
	 * Request ids match those sent in onRefresh and onLoadMore: 19 is a date-sorted refresh, 6 a
	 * date-sorted load-more, 39 a location-sorted refresh, 38 a location-sorted load-more, and 1 a
	 * profile result. Other ids are ignored, and each payload is cast unchecked to the type its id
	 * implies.
	 */
	@Override
	protected void onNewStickyNetEvent(@NonNull NetEvent event)
	{
		switch (event.getMetaData().getRequestId()) {
			case 19:
				postRefresh((Pagination<Ticket>) event.getPayload());
				break;
			case 6:
				postLoadMore((Pagination<Ticket>) event.getPayload());
				break;
			case 39:
				postRefreshByLocation((Pagination<Ticket>) event.getPayload());
				break;
			case 38:
				postLoadMoreByLocation((Pagination<Ticket>) event.getPayload());
				break;
			case 1:
				userProfileResult((UserProfile) event.getPayload());
				break;
		}
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventRefreshClaimDetail(EventRefreshClaimsList event)
	{
		// The sticky event is removed as soon as it arrives, so re-registering in onStart does not
		// deliver it again.
		EventBus.getDefault().removeStickyEvent(event);
		updateVisibleItems();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshListStatusChanged(RefreshStatus status)
	{
		switch (status) {
			case REFRESH_BEFORE:
				// Hides the empty-list label while a refresh runs; the post* refresh methods
				// decide whether it comes back.
				if (View.GONE != mNoClaim.getVisibility()) {
					mNoClaim.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	private void userProfileResult(@NonNull UserProfile userProfile)
	{
		// Assumes a logged-in user; the profile is stored on it before the background FCM
		// registration, the image preload and the drawer update.
		Users.getCurrentUserLogin().setUserProfile(userProfile);

		new LvgAsyncTask<Void>(() -> {
			FCM.registerFirebaseDatabaseByToken(getApplicationContext(), null);
			return null;
		}).execute();

		ImageUtils.preload(userProfile);
		updateProfileInNavigationDrawer();
	}

	@Override
	protected void onDestroy()
	{
		if (statisticWidgetView != null) {
			// Stops the widget's loop before the activity is destroyed.
			statisticWidgetView.clearLoop();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume vibrates briefly, reloads assignments, redraws markers, may show the sync
		// alert, refreshes the visible rows from the local database and then forces a list
		// refresh.
		CommonUtils.vibrate(100);
		getClaimsAssignedToMe();
		setClaimLocationToMap();
		showSyncFilesAlertIfNeeded();
		updateVisibleItems();
		lvgRefreshTickets.refresh(true);
	}

	/**
	 * Reloads at most five date-sorted rows, starting at the first visible position, from the
	 * local database, so local edits show without a network refresh. For example, with the first
	 * visible position 3 and 6 items, the loop covers rows 3 to 5. A negative position, as when
	 * nothing is laid out, is treated as 0. Rows whose local claim is not found keep their data.
	 * The local end shadows the static field.
	 */
	private void updateVisibleItems()
	{
		if (ticketAdapter != null && ticketAdapter.getItemCount() > 0) {
			int firstVisiblePosition = lvgRefreshTickets.getFirstVisiblePosition();
			Log.d(TAG + " firstVisiblePosition = " + firstVisiblePosition);
			if (firstVisiblePosition < 0) {
				firstVisiblePosition = 0;
			}

			int end = Math.min(firstVisiblePosition + 5, ticketAdapter.getItemCount());
			for (int i = firstVisiblePosition; i < end; i++) {
				if (i < ticketAdapter.getItemCount()) {
					Ticket ticket = ticketAdapter.getItem(i);
					Claims claim = Claims.getClaimById(ticket.getLocalId());
					if (claim != null) {
						ticketAdapter.updateClaim(claim);
					}
				}
			}
		}
	}

	/**
	 * 4 × 60 × 60 × 1000 = 14,400,000 ms.
	 */
	private static final long SHOW_SYNC_ALERT_INTERVAL = 4 * 60 * 60 * 1000; //4 hours

	private void showSyncFilesAlertIfNeeded()
	{
		// The alert appears only when there are uploads for other accounts and at least four hours
		// have passed since the stored last-shown time. For example, if it was last shown three
		// hours ago, the method returns. This method reads that time but never writes it.
		if (UploadFiles.isHasUploadFilesForDifferentAccounts()) {
			long currentTimeMillis = System.currentTimeMillis();
			if (CommonSingleton.getInstance().getAppSetting().getLastSyncedAlertShowTime() + SHOW_SYNC_ALERT_INTERVAL > currentTimeMillis) {
				return;
			}
			LvgDialogs.showSyncedFilesAlert(this, TAG, null);
		}
	}

	/**
	 * Sticky and with no thread mode, so it runs on the posting thread and gets the last known
	 * location as soon as it registers in onStart. Fixes are ignored until the map is ready. Each
	 * fix is stored in the location manager and redraws the user marker, but only the first fix
	 * after a reset moves the camera.
	 */
	@Subscribe(sticky = true)
	public void onLocationChanged(LocationEvent event)
	{
		if (googleMap != null) {
			Location location = event.getLocation();
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			LvgLocationManager.getInstance().setCurrentLocation(location);

			userLocationMarker.clrear();
			userLocationMarker.draw(location, googleMap, this);

			if (!mapLocationAlreadyChanged) {
				mapLocationAlreadyChanged = true;
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, (float) DEFAULT_ZOOM));
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Guarded because onStart can run again while still registered, and EventBus rejects a
		// second registration of the same subscriber.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		LvgUploadJobService.startImmediately(TAG);
		checkPermissions(this);
	}

	@Override
	protected void checkPermissions(final AppCompatActivity activity)
	{
		// When any permission from Injection.injectPermissions is missing, the permission request
		// screen is opened on top of this one.
		boolean isRequiredPermissionsGranted = PermissionUtil.checkPermissions(getApplicationContext(), Injection.injectPermissions());
		if (!isRequiredPermissionsGranted) {
			PermissionRequestActivity.starter(activity);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Non-sticky events posted between onStop and the next onStart are not delivered here;
		// sticky ones are delivered again on registration.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		Log.d(TAG, "onMapReady()");
		try {
			// Hides the compass and sets the custom info window adapter. It then applies the short
			// bottom padding, since the list starts visible, and draws the markers that were
			// loaded before the map was ready.
			if (googleMap != null) {
				this.googleMap = googleMap;
				this.googleMap.getUiSettings().setCompassEnabled(false);
				this.googleMap.setInfoWindowAdapter(new InfoWindowAdapter());

				setGoogleMapMargins(false);
				setClaimLocationToMap();
			}
		} catch (Exception e) {
			Log.e(TAG, "onMapReady() error!");
			e.printStackTrace();
		}
	}

	/**
	 * The bottom padding comes from an integer resource converted from dp to pixels, using the
	 * long value when the list is hidden. The block then finds the map's built-in location button
	 * by fixed view ids inside the fragment's view and moves it to the bottom right with margins
	 * from resources. Any failure there, such as a missing view or a different layout type, is
	 * only printed, and the button stays where it was.
	 */
	private void setGoogleMapMargins(boolean longView)
	{
		int mapBottomPadding = getResources().getInteger(longView ? R.integer.map_bottom_padding_long : R.integer.map_bottom_padding_short);
		int mapBottomPaddingDP = CommonUtils.dpToPx(mapBottomPadding);

		googleMap.setPadding(0, 0, 0, mapBottomPaddingDP);

		try {
			// inner relative layout of map
			View mapView = mapFragment.getView();
			View mapLayout = mapView.findViewById(Integer.parseInt("1"));
			View childView = (View) mapLayout.getParent();
			View locationButton = childView.findViewById(Integer.parseInt("4"));
			RelativeLayout.LayoutParams locationButtonParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
			locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			locationButtonParams.setMargins(0, 0,
					CommonUtils.dpToPx(getResources().getInteger(R.integer.map_toolbar_margin_right)),
					CommonUtils.dpToPx(getResources().getInteger(R.integer.map_toolbar_margin_bottom)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh()
	{
		// The active sort picks both the request id, 19 or 39, and which page counter is reset to
		// 1. The NetMetaData also carries hashCode so the answer can be tied to this request.
		RestTicket.Sort sort = sortByDate ? RestTicket.Sort.SORT_BY_DATE : RestTicket.Sort.SORT_BY_LOCATION;
		int requestId = sortByDate ? 19 : 39;
		if (sortByDate) {
			page = 1;
		} else {
			pageByLocation = 1;
		}

		if (CommonUtils.isHasInternetConnection()) {
			Location location = LvgLocationManager.getCurrentLocation();
			getNet().getTickets(new NetMetaData(requestId, hashCode), sort, sortByDate ? page : pageByLocation, LIMIT, WITHIN, location);
		} else {
			// Offline, the full local list is loaded instead of page 1.
			getOfflineList(sort);
		}
	}

	/**
	 * Loads up to 10,000 local claims as a single page, in location or date order, converts them
	 * to tickets and passes them to the refresh path for that order, so the adapter's contents are
	 * replaced, not appended.
	 */
	private void getOfflineList(RestTicket.Sort sort)
	{
		boolean isSortByLocation = RestTicket.Sort.SORT_BY_LOCATION == sort;

		List<Claims> claims = Claims.getClaims(isSortByLocation, 1, 10000);
		List<Ticket> tickets = new ArrayList<>();

		for (Claims cl : claims) {
			tickets.add(Claims.toTicket(cl));
		}

		Pagination<Ticket> pagination = new Pagination<>(tickets, true);

		if (isSortByLocation) {
			postRefreshByLocation(pagination);
		} else {
			postRefresh(pagination);
		}
	}

	@Override
	public void onLoadMore()
	{
		RestTicket.Sort sort = sortByDate ? RestTicket.Sort.SORT_BY_DATE : RestTicket.Sort.SORT_BY_LOCATION;
		int requestId = sortByDate ? 6 : 38;

		if (CommonUtils.isHasInternetConnection()) {
			// The counter is incremented before the request, so the first load-more after a
			// refresh asks for page 2. Offline, nothing is incremented and the full local list is
			// reloaded, replacing the adapter's contents, after which load-more is stopped with
			// true.
			if (sortByDate) {
				page++;
			} else {
				pageByLocation++;
			}

			int currentPage = sortByDate ? page : pageByLocation;

			Location location = LvgLocationManager.getCurrentLocation();
			getNet().getTickets(new NetMetaData(requestId, hashCode), sort, currentPage, LIMIT, WITHIN, location);
		} else {
			getOfflineList(sort);
			lvgRefreshTickets.stopLoadMore(true);
		}
	}

	private void postRefresh(@NonNull Pagination<Ticket> pagination)
	{
		// The page's end flag is stored and passed to stopRefresh. The adapter is replaced before
		// the markers are redrawn, and the empty label is shown only when the page has no data.
		end = pagination.isEnd();

		lvgRefreshTickets.stopRefresh(end);
		ticketAdapter.replace(pagination.getData());
		setClaimLocationToMap();

		int visibility = pagination.getData().isEmpty() ? View.VISIBLE : View.GONE;
		mNoClaim.setVisibility(visibility);

		lvgRefreshTickets.setVisibility(View.VISIBLE);
		tvNoGPSAllow.setVisibility(View.GONE);
	}

	private void postRefreshByLocation(@NonNull Pagination<Ticket> pagination)
	{
		end = pagination.isEnd();

		lvgRefreshTickets.stopRefresh(end);
		// Replaces the location-sorted list. The markers are redrawn from the date-sorted adapter,
		// because setClaimLocationToMap reads only that one.
		ticketAdapterByLocation.replace(pagination.getData());
		setClaimLocationToMap();

		int visibility = pagination.getData().isEmpty() ? View.VISIBLE : View.GONE;
		mNoClaim.setVisibility(visibility);

		lvgRefreshTickets.setVisibility(View.VISIBLE);
		tvNoGPSAllow.setVisibility(View.GONE);
	}

	private void postLoadMore(@NonNull Pagination<Ticket> pagination)
	{
		end = pagination.isEnd();

		lvgRefreshTickets.stopLoadMore(end);
		// Appends the page instead of replacing, then redraws every marker from the whole
		// date-sorted list.
		ticketAdapter.add(pagination.getData());
		setClaimLocationToMap();
	}

	private void postLoadMoreByLocation(@NonNull Pagination<Ticket> pagination)
	{
		end = pagination.isEnd();

		lvgRefreshTickets.stopLoadMore(end);
		ticketAdapterByLocation.add(pagination.getData());
		setClaimLocationToMap();
	}

	private void updateProfileInNavigationDrawer()
	{
		Users user = Users.getCurrentUserLogin();
		// The drawer fragment may be absent, in which case nothing is updated; the current user is
		// assumed to be non-null.
		LvgNavigationMenuFragment locationMenuFragment = (LvgNavigationMenuFragment) getSupportFragmentManager().findFragmentById(R.id.nav_fragment);
		if (locationMenuFragment != null) {
			locationMenuFragment.updateUserProfileInfo(user.getUserProfile());
		}
	}

	private void runRemoveAuth()
	{
		// The session is read before SessionPrefs.clear so its id can still go into the sign-out
		// audit entry, which is written only when that id is present.
		Session session = SessionPrefs.getSession();

		SessionPrefs.clear();
		UploadStatistic.getInstance().forceClean();

		if (session != null && session.getId() != null) {
			//@formatter:off
			Audit.add(JSONAudit.create()
					.eventStatus("success")
					.eventType("sign_out")
					.level("tenant")
					.objectType("user")
					.objectId(String.valueOf(session.getId())));
			//@formatter:on
		}
		CommonSingleton.getInstance().setDemonstration(null);
		LvgHistory.clearHistory(getBaseContext(), LvgHistory.Type.USER_CLAIM_HISTORY);
		LvgHistory.clearHistory(getBaseContext(), LvgHistory.Type.USER_SEARCH_HISTORY);
		StartAuthActivity.runWithoutFlags(this);
		// All sticky events are removed so that results from this session are not delivered to
		// screens after the next login.
		EventBus.getDefault().removeAllStickyEvents();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		// The adapters and the refresh state are cleared before finish, since the static paging
		// state is reset only in the next onCreate.
		ticketAdapter.clear();
		ticketAdapterByLocation.clear();

		lvgRefreshTickets.stopRefresh(true);
		finish();
	}

	/**
	 * Stores the order in the static flag, dims the inactive label to 55% opacity, attaches the
	 * matching adapter and forces a refresh, which leads to onRefresh for that order.
	 */
	private void sortClaims(boolean sort)
	{
		sortByDate = sort;
		mLocationBy.setAlpha(sort ? 0.55f : 1f);
		mDateBy.setAlpha(sort ? 1f : 0.55f);
		lvgRefreshTickets.setAdapter(sort ? ticketAdapter : ticketAdapterByLocation);
		lvgRefreshTickets.refresh(true);
	}

	private void openClaimDetail(@NonNull Ticket currentTicket)
	{
		// Camera settings are cleared when no ticket was selected before, or when the previous
		// selection has a different id; opening the same ticket again keeps them.
		Ticket oldSelectedTicket = currentTicket;
		if (Claims.getSelectedCurrentTicket() != null) {
			oldSelectedTicket = Claims.toTicket(Claims.getSelectedCurrentTicket());
		} else {
			LvgApplication.clearCameraSettings();
		}

		//if new ticket, then clear camera settings
		if (!oldSelectedTicket.getId().equals(currentTicket.getId())) {
			LvgApplication.clearCameraSettings();
		}

		Claims claim;
		// A local ticket with a local id uses its stored claim; any other ticket is turned into a
		// local model with toLocalModel(0).
		if (currentTicket.isLocal && currentTicket.localId != null) {
			claim = currentTicket.getClaimByLocalId();
		} else {
			claim = currentTicket.toLocalModel(0);
		}

		// The selection is stored only when the claim has an id; the detail screen is opened by
		// ticket id either way.
		if (claim.getId() != null) {
			Claims.setSelectCurrentTicketId(claim.getId());
		}

		StartClaimDetailActivity.starter(this, claim.getTicketId(), true);
	}

	private void setClaimLocationToMap()
	{
		// The marker map is cleared before anything else, so old markers stop resolving to tickets
		// even when Play services are missing and the method returns early.
		ticketsMap.clear();
		if (!LvgCommonUtils.isGooglePlayServicesAvailable(this)) {
			return;
		}
		if (googleMap != null) {
			googleMap.clear();
			getLocationManager().invalidate();

			// The availability marker is drawn only while a countdown runs, at the presenter's
			// location or, failing that, the current location. Its z-index of 1 puts it above
			// ticket markers, which keep the default of 0.
			if (inspectorAvailablePresenter != null && inspectorAvailablePresenter.getInspectorAvailabilityCount() != null) {
				Location location = inspectorAvailablePresenter.getNotEmptyLocation();
				if (location == null) {
					location = LvgLocationManager.getCurrentLocation();
				}
				if (location != null) {
					LatLng latLngUser = new LatLng(location.getLatitude(), location.getLongitude());
					googleMap.addMarker(new MarkerOptions().position(latLngUser).icon(bitmapDescriptorFromVector(LvgSelectClaimsActivity.this, R.drawable.ic_wifi_position))).setZIndex(1);
				}
			}

			// Only date-sorted tickets that have coordinates get markers, and each marker is
			// recorded so that taps can find its ticket again.
			for (Ticket t : ticketAdapter.getItems()) {
				LatLng latLng = t.getLatLng();

				if (latLng != null) {
					Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.lvg_gmap_marker)));
					ticketsMap.put(marker, t);

					// The same listener is installed again for each marker. It looks the tapped
					// marker up in ticketsMap and does nothing while the progress view is visible.
					googleMap.setOnInfoWindowClickListener(marker1 -> {
						if (progress.getVisibility() != View.VISIBLE) {
							openClaimDetail(ticketsMap.get(marker1));
						}
					});
				}
			}
		}
	}

	/**
	 * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, so vector resources can
	 * be used as marker icons; fromResource is used only for the bitmap ticket marker.
	 */
	private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorResId)
	{
		Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
		vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		vectorDrawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * Renders a whole custom info window for ticket markers from the shared ticketsMap.
	 */
	private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		private TextView mName;
		private TextView mAddress;
		private TextView mClaimNumber;
		private TextView claimStatus;

		@Override
		public View getInfoWindow(Marker marker)
		{
			// Markers without a ticket, such as the availability marker, return null so the map
			// falls back to getInfoContents and then to its default window.
			Ticket ticket = ticketsMap.get(marker);
			if (ticket == null) {
				return null;
			}

			View v = getLayoutInflater().inflate(R.layout.select_info_claim_item, null);
			initViews(v);
			claimStatus.setText(ticket.getStatusText().toUpperCase());
			// Four statuses get their own colour; any other status keeps the colour from the
			// layout.
			switch (Ticket.TicketStatus.getTicketStatusByStatus(ticket.getStatus())) {
				case TICKET_STATUS_OPEN:
					claimStatus.setTextColor(ContextCompat.getColor(claimStatus.getContext(), R.color.claim_open));
					break;
				case TICKET_STATUS_CLOSED:
					claimStatus.setTextColor(ContextCompat.getColor(claimStatus.getContext(), R.color.claim_closed));
					break;
				case TICKET_STATUS_PROGRESS:
					claimStatus.setTextColor(ContextCompat.getColor(claimStatus.getContext(), R.color.claim_pending));
					break;
				case TICKET_STATUS_ASSIGNED:
					claimStatus.setTextColor(ContextCompat.getColor(claimStatus.getContext(), R.color.claim_assigned));
					break;
				default:
					break;
			}

			// Name and address are filled in only when the ticket has a customer; the ticket name
			// is always set.
			if (ticket.getCustomer() != null) {
				mName.setText(TextFormatterUtils.customerDisplayedName(ticket.getCustomer()));
				mAddress.setText(ticket.getCustomer().getFullAddress(false));
			}
			mClaimNumber.setText(TextFormatterUtils.ticketName(ticket));

			return v;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			return null;
		}

		/**
		 * The fields are rebound for every inflated window, so they always point at the view being
		 * returned.
		 */
		private void initViews(@NonNull View v)
		{
			mName = v.findViewById(R.id.customer_name);
			mAddress = v.findViewById(R.id.address);
			mClaimNumber = v.findViewById(R.id.claim_info_number);
			claimStatus = v.findViewById(R.id.claim_status_pin);

			TypefaceUtils.setTypeface(R.string.helveticaneue_light, mAddress);
			TypefaceUtils.setTypeface(R.string.helveticaneue_medium, mName);
		}
	}

	private class OnAnimationListener implements Animation.AnimationListener
	{
		/**
		 * True for the hide animation: at the end the container is left hidden, the map gets its
		 * long padding, and the assignment box gets the swipe listener.
		 */
		private final boolean needHideClaims;
		private final SwipeTouchListener swipeTouchListener;

		OnAnimationListener(boolean needHideClaims, SwipeTouchListener swipeTouchListener)
		{
			this.needHideClaims = needHideClaims;
			this.swipeTouchListener = swipeTouchListener;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			// The container is hidden for the whole animation, whichever direction it runs;
			// onAnimationEnd sets the final state.
			claimContainer.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationEnd(Animation ani)
		{
			claimContainer.setVisibility(needHideClaims ? View.GONE : View.VISIBLE);
			setGoogleMapMargins(needHideClaims);
			// The assignment box takes swipes only while the list is hidden, so swiping it can
			// bring the list back.
			assignmentBox.setOnTouchListener(needHideClaims ? swipeTouchListener : null);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	private class SortCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Turning the switch off asks for location order. Without a known location, the switch
			// is set back on with its listener detached so the revert does not re-enter this
			// method, sortByDate stays true and an alert explains why.
			if (LvgLocationManager.getCurrentLocation() == null && !isChecked) {
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(true);
				buttonView.setOnCheckedChangeListener(this);
				LvgDialogs.showErrorAlert(LvgSelectClaimsActivity.this, "location_error_update", "", getString(R.string.gps_service_is_disabled), null);
			} else {
				sortClaims(isChecked);
			}
		}
	}

	/**
	 * Turns touches into tap and vertical-fling callbacks; the swipe hooks do nothing here and are
	 * overridden by SwipeTouchListener.
	 */
	private class OnSwipeTouchListener implements View.OnTouchListener
	{
		private final GestureDetector gestureDetector;

		private OnSwipeTouchListener(Context context)
		{
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			return gestureDetector.onTouchEvent(motionEvent);
		}

		public void onSwipeTop()
		{
		}

		public void onSwipeBottom()
		{
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener
		{

			/**
			 * Both thresholds are in pixels: the vertical distance in pixels and the fling
			 * velocity in pixels per second.
			 */
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true claims the gesture from its first touch; otherwise the detector would
			 * not report later taps or flings.
			 */
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// In single-pane layouts a tap toggles the list through the arrow's click handler;
				// dual-pane layouts ignore it.
				if (!getResources().getBoolean(R.bool.sdk_dual_pane)) {
					arrowHideClaims.callOnClick();
				}
				return super.onSingleTapUp(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Only vertical flings count, and only in single-pane layouts. For example, a move
				// of -150 px at -400 px/s is a top swipe, while a move of 80 px triggers nothing
				// but still returns true.
				if (!getResources().getBoolean(R.bool.sdk_dual_pane)) {
					try {
						float diffY = e2.getY() - e1.getY();
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								onSwipeBottom();
							} else {
								onSwipeTop();
							}
						}
						return true;
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				return false;
			}
		}
	}

	/**
	 * Both swipe directions click the arrow, so the list's current visibility decides whether it
	 * is shown or hidden, not the swipe direction.
	 */
	private class SwipeTouchListener extends OnSwipeTouchListener
	{
		private SwipeTouchListener(Context context)
		{
			super(context);
		}

		@Override
		public void onSwipeTop()
		{
			hideList();
		}

		@Override
		public void onSwipeBottom()
		{
			hideList();
		}

		private void hideList()
		{
			arrowHideClaims.callOnClick();
		}
	}
}
