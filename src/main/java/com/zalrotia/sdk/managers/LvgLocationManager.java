/*
 * Tracks the device's location through one shared listener. registryLocationUpdates seeds it with
 * the last network fix and subscribes to both the network and GPS providers. onLocationChanged
 * broadcasts every fix through LocationEvent but keeps as the current location only the fix that
 * isBetterLocation prefers. Static getters expose that fix as a Location or LatLng and measure the
 * distance to a stored claim. Separate helpers read the system's last known fix, report whether
 * either provider is on, and prompt the user to turn location on, keeping a shown-count in
 * preferences.
 */
package com.zalrotia.sdk.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk2.location.LocationEvent;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

public class LvgLocationManager implements LocationListener {
  /**
   * Upper bound on how many times isLocationServiceEnabled shows the enable-location dialog before
   * location is found enabled again.
   */
  public static final int MAX_ENABLE_MESSAGE = 2;
  private static final LvgLocationManager lvgLocationManager = new LvgLocationManager();
  /**
   * Used by the update request as the minimum interval in milliseconds (60 000, one minute), and
   * by isBetterLocation as the age gap that makes a fix significantly newer or older.
   */
  public static final int LOCATION_CHANGE_TIMEOUT = 1000 * 60;
  /**
   * Minimum movement in metres before a provider delivers another update.
   */
  public static final int LOCATION_CHANGE_DISTANCE = 50;
  /**
   * Null until isLocationServiceEnabled first runs and creates it from an activity.
   */
  public static LocationPrefs locationPrefs;
  /**
   * Assigned only in registryLocationUpdates, so removeLocationUpdates depends on that call having
   * run first.
   */
  private LocationManager locationManager;
  private Location lastBestLocation;
  private Location mCurrentLocation;

  public static LvgLocationManager getInstance() {
    return lvgLocationManager;
  }

  public void registryLocationUpdates(Context context) {
    try {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Seeds state from the cached network fix right away; onLocationChanged ignores a null fix,
      // so an empty cache is harmless.
      Location newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      onLocationChanged(newLocation);

      // Both providers report to this same listener, and isBetterLocation then decides between
      // their fixes.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_CHANGE_TIMEOUT, LOCATION_CHANGE_DISTANCE, this);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_CHANGE_TIMEOUT, LOCATION_CHANGE_DISTANCE, this);
    } catch (Exception e) {
      ErrorHandler.getInstance().setError(e, "Exception in time initialize location manager");
      e.printStackTrace();
    }
  }

  /**
   * Remove location updates
   */
  public void removeLocationUpdates() {
    locationManager.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location newLocation) {
    if (newLocation == null) return;

    // Every fix is broadcast, including ones that lose to the current best, so subscribers see raw
    // updates while mCurrentLocation holds only the preferred fix.
    LocationEvent.post(newLocation);

    if (isBetterLocation(newLocation, lastBestLocation)) {
      lastBestLocation = newLocation;
    }

    if (lastBestLocation != null) {
      new LatLng(lastBestLocation.getLatitude(), lastBestLocation.getLongitude());
      setCurrentLocation(lastBestLocation);
    }
  }

  public void setCurrentLocation(Location mCurrentLocation) {
    this.mCurrentLocation = mCurrentLocation;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Determines whether one Location reading is better than the current Location fix
   *
   * @param location            The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  private boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > LOCATION_CHANGE_TIMEOUT;
    boolean isSignificantlyOlder = timeDelta < -LOCATION_CHANGE_TIMEOUT;
    boolean isNewer = timeDelta > 0;

    // If it's been more than a minute since the current location, use the new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than a minute older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    // The difference is cast to int, which drops fractions: 12.4 m against 12.9 m gives 0, so
    // neither flag is set and recency decides.
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // For fixes under a minute apart: new 10 m against old 30 m gives -20 and wins. A newer fix at
    // 150 m against 20 m gives 130, which is less accurate but within 200, so it wins only from
    // the same provider. At 250 m against 20 m it loses.
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = isSameProvider(location.getProvider(),
            currentBestLocation.getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
  }

  /**
   * Checks whether two providers are the same
   */
  private boolean isSameProvider(String provider1, String provider2) {
    // Null-safe comparison: two null providers count as the same, but a single null does not.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  /**
   * Rebroadcasts the system's last known fix rather than the cached mCurrentLocation, and leaves
   * the cached fix unchanged; nothing is posted when no fix is available.
   */
  public void invalidate() {
    final Location lastLocation = getLastKnownLocation();
    if (lastLocation != null)
      LocationEvent.post(lastLocation);
  }

  private static Location getLastKnownLocation() {
    Context context = LvgApplication.getContext();
    final int fineAccuracy = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    final int coarseAccuracy = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    Location location = null;
    // Both fine and coarse permission must be granted, otherwise the method returns null without
    // querying. With both granted it prefers the network fix and falls back to GPS.
    if (fineAccuracy == PackageManager.PERMISSION_GRANTED && coarseAccuracy == PackageManager.PERMISSION_GRANTED) {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null) return null;
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if (location == null)
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    return location;
  }

  /**
   * User may have GPS or NETWORK location provider enabled
   *
   */
  public static boolean isEnabledGPS() {
    boolean enable = false;
    LocationManager locationManager =
            (LocationManager) LvgApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) return false;

    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean network_enabled = locationManager
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    // True when either provider is enabled, so a network-only setup also counts as enabled.
    if (gps_enabled || network_enabled)
      enable = true;

    return enable;
  }

  /**
   * Null until the first non-null fix reaches onLocationChanged.
   */
  public static Location getCurrentLocation() {
    return LvgLocationManager.getInstance().mCurrentLocation;
  }

  public static LatLng getCurrentLocationAsLatLng() {
    Location location = getCurrentLocation();

    if (location == null) {
      return null;
    }

    return new LatLng(location.getLatitude(), location.getLongitude());
  }

  /**
   * Returns 0 when the claim id is not found or no current location exists yet, which cannot be
   * told apart from a real distance of zero.
   */
  public static float calculateDistanceBetweenClaimAndCurrentLocation(Integer claimId) {
    Claims claim = Claims.getClaimById(claimId);
    Location currentLocation = getCurrentLocation();
    if (claim != null && currentLocation != null) {
      return calculateDistanceInKm(claim.getLatitude(), claim.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
    } else {
      return 0;
    }
  }

  /**
   * Haversine great-circle distance on a sphere of radius 6371 km, so the result is in kilometres.
   * For example, two points one degree of latitude apart on the same meridian give c ≈ 0.01745
   * rad, about 111.2 km.
   */
  private static float calculateDistanceInKm(double srcLatitude, double srcLongitude, double destLatitude, double destLongitude) {
    final int earthRadius = 6371;
    double latDistance = Math.toRadians(destLatitude - srcLatitude);
    double lonDistance = Math.toRadians(destLongitude - srcLongitude);
    double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
            + Math.cos(Math.toRadians(srcLatitude)) * Math.cos(Math.toRadians(destLatitude)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    double distance = earthRadius * c;
    return (float) distance;
  }

  @SaveOption(SaveMode.APPLY)
  @FilePreferences("LOCATION_PREFERENCES")
  public interface LocationPrefs {
    /**
     * Counts how many times the enable-location dialog has been shown since location was last
     * found enabled.
     */
    @KeyByString("REF_COUNT")
    void setMessageCount(int count);

    @KeyByString("REF_COUNT")
    int getMessageCount();
  }

  /**
   * When neither provider is on, shows the dialog only while the stored count is below
   * MAX_ENABLE_MESSAGE, then increments the count; when location is on, resets it. Starting from
   * 0, two calls with location off each show the dialog and leave the count at 2, and a third
   * shows nothing. One call with location on makes the next disabled check prompt again.
   */
  public static void isLocationServiceEnabled(AppCompatActivity activity) {
    // The preferences proxy is created lazily from the first activity passed in and reused
    // afterwards.
    if (locationPrefs == null) {
      locationPrefs = StoreBox.create(activity, LocationPrefs.class);
    }
    boolean isEnabled = LvgLocationManager.isEnabledGPS();
    if (!isEnabled) {
      if (locationPrefs.getMessageCount() < LvgLocationManager.MAX_ENABLE_MESSAGE) {
        LvgDialogs.showEnableGPSDialog(activity, "EnableGPSDialog", null);
        LvgLocationManager.locationPrefs.setMessageCount(LvgLocationManager.locationPrefs.getMessageCount() + 1);
      }
    } else {
      LvgLocationManager.locationPrefs.setMessageCount(0);
    }
  }
}
