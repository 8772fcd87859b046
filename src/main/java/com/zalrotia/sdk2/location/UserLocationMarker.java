/*
 * Draws the device position on a GoogleMap as an icon marker centred on the fix, plus a
 * translucent circle whose radius is the fix accuracy. The styles for both shapes live in a nested
 * options holder. That holder is cached through a weak reference and rebuilt on demand. Each draw
 * call fills in position and radius, adds both shapes to the map and keeps their handles so clrear
 * can remove them.
 */
package com.zalrotia.sdk2.location;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.ResourceUtils;

import java.lang.ref.WeakReference;

public class UserLocationMarker {

    private Marker positionMarker;
    private Circle accuracyCircle;

    /**
     * Weak, so the cached options and their bitmap may be reclaimed between draws, after which
     * getLocationMarkerOptions builds a new set.
     */
    private WeakReference<LocationMarkerOptions> userLocationRenderReference;

    private static class LocationMarkerOptions {

        private static final int ACCURACY_STROKE_COLOR = Color.argb(255, 130, 182, 228);
        private static final int ACCURACY_FILL_COLOR = Color.argb(100, 130, 182, 228);

        private final MarkerOptions positionMarkerOptions;
        private final CircleOptions accuracyCircleOptions;

        /**
         * Decodes the marker bitmap once per options instance. The anchor of 0.5, 0.5 puts the
         * centre of the icon on the location.
         */
        LocationMarkerOptions(Context context) {
            this.positionMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ResourceUtils.getBitmap(context, R.drawable.ic_user_location_marker)))
                    .anchor(0.5f, 0.5f);

            this.accuracyCircleOptions = new CircleOptions()
                    .fillColor(ACCURACY_FILL_COLOR)
                    .strokeColor(ACCURACY_STROKE_COLOR)
                    .strokeWidth(2);
        }
    }

    public void clrear(){
        // Removes the shapes from the map, but the fields keep the removed handles until the next
        // draw replaces them.
        if (positionMarker != null) positionMarker.remove();
        if (accuracyCircle != null) accuracyCircle.remove();
    }

    public void draw(Location location, GoogleMap map, Context context) {
        LocationMarkerOptions locationMarkerOptions = getLocationMarkerOptions(context);
        float accuracyInMeters = location.getAccuracy();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The option builders are shared and changed on every call, so position and radius are set
        // again before each add.
        locationMarkerOptions.positionMarkerOptions.position(latLng);
        locationMarkerOptions.accuracyCircleOptions.center(latLng).radius(accuracyInMeters);
        positionMarker = map.addMarker(locationMarkerOptions.positionMarkerOptions);
        positionMarker.setZIndex(1f);
        accuracyCircle = map.addCircle(locationMarkerOptions.accuracyCircleOptions);
    }

    private LocationMarkerOptions getLocationMarkerOptions(Context context) {
        LocationMarkerOptions options = userLocationRenderReference == null ? null : userLocationRenderReference.get();
        if (options == null) {
            options = new UserLocationMarker.LocationMarkerOptions(context);
            userLocationRenderReference = new WeakReference<>(options);
        }

        return options;
    }
}
