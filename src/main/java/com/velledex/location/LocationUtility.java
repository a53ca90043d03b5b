/*
 * Wraps one fused location client shared by two requests, each built on first use and reused
 * afterward. The coarse request reports after the device moves 50 meters, and the frequent one
 * reports every 5 seconds; both ask for high accuracy. A SecurityException from a missing location
 * permission is caught and printed, so the caller gets no updates and no error.
 */
package com.velledex.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationUtility {

  private static long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
  /**
   * Half the interval, 2500 ms; fixes may arrive this fast when other apps are also requesting
   * location.
   */
  private static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
  public static final int SMALLEST_DISPLACEMENT = 50;

  private FusedLocationProviderClient mClient;
  private LocationRequest mLocationReq;
  private LocationRequest mFewerLocationReq;


  public void requestFewerLocationUpdates(Context context, LocationCallback callback) {
    if (mClient == null) {
      mClient = LocationServices.getFusedLocationProviderClient(context);
    }
    if (mFewerLocationReq == null) {
      mFewerLocationReq = new LocationRequest();
      // An interval of 0 with a 50 m displacement makes movement, not time, decide when a coarse
      // update is delivered.
      mFewerLocationReq.setInterval(0)
        .setSmallestDisplacement(SMALLEST_DISPLACEMENT)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    try {
      mClient.requestLocationUpdates(mFewerLocationReq, callback, null);
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  public void requestLocationUpdates(Context context, LocationCallback callback) {
    if (mClient == null) {
      mClient = LocationServices.getFusedLocationProviderClient(context);
    }
    if (mLocationReq == null) {
      mLocationReq = new LocationRequest();
      mLocationReq.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
      mLocationReq.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
      mLocationReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    try {
      mClient.requestLocationUpdates(mLocationReq, callback, null);
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Must come after one of the request methods, since the client is only created there.
   */
  public void removeLocationUpdates(LocationCallback callback) {
    mClient.removeLocationUpdates(callback);
  }
}
