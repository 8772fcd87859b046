// Stand-in for Play services' GeofencingClient (com.google.android.gms.location): the phone's geofencing service.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each added fence (by request id; adding an id again replaces it) with its PendingIntent
 * and watches the phone's location through Android's LocationManager (every fix, the passive
 * provider). When a fix comes inside a fence's circle it was not inside (the first fix inside
 * counts), or leaves it, and the fence asked for that transition, the fence's PendingIntent is
 * sent with the transition, the fence's request id and the fix (see GeofencingEvent).
 */
public class GeofencingClient {
    private static class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    private final Context context;
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final LocationListener watcher = this::onLocationChanged;
    private boolean watching;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            Fence fence = new Fence(geofence, pendingIntent);
            Fence replaced = fences.put(geofence.requestId, fence);
            fence.inside = replaced == null ? null : replaced.inside;
        }
        if (!watching) {
            watching = true;
            // The passive provider only gets fixes that something else requests, so fences may
            // never fire here; Play services looks up the location itself.
            context.getSystemService(LocationManager.class)
                    .requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, watcher, Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        fences.keySet().removeAll(requestIds == null ? Collections.emptyList() : requestIds);
        return Tasks.forResult(null);
    }

    private void onLocationChanged(Location location) {
        for (Fence fence : new ArrayList<>(fences.values())) {
            float[] meters = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.latitude, fence.geofence.longitude, meters);
            boolean inside = meters[0] <= fence.geofence.radius;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            boolean crossed = inside ? !Boolean.TRUE.equals(fence.inside) : Boolean.TRUE.equals(fence.inside);
            fence.inside = inside;
            if (crossed && (fence.geofence.transitionTypes & transition) != 0) {
                Intent event = new Intent()
                        .putExtra(GeofencingEvent.TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.FENCES, new ArrayList<>(Collections.singletonList(fence.geofence.requestId)))
                        .putExtra(GeofencingEvent.LOCATION, location);
                try {
                    fence.intent.send(context, 0, event);
                } catch (PendingIntent.CanceledException e) {
                    fences.remove(fence.geofence.requestId);
                }
            }
        }
    }
}
