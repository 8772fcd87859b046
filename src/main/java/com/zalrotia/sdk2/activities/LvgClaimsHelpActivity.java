/*
 * Shows a help screen for one ticket that is reloaded from local storage by the id passed in the
 * intent extras. The screen shows the customer name and address, an optional street-view panorama
 * and the inspection date. That date is the per-ticket value kept in CommonSingleton, or else the
 * "inspection_datetime" entry of the ticket's custom fields. Adding an event checks READ_CALENDAR,
 * records the highest calendar event id and opens the calendar's event editor. On return, a
 * changed highest id is treated as the new event: its start time becomes the inspection date,
 * which is stored locally and sent with request id 14. A finished request 14, or the refresh flag
 * when the screen stops, posts EventRefreshClaimDetail.
 */
package com.zalrotia.sdk2.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimHelpActivity;
import com.zalrotia.sdk2.model.CustomFields;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.utils.LvgViewUtils;
import com.zalrotia.sdk2.utils.SystemUtils;
import com.zalrotia.sdk2.views.FixSupportMapScrollView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.TicketDetailed;

public class LvgClaimsHelpActivity extends LvgToolbarActivity {

    public static final String TAG = LvgClaimsHelpActivity.class.getSimpleName();

    public static final String KEY_TICKET = "KEY_TICKET";
    public static final String KEY_REFRESH = "KEY_REFRESH";

    private static final int SET_NEW_EVENT_CODE = 1515;
    private static final int CALENDAR_PERMISSION_REQUEST_CODE = 1516;
    private static final int SCROLL_DELAY = 400;

    /**
     * The launched class comes from StartClaimHelpActivity rather than this class, and the two
     * extras are the keys restoreBundle reads back in onCreate.
     */
    public static void starter(AppCompatActivity activity, int ticketId, boolean refreshClaimDetail) {
        Intent intent = new Intent(activity, StartClaimHelpActivity.getClaimHelpActivityClass());
        intent.putExtra(KEY_TICKET, ticketId);
        intent.putExtra(KEY_REFRESH, refreshClaimDetail);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen directly instead of passing the back press to the superclass.
        finish();
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_claim_help_activity;

    }

    /**
     * Set only by restoreBundle through ClaimDetails.fromLocal; when it is null, onCreate finishes
     * before any view is looked up.
     */
    protected TicketDetailed claimDetailed;

    /**
     * Column order matters: getNewEventStartDateById reads index 1, which is DTSTART.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events._ID,       // 0
            CalendarContract.Events.DTSTART,   // 1
            CalendarContract.Events.DTEND,     // 2
            CalendarContract.Events.TITLE,     // 3
    };

    private static final long TIME_LENGTH = 7200000; // 2 hours;
    /**
     * Highest calendar event id captured just before the editor opens, compared in
     * onActivityResult to detect a newly saved event; -1 until the first request.
     */
    private int lastEventId = -1;
    /**
     * Comes only from the KEY_REFRESH extra or saved state; when true, onStop posts a claim-detail
     * refresh.
     */
    private boolean refreshClaimDetails = false;

    protected TextView customerName;
    protected TextView customerAddress;
    protected TextView inspectionDatetime;
    protected TextView roofPitch;
    protected View roofPitchView;
    protected TextView roofPitchValue;
    protected TextView homeownerPresent;
    protected ImageView checkHomeownerPresent;
    protected TextView homeownerContractorSelected;
    protected View homeownerContractorSelectedView;
    protected ImageView checkHomeownerContractorSelected;
    protected View homeownerSpecialNotesView;
    protected TextView homeownerSpecialNotes;
    protected TextView homeownerSpecialNotesValue;
    protected Button addEventBtn;

    protected TextView customerLocation;
    protected View calendarContainer;

    protected LatLng latlng;
    protected View streetViewBox;
    protected SupportStreetViewPanoramaFragment streetViewPanoramaFragment;
    protected FixSupportMapScrollView mScrollView;
    protected LinearLayout homeownerPresentView;
    protected View rlStreetViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras use the same keys as the saved state, so one restore path serves both;
        // with no extras the ticket stays null and the screen closes below.
        restoreBundle(getIntent().getExtras());
        enableBackArrow();
        setTitle(R.string.help_screen);
        // Returning here leaves every view field null, so no later method that touches views may
        // run for this instance.
        if (claimDetailed == null) {
            Log.e(TAG, "force close cause claimDetailed is null");
            finish();
            return;
        }

        // customer info
        customerName = (TextView) findViewById(R.id.customerName);
        customerAddress = (TextView) findViewById(R.id.customerAddress);

        // inspection
        inspectionDatetime = findViewById(R.id.inspectionDatetime);
        roofPitch = (TextView) findViewById(R.id.roofPitch);
        roofPitchView = findViewById(R.id.roofPitchView);
        roofPitchValue = (TextView) findViewById(R.id.roofPitchValue);

        // Homeowner present
        homeownerPresent = (TextView) findViewById(R.id.homeownerPresent);
        checkHomeownerPresent = findViewById(R.id.checkHomeownerPresent);

        // Homeowner Contractor Selected
        homeownerContractorSelected = (TextView) findViewById(R.id.homeownerContractorSelected);
        homeownerContractorSelectedView = findViewById(R.id.homeownerContractorSelectedView);
        checkHomeownerContractorSelected = findViewById(R.id.checkHomeownerContractorSelected);

        // Special Notes
        homeownerSpecialNotesView = findViewById(R.id.homeownerSpecialNotesView);
        homeownerSpecialNotes = (TextView) findViewById(R.id.homeownerSpecialNotes);
        homeownerSpecialNotesValue = (TextView) findViewById(R.id.homeownerSpecialNotesValue);

        // Add Event Button
        addEventBtn = (Button) findViewById(R.id.addEventBtn);

        // Map
        streetViewBox = findViewById(R.id.streetViewBox);
        customerLocation = (TextView) findViewById(R.id.customerLocation);
        calendarContainer = findViewById(R.id.calendarContainer);
        rlStreetViewContainer = findViewById(R.id.rlStreetViewContainer);

        mScrollView = (FixSupportMapScrollView) findViewById(R.id.mapScrollView);
        homeownerPresentView = (LinearLayout) findViewById(R.id.homeownerPresentView);

        TypefaceUtils.setTypeface(R.string.helveticaneue_roman,
                customerName, customerAddress, inspectionDatetime, roofPitch, roofPitchValue, homeownerPresent,
                homeownerContractorSelected, homeownerSpecialNotes, homeownerSpecialNotesValue);

        TypefaceUtils.setTypeface(R.string.helveticaneue_regular, addEventBtn);

        // Coordinates with a connection show the panorama; coordinates without a connection hide
        // only the panorama box; no coordinates hide the whole street-view container.
        if (isHasCoordinates()) {
            if (CommonUtils.isHasInternetConnection()) {
                showStreetView(savedInstanceState);
            } else {
                hideStreetView(true);
            }
        } else {
            hideStreetView(false);
        }

        initListeners();
        fillContent();

        // Delayed scroll so the scroll view starts at the top once the layout has settled.
        LvgViewUtils.setScrollToTop(mScrollView, SCROLL_DELAY);
    }

    /**
     * The flag picks how much to hide: true removes only streetViewBox, false removes the whole
     * rlStreetViewContainer; either way the location link is made INVISIBLE, so it keeps its
     * space.
     */
    private void hideStreetView(boolean progressBarInitedAlready) {
        if (progressBarInitedAlready) {
            streetViewBox.setVisibility(View.GONE);
        } else {
            rlStreetViewContainer.setVisibility(View.GONE);
        }
        customerLocation.setVisibility(View.INVISIBLE);
    }

    /**
     * The panorama fragment is looked up from the layout and loads asynchronously; latlng is
     * stored in a field that the callback reads when the panorama is ready.
     */
    private void showStreetView(Bundle savedInstanceState) {
        streetViewBox.setVisibility(View.VISIBLE);
        latlng = claimDetailed.getLatLng();
        streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment)
                        getSupportFragmentManager().findFragmentById(R.id.streetViewFragment);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(
                new OnStreetViewPanoramaReadyCallback() {
                    @Override
                    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                        // Position the panorama only on the first start, not after a restore
                        if (savedInstanceState == null) {
                            // The second argument is the search radius in meters for the nearest
                            // panorama around the ticket's coordinates.
                            panorama.setPosition(latlng, 1000);
                        }
                    }
                });

        customerLocation.setVisibility(View.VISIBLE);
        // Opens the ticket's map location with an ACTION_VIEW intent using the URI built by
        // LvgCommonUtils.
        customerLocation.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, LvgCommonUtils.googleMapUri(claimDetailed));
            startActivity(intent);
        });
    }

    private boolean isHasCoordinates() {
        return claimDetailed != null && claimDetailed.getLatLng() != null;
    }

    /**
     * Only the ticket id is saved; the full ticket is reloaded from local storage on restore.
     */
    private void saveBundle(Bundle outState) {
        if (claimDetailed != null) {
            outState.putInt(KEY_TICKET, claimDetailed.getId());
        }
        outState.putBoolean(KEY_REFRESH, refreshClaimDetails);
    }

    private void restoreBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing id falls back to 0, and whatever fromLocal returns for it becomes the
            // ticket.
            claimDetailed = ClaimDetails.fromLocal(savedInstanceState.getInt(KEY_TICKET, 0));
            refreshClaimDetails = savedInstanceState.getBoolean(KEY_REFRESH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Called before super so the ticket id and refresh flag are included in the saved state.
        saveBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the ticket is reloaded a second time; the views are not refilled
        // here.
        restoreBundle(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        if (refreshClaimDetails) {
            EventRefreshClaimDetail.post();
        }
        super.onStop();
    }

    @Override
    protected void initListeners() {
        // Both the button and the date row start the same permission-then-editor flow.
        addEventBtn.setOnClickListener(view -> addNewEvent());
        calendarContainer.setOnClickListener(view -> addNewEvent());
    }

    protected void fillContent() {
        if (claimDetailed == null) {
            return;
        }

        if (claimDetailed.getCustomer() != null) {
            customerName.setText(claimDetailed.getCustomer().getDisplayedName());
            customerAddress.setText(claimDetailed.getCustomer().getFullAddress(true));
        }

        SystemUtils.isAppraisals();
        claimDetailed.getCustomFields();

        // The date text is cleared and the calendar row hidden first, so the row becomes visible
        // only when a date is found.
        inspectionDatetime.setText("");
        calendarContainer.setVisibility(View.GONE);
        // A locally stored date, set after a calendar event was added, takes precedence over the
        // server's custom field.
        Date date = CommonSingleton.getInstance().getInspectionDateTimeForTicket(claimDetailed.getId());
        if (date == null) {
            date = getDateFromCustomFields(claimDetailed.getCustomFields());
        }
        if (date != null) {
            inspectionDatetime.setText(DateUtils.dateToDeviceFormat(this, DateUtils.helpScreenPatternCode(), date));
            inspectionDatetime.setVisibility(View.VISIBLE);
            calendarContainer.setVisibility(View.VISIBLE);
        }

        // The roof pitch, homeowner-present, contractor and special-notes sections are always
        // hidden here, whatever the ticket holds.
        roofPitchValue.setText("N/A");

        roofPitchView.setVisibility(View.GONE);

        homeownerPresentView.setVisibility(View.GONE);
        checkHomeownerPresent.setVisibility(View.GONE);

        homeownerContractorSelectedView.setVisibility(View.GONE);
        checkHomeownerContractorSelected.setVisibility(View.GONE);

        homeownerSpecialNotesView.setVisibility(View.GONE);
        homeownerSpecialNotesValue.setText("");
    }

    /**
     * Any exception from converting the fields, the String cast or parsing is swallowed, and null
     * is returned, which keeps the date row hidden.
     */
    private Date getDateFromCustomFields(Object customFields) {
        Date inspectionDatetime = null;
        try {
            Map<?, ?> mapCustomFields = CustomFields.convertObjectToMap(customFields);
            inspectionDatetime = DateUtils.parseDateFromServerFormat((String) mapCustomFields.get("inspection_datetime"));
        } catch (Exception ignore) {
        }
        return inspectionDatetime;
    }

    protected void addNewEvent() {
        // Only read access is requested, because the flow queries calendar events to find ids and
        // start times; the event itself is saved by the calendar app.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            addNewEventRequest();
        } else {
            // Request missing calendar permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, CALENDAR_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int o = newConfig.orientation;
        // Only a switch to landscape scrolls back to the top; portrait and other values do
        // nothing.
        switch (o) {
            case Configuration.ORIENTATION_LANDSCAPE:
                LvgViewUtils.setScrollToTop(mScrollView, SCROLL_DELAY);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // The spinner is dismissed for any sticky net event; request id 14 is the ticket update
        // sent from onActivityResult.
        dismissSpinnerDialog();
        if (event.getMetaData().getRequestId() == 14) {
            EventRefreshClaimDetail.post();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; a new event is detected only by the highest id changing, for
        // example 41 before the editor and 42 after. A cancelled editor leaves 41, so nothing
        // happens.
        if (requestCode == SET_NEW_EVENT_CODE) {
            int currentEventId = getMaxEventId();
            if (lastEventId != currentEventId) {
                long date = getNewEventStartDateById(currentEventId);
                // -1 means the start-time query returned no cursor, so nothing is shown or sent.
                if (date != -1) {
                    Date inspectionDatetimeDate = new Date(date);
                    inspectionDatetime.setText(DateUtils.dateToDeviceFormat(this, DateUtils.helpScreenPatternCode(),
                            inspectionDatetimeDate));
                    inspectionDatetime.setVisibility(View.VISIBLE);
                    calendarContainer.setVisibility(View.VISIBLE);

                    // The date is written to the ticket's custom fields in server format, stored
                    // locally under the ticket id so fillContent finds it first next time, and
                    // then sent to the server.
                    Map<String, String> customFields = new HashMap<>();
                    String inspectionDatetime = DateUtils.convertToServerFormat(inspectionDatetimeDate);
                    customFields.put("inspection_datetime", "" + inspectionDatetime);
                    CustomFields.addCustomFieldsToTicket(claimDetailed, customFields);
                    CommonSingleton.getInstance().storeInspectionDatetimeForTicket(claimDetailed.getId(),
                            inspectionDatetime);
                    // Request id 14 ties the response back to onNewStickyNetEvent, which posts the
                    // claim-detail refresh.
                    getNet().updateTicket(new NetMetaData(14, hashCode), claimDetailed);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALENDAR_PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was interrupted, which is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addNewEventRequest();
            } else {
                Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void addNewEventRequest() {
        if (claimDetailed == null) {
            return;
        }

        // Without a customer the event location is an empty string.
        String address = claimDetailed.getCustomer() == null ? "" : claimDetailed.getCustomer().getFullAddress(true);
        // Captured before the editor opens so onActivityResult can tell whether a higher id
        // appeared.
        lastEventId = getMaxEventId();
        long millis = System.currentTimeMillis();
        // ACTION_EDIT with the event MIME type opens the calendar app's editor, prefilled with an
        // "Inspection" event starting now.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        intent.putExtra(CalendarContract.Events.TITLE, "Inspection");
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis);
        // End is TIME_LENGTH after the start, 7,200,000 ms = 2 hours.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis + TIME_LENGTH);
        startActivityForResult(intent, SET_NEW_EVENT_CODE);
    }

    /**
     * The aggregate projection returns one row holding the highest _id; the sort argument does not
     * change it. A null cursor gives -1.
     */
    private int getMaxEventId() {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{"MAX(_id) as max_id"}, null,
                null, CalendarContract.Events._ID);
        if (cursor != null) {
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex("max_id"));
            cursor.close();
            return id;
        }
        return -1;
    }

    /**
     * Looks up one event by id through a placeholder argument and returns its DTSTART in
     * milliseconds, or -1 when the query returns no cursor.
     */
    private long getNewEventStartDateById(int id) {
        ContentResolver cr = getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        String selection = "(" + CalendarContract.Events._ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        long date = -1;
        if (cursor != null) {
            cursor.moveToFirst();
            date = cursor.getLong(1);
            cursor.close();
        }
        return date;
    }
}
