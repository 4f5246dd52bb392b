/*
 * Tracks the device location and publishes good fixes to MeetApp. requestLocation seeds
 * lastLocation from cached fixes and subscribes to the best fine, cost-free enabled provider, with
 * no time or distance limit. onLocationChanged keeps only fixes that isBetterLocation prefers and
 * publishes them when the coordinates are in range. After five callbacks it re-subscribes with a
 * 15-minute interval and a 1000 m distance.
 */
package com.talbevan.meet;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationTracker implements LocationListener {

  private final LocationManager locationManager;
  private Location lastLocation;
  private String provider;
  /**
   * Callbacks left at the unthrottled rate; 0 means the slow subscription is in place or updates
   * were never requested.
   */
  private int fastUpdatesLeft;

  public LocationTracker(Context context) {
      locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
  }

  public final Location requestLocation() {
      // The network provider's cached fix is the baseline, and it may be null.
      lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setCostAllowed(false);
      // When no provider qualifies, no updates are requested, and the result is only the network's
      // cached fix, possibly null.
      provider = locationManager.getBestProvider(criteria, true);
      if (provider != null) {
          Location lastKnown = locationManager.getLastKnownLocation(provider);
          if (lastKnown != null && isBetterLocation(lastKnown, lastLocation)) {
              lastLocation = lastKnown;
          }
          fastUpdatesLeft = 5;
          locationManager.requestLocationUpdates(provider, 0, 0, this);
      }
      return lastLocation;
  }

  @Override
  public final void onLocationChanged(Location location) {
      if (location != null && isBetterLocation(location, lastLocation)) {
          lastLocation = location;
          boolean valid = false;
          double latitude = lastLocation.getLatitude();
          // A fix outside latitude -90..90 or longitude -180..180 still becomes lastLocation but
          // is not published.
          if (!(latitude > 90.0) && !(latitude < -90.0)) {
              double longitude = lastLocation.getLongitude();
              if (!(longitude > 180.0) && !(longitude < -180.0)) {
                  valid = true;
              }
          }
          if (valid) {
              MeetApp.getInstance().setLocation(lastLocation);
          }
      }
      // after a few quick fixes switch to rare updates
      if (fastUpdatesLeft > 0) {
          // The count drops on every callback, whether or not the fix was kept, so the fifth
          // callback triggers the switch.
          fastUpdatesLeft--;
          if (fastUpdatesLeft == 0) {
              locationManager.removeUpdates(this);
              // 15 * 60 * 1000 = 900000 ms, a 15-minute minimum interval, together with a 1000 m
              // minimum distance.
              locationManager.requestLocationUpdates(provider, 15 * 60 * 1000, 1000, this);
          }
      }
  }

  @Override
  public final void onProviderDisabled(String provider) {

  }

  @Override
  public final void onProviderEnabled(String provider) {

  }

  @Override
  public final void onStatusChanged(String provider, int status,
          Bundle extras) {

  }

  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   * @param currentBestLocation  The current Location fix, to which you want to compare the new one
   */
  private static boolean isBetterLocation(Location location, Location currentBestLocation) {
      if (currentBestLocation == null) {
          return true;
      }

      // Check whether the new location fix is newer or older
      long timeDelta = location.getTime() - currentBestLocation.getTime();
      // Fixes more than 5000 ms apart are decided by age alone; within that window, accuracy and
      // provider decide.
      boolean isSignificantlyNewer = timeDelta >  5 * 1000;
      boolean isSignificantlyOlder = timeDelta < -5 * 1000;
      boolean isNewer = timeDelta > 0;

      if (isSignificantlyNewer) {
          return true;
      } else if (isSignificantlyOlder) {
          return false;
      }

      // Accuracy is a radius in metres, so a larger value is worse; the difference is truncated to
      // whole metres.
      int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
      boolean isLessAccurate = accuracyDelta > 0;
      boolean isMoreAccurate = accuracyDelta < 0;
      boolean isSignificantlyLessAccurate = accuracyDelta > 200;

      String newProvider = location.getProvider();
      String currentProvider = currentBestLocation.getProvider();
      boolean isFromSameProvider = newProvider == null ? currentProvider == null : newProvider.equals(currentProvider);

      // Example: a fix 3 s newer with accuracy 150, against a current fix with accuracy 20, gives
      // a delta of 130. That is less accurate but not by more than 200, so it wins only when both
      // fixes come from the same provider.
      if (isMoreAccurate) {
          return true;
      } else if (isNewer && !isLessAccurate) {
          return true;
      } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
          return true;
      }
      return false;
  }

}
