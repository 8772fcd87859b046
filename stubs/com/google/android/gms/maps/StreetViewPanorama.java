// Stand-in for Google Maps' StreetViewPanorama (com.google.android.gms.maps): the street view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/** Keeps its position; no imagery is drawn (the view's content description names the place). */
public class StreetViewPanorama {
    private final View view;

    StreetViewPanorama(View view) {
        this.view = view;
    }

    /** The panorama nearest the position within the radius (meters): here, the position itself. */
    public void setPosition(LatLng position, int radius) {
        view.setContentDescription("street view " + position);
    }
}
