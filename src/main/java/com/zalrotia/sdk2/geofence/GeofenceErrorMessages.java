/*
 * Maps a geofencing status code to a fixed English message, and falls back to the library's name
 * for any other code.
 */
package com.zalrotia.sdk2.geofence;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Readable text for the error codes of geofencing events.
 */
public class GeofenceErrorMessages {

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                // The messages are literals rather than resources, so they are not translated.
                return "Geofence service is not available now (location may be turned off)";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call";
            // Any other code, such as a general status code, is named by
            // GeofenceStatusCodes.getStatusCodeString.
            default:
                return "Unknown geofence error: " + GeofenceStatusCodes.getStatusCodeString(errorCode);
        }
    }
}
