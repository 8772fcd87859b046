/*
 * Draws claims as markers on a GoogleMap, opens an info window for each, and launches the stream
 * screen for the claim whose window is tapped. The map must be supplied through setMap before
 * updateTickets, since drawing is skipped while googleMap is null. updateTickets clears the map,
 * adds one marker per claim with non-zero coordinates and records each marker in ticketsMap.
 * TicketInfoAdapter and WindowClickListener look claims up in that map, so a marker not in it,
 * such as the current-location marker, gets default handling. The host activity supplies strings,
 * assets and layouts, and it is finished once a claim is chosen.
 */
package com.zalrotia.sdk.activities.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class LvgMap {

    private AppCompatActivity activity;
    private GoogleMap googleMap;
    // A list with info about the tickets.
    private List<Claims> tickets = new ArrayList<>();

    // Formatter for time of ticket.
    private SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd hh:mm");

    // link to key is marker and value is a ticket's information
    private Map<Marker, Claims> ticketsMap = new HashMap<>();

    public LvgMap(AppCompatActivity activity) {
        this.activity = activity;
    }

    // Set googleMap.
    public void setMap(GoogleMap map) {
        this.googleMap = map;
    }

    // Move the camera to the given location, or to 0,0 if there is none
    public void showTicketOnMap(LatLng latLng)
    {
        // googleMap must already be set, since it is used here without a check. Both branches
        // animate to zoom level 14.
        if(latLng != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        }
        else {
            latLng = new LatLng(0.0f, 0.0f);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        }
    }

    // show current location
    public void showCurrentLocation()
    {
        // Nothing is drawn when no location is known or no map is set. Otherwise a hue-0 marker
        // titled from the current_location string is added and the camera moves there at zoom 14.
        LatLng currentLatLng = LvgLocationManager.getCurrentLocationAsLatLng();
        if(currentLatLng != null) {
            if(googleMap != null) {
                googleMap.addMarker(new MarkerOptions().position(currentLatLng).
                        icon(BitmapDescriptorFactory.defaultMarker(0)).
                        title(activity.getString(R.string.current_location)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14));
            }
        }
    }

    // update all tickets on map
    public void update() {
        // Redraws the list last passed to updateTickets; before any such call it draws the initial
        // empty list.
        updateTickets(tickets);
    }

    // update all tickes
    public void updateTickets(List<Claims> newTickets) {
        // The list is stored even when googleMap is null, so a later update() can draw it once a
        // map is set.
        tickets = newTickets;

        // show tickets on googleMap

        if(googleMap != null) {
            googleMap.clear();

            if(tickets != null) {

                // Holds the device location from LvgLocationManager. When present, the camera
                // moves there before showCurrentLocation adds its marker and animates again.
                LatLng latLngTicket = LvgLocationManager.getCurrentLocationAsLatLng();

                // The adapter and listener are set again on every update, and both read
                // ticketsMap.
                googleMap.setInfoWindowAdapter(new TicketInfoAdapter());
                googleMap.setOnInfoWindowClickListener(new WindowClickListener());

                for (Claims ticket : tickets) {
                    Date dateOfTicket = new Date(ticket.getCreatedAt());
                    String timeOfTicket = formatTime.format(dateOfTicket);
                    String titleOfMarker = "Ticket #" + Integer.toString(ticket.getTicketId());

                    String snippetOfMarker = "Author: " + ticket.getFirstName() + " " + ticket.getLastName() + "\n" +
                            "Created time: " + timeOfTicket + "\n" +
                            "Address :" + ticket.getAddress();

                    // A claim is skipped if either coordinate is exactly 0.0. For example,
                    // latitude 0.0 with longitude 12.5 gets no marker and so cannot be opened from
                    // the map.
                    if(ticket.getLatitude() != 0.0 && ticket.getLongitude() != 0.0) {
                        Marker marker = googleMap.addMarker(new MarkerOptions().position
                                (new LatLng(ticket.getLatitude(), ticket.getLongitude())).
                                icon(BitmapDescriptorFactory.defaultMarker(240.0f)).
                                title(titleOfMarker).snippet(snippetOfMarker));

                        // This entry links the marker back to its claim for both the info window
                        // and the click handler.
                        ticketsMap.put(marker, ticket);
                    }
                }
                if(latLngTicket != null) {
                    showTicketOnMap(latLngTicket);
                }
                showCurrentLocation();
            }
        }
    }

    // Adapter for infoWindow on map with info about a ticket.
    private class TicketInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private TextView mNameOfTicket;
        private TextView mAddressOfTicket;
        private TextView mNumberOfTicket;
        private TextView mStatusOfTicket;

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, so the Maps API calls getInfoContents
            // for the body.
            return null;
        }
        @Override
        public View getInfoContents(Marker marker) {
            // A marker without an entry, such as the current-location marker, gets null here and
            // falls back to the default contents.
            Claims ticketInfo = ticketsMap.get(marker);
            if (ticketInfo == null) {
                return null;
            }

            // A new view is inflated and the four TextView fields are rebound on each call.
            // setTypefaces and init must therefore run after these lookups.
            View infoWindowTicket = LayoutInflater.from(activity).inflate(R.layout.info_window, null);
            mNameOfTicket = infoWindowTicket.findViewById(R.id.customer_name);
            mAddressOfTicket = infoWindowTicket.findViewById(R.id.address_of_ticket);
            mNumberOfTicket = infoWindowTicket.findViewById(R.id.number_of_ticket);
            mStatusOfTicket = infoWindowTicket.findViewById(R.id.status_of_ticket);

            setTypefaces();
            init(ticketInfo);
            return infoWindowTicket;
        }

        // This method set the customized info about a ticket
        private void init(Claims info)
        {
            // The number line prefers referenceUID. For example, a null or empty UID with ticket
            // id 42 shows "#42". Status text and color both come from the claim.
            String referenceUID = info.getReferenceUID();

            if (referenceUID != null && !referenceUID.isEmpty()) {
                mNumberOfTicket.setText("#" + referenceUID);
            } else {
                mNumberOfTicket.setText("#" + Integer.toString(info.getTicketId()));
            }

            mAddressOfTicket.setText(info.getAddress());

            mStatusOfTicket.setText(info.getStatusText());
            mStatusOfTicket.setTextColor(info.getStatusColor(activity));

            mNameOfTicket.setText(getCustomerName(info));
        }

        private void setTypefaces() {
            // Typefaces are loaded from assets each time an info window is built, using asset
            // paths from string resources.
            AssetManager am = activity.getAssets();
            Typeface avenirNextLTProDemiCnFont = Typeface.createFromAsset(am, activity.getString(R.string.typeface_avenir_next_ltpro_demi_cn));
            Typeface avenirNextLTProMediumCnFont = Typeface.createFromAsset(am, activity.getString(R.string.typeface_avenir_next_ltpro_medium_cn));
            Typeface avenirNextLTProMediumFont = Typeface.createFromAsset(am, activity.getString(R.string.typeface_avenir_next_ltpro_medium));
            mNumberOfTicket.setTypeface(avenirNextLTProDemiCnFont);
            mStatusOfTicket.setTypeface(avenirNextLTProMediumCnFont);
            mAddressOfTicket.setTypeface(avenirNextLTProMediumFont);
            mNameOfTicket.setTypeface(avenirNextLTProMediumFont);
        }

        private String getCustomerName(Claims info) {
            String firstName = "";
            String lastName = "";

            // Returns an empty string when either name is null; for example, a first name with a
            // null last name shows nothing rather than a partial name.
            if(info.getFirstName() == null || info.getLastName() == null) {
                return "";
            }

            firstName = info.getFirstName();
            lastName = info.getLastName();

            return firstName + " " + lastName;
        }

    }

    // Listener for clicking on a marker in googleMap.
    private class WindowClickListener implements GoogleMap.OnInfoWindowClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {
            Claims info = ticketsMap.get(marker);

            // Taps on windows of markers not in ticketsMap are ignored.
            if(info == null) { return;}

            Claims ticket = Claims.getSelectedCurrentTicket();

            // Camera settings are cleared only when a different claim, compared by ticket id, was
            // selected before; reselecting the same claim keeps them.
            if(ticket != null && ticket.getTicketId() != info.getTicketId()) {
                LvgApplication.clearCameraSettings();
            }
            // save currentTicketId
            Claims.setSelectCurrentTicketId(info.getId());

            // start StreamActivity
            StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                    .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK2_STREAM)
                    .build();

            // The selection must be saved before this call, because start reads it back through
            // getSelectCurrentTicketId. What is stored is the record id from getId, not the ticket
            // id.
            LvgStreamActivityPRO.start(activity, StartSelectClaimActivity.RESULT_REQUEST_CODE, streamActivityConf,
                    Claims.getSelectCurrentTicketId(), CommonSingleton.getInstance().getAppWorkStatus(), StartSelectClaimActivity.getStartSelectClaimActivity());
            activity.finish();
        }
    }

}
