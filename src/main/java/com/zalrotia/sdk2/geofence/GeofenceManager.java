/*
 * Process-wide singleton that registers one circular enter/exit geofence per claim, using the
 * ticket id as the request id. It also removes geofences by ticket id. Each geofence fires a
 * broadcast PendingIntent at GeofenceBroadcastReceiver, keyed by the same ticket id. Removals are
 * queued and only sent once both fine and coarse location permissions are granted, either at once
 * or later in onConnected. When permission is missing, additions are dropped and nothing is queued
 * for them.
 */
package com.zalrotia.sdk2.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks
{
   /**
    * Geofence radius in meters, used when the server setting gives no arrival distance.
    */
   private static final float DEFAULT_ARRIVAL_DISTANCE = 50;

   private static volatile GeofenceManager instance = null;

   private final Context context;

   private final GeofencingClient geofencingClient;

   private final FusedLocationProviderClient fusedLocationProviderClient;

   /**
    * Synchronized, so only one instance is ever built. Only the context passed on the first call
    * is used, and later contexts are ignored.
    */
   public static synchronized GeofenceManager getInstance(Context context)
   {
      if (instance == null)
      {
         instance = new GeofenceManager(context);
      }
      return instance;
   }

   private GeofenceManager(Context context)
   {
      // Keeping the application context stops the long-lived singleton from holding on to an
      // activity.
      this.context = context.getApplicationContext();
      this.geofencingClient = LocationServices.getGeofencingClient(context);
      this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
   }

   @Override
   public void onConnected(Bundle bundle)
   {
      lastKnownLocation();

      if (readyForRemoveQueue != null){
         removeGeofences();
      }
   }

   @Override
   public void onConnectionSuspended(int i)
   {
      //TODO: add logic if connection suspended
   }

   public void addGeofence(Claims claims)
   {
      if (checkPermission(context))
      {
         GeofencingRequest geofencingRequest = createGeofencingRequest(String.valueOf(claims.getTicketId()), claims.getLatitude(), claims.getLongitude());
         // The ticket id as request code gives each claim its own PendingIntent.
         // FLAG_UPDATE_CURRENT reuses it when the same claim is added again.
         PendingIntent notificationBroadcastPendingIntent = createNotificationBroadcastPendingIntent(context, claims.getTicketId());
         geofencingClient.addGeofences(geofencingRequest, notificationBroadcastPendingIntent);
      }
   }

   /**
    * Request ids waiting to be removed. It is null when nothing is pending, and duplicates are
    * kept.
    */
   private List<String> readyForRemoveQueue;

   public void removeGeofence(int ticketId)
   {
      if (readyForRemoveQueue == null)
         readyForRemoveQueue = new ArrayList<>();
      readyForRemoveQueue.add(String.valueOf(ticketId));

      if (checkPermission(context)){
         removeGeofences();
      }
   }

   public void lastKnownLocation()
   {
      if (checkPermission(context))
      {
         fusedLocationProviderClient.getLastLocation();
      }

   }

   private void removeGeofences()
   {
      // The whole batch goes out in one call. Resetting to null makes the next removal start a
      // fresh list.
      geofencingClient.removeGeofences(readyForRemoveQueue);
      readyForRemoveQueue = null;
   }

   private static boolean checkPermission(Context context)
   {
      int fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
      int coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

      // Both permissions must be granted; either one alone is not enough.
      return fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED;
   }

   private static PendingIntent createNotificationBroadcastPendingIntent(Context context, int ticketId)
   {
      Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
      return PendingIntent.getBroadcast(context, ticketId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   /**
    * gap is passed as the latitude. A server arrival distance of 120 gives a 120 m radius; null
    * falls back to 50 m. The geofence never expires.
    */
   private static GeofencingRequest createGeofencingRequest(String uniqIdentifier, double gap, double lng)
   {
      Integer configuredArrivalDistance = CommonSingleton.getInstance().getServerSetting().getArrivalDistance();
      float arrivalDistance = configuredArrivalDistance != null? configuredArrivalDistance : DEFAULT_ARRIVAL_DISTANCE;

      Geofence.Builder builder = new Geofence.Builder();
      builder.setRequestId(uniqIdentifier)
            .setCircularRegion(gap, lng, arrivalDistance)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
      Geofence geofence = builder.build();
      GeofencingRequest.Builder geoBuilder = new GeofencingRequest.Builder();
      GeofencingRequest geofencingRequest = geoBuilder.addGeofence(geofence).build();
      return geofencingRequest;
   }
}
