// Stand-in for Play services' GeofencingEvent (com.google.android.gms.location): a fence's transition.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads back what GeofencingClient puts into the intent it sends (it also holds the triggering location). */
public class GeofencingEvent {
    static final String TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String FENCES = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    static final String LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(FENCES);
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            triggering.add(new Geofence(id, 0, 0, 0, 0));
        }
    }

    /** Null for an intent that is not a fence's. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !intent.hasExtra(TRANSITION) ? null : new GeofencingEvent(intent);
    }

    /** Never: the stand-in sends no error events. */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * Play services also offers getTriggeringLocation; here the fix stays only in the intent.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
