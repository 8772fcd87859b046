/*
 * Handles geofencing event intents on IntentService's worker thread, one at a time. Each call
 * shows a toast. An error event logs a message decoded by GeofenceErrorMessages and stops there.
 * An enter or exit event is turned into a summary such as "entered: 7, 9", which is posted as a
 * notification that launches the app and also logged. Any other transition type only logs an
 * error.
 */
package com.zalrotia.sdk2.geofence;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Also passed to super as the worker thread's name.
     */
    protected static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
    protected void onHandleIntent(Intent intent) {

        Toast.makeText(getApplicationContext(), "ON_HANDLE_INTENT", Toast.LENGTH_LONG).show();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Errors are checked first because an error event carries no usable transition or
        // geofences.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();


        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // For example, enter with request ids 7 and 9 yields the entered string followed by ":
            // 7, 9".
            String geofenceTransitionDetails = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

            sendNotification(geofenceTransitionDetails);

            Log.i(TAG, geofenceTransitionDetails);
        } else {
            Log.e(TAG, getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }
    }

    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {

        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Raw list holding the request id strings in the order the event reported them.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        // An empty trigger list leaves only the transition string and ": ".
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    private void sendNotification(String notificationDetails) {
        // The task stack holds the app's launch intent, and request code 0 with FLAG_UPDATE_CURRENT makes
        // all these notifications share one PendingIntent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = TaskStackBuilder.create(this).addNextIntent(launchIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // The generic transition text is the second argument and null the third, unlike the
        // receiver, which passes its text twice.
        NotificationByCmd.showGeofenceNotify(notificationDetails, getString(R.string.geofence_transition_notification_text), null, pendingIntent);
    }

    /**
     * Unrecognized codes fall back to the unknown-transition string rather than failing.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return getString(R.string.geofence_transition_exited);
            default:
                return getString(R.string.unknown_geofence_transition);
        }
    }

}
