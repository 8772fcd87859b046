// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The phone's location as Android's LocationManager last knew it (the newest of its providers' fixes). */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = context.getApplicationContext().getSystemService(LocationManager.class);
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
        }
        // The task is already complete here; Play services completes it later.
        return Tasks.forResult(last);
    }
}
