// Stand-in for Play services' LocationServices (com.google.android.gms.location): the location service's clients.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        // Fences stay per client here, unlike Play services.
        return new GeofencingClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
