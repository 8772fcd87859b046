/*
 * Handles geofence transition broadcasts. Enter and exit become a localized title and text, and a
 * notification is posted that opens the claim detail screen for the claim whose id is the geofence
 * request id. Any other transition maps to the not_handling_event string, which ends handling
 * early. The request id must parse as an int, which holds for ids registered by GeofenceManager
 * from ticket ids.
 */
package com.zalrotia.sdk2.geofence;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

public class GeofenceBroadcastReceiver  extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

      String msg = getTransitionTitle(geofencingEvent.getGeofenceTransition());

      // Both helpers return not_handling_event for anything other than enter or exit, so a title
      // equal to it means the event is ignored.
      if (TextUtils.equals(context.getString(R.string.not_handling_event), msg)) {
         return;
      }

      // Only the first triggering geofence is used. A non-numeric request id makes parseInt throw,
      // so "42" becomes claim 42.
      String geofenceId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
      int claimId = Integer.parseInt(geofenceId);

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      Intent resultIntent = new Intent(context, StartClaimDetailActivity.getClaimDetailActivityClass());
      // With CLEAR_TOP, an existing claim detail activity in the task is reused rather than
      // stacked.
      resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultIntent.putExtra("claimIdBundle", claimId);
      stackBuilder.addNextIntent(resultIntent);
      // The claim id is the request code, so each claim gets its own PendingIntent and
      // FLAG_UPDATE_CURRENT only refreshes extras for the same claim.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(claimId, PendingIntent.FLAG_UPDATE_CURRENT);

      // The title is the transition title with the raw id appended, for example the enter title
      // followed by "42". The same transition text fills both text arguments.
      NotificationByCmd.showGeofenceNotify(msg + (geofenceId == null ? "" : geofenceId), getTransitionText(geofencingEvent.getGeofenceTransition()), getTransitionText(geofencingEvent.getGeofenceTransition()), resultPendingIntent);
   }

   /**
    * Reads strings through the application context from LvgApplication, not the receiver's
    * context.
    */
   private String getTransitionText(int transition)
   {
      Context context = LvgApplication.getContext();
      switch (transition)
      {
         case Geofence.GEOFENCE_TRANSITION_EXIT:
            return context.getString(R.string.geofence_notification_text_exit);

         case Geofence.GEOFENCE_TRANSITION_ENTER:
            return context.getString(R.string.geofence_notification_text_enter);

         default:
            return context.getString(R.string.not_handling_event);
      }
   }

   private String getTransitionTitle(int transition)
   {
      Context context = LvgApplication.getContext();
      switch (transition)
      {
         case Geofence.GEOFENCE_TRANSITION_EXIT:
            return context.getString(R.string.geofence_notification_title_exit);

         case Geofence.GEOFENCE_TRANSITION_ENTER:
            return context.getString(R.string.geofence_notification_title_enter);

         default:
            return context.getString(R.string.not_handling_event);
      }
   }

}
