/*
 * Wraps the fused location provider for GeofenceService with two cached high-accuracy requests
 * sharing one client: a low-frequency one filtered by 50 m of movement and a frequent one every 5
 * s. The client and each request are built on first use, so removeLocationUpdates needs a request
 * call to have run first.
 */
package com.galrotra.location;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationUtility {

    private static long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Computed once at class load from the interval above: 5000 / 2 = 2500 ms, the fastest rate at
     * which fixes are accepted when other apps request more.
     */
    private static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Meters the device must move between fixes of the low-frequency stream.
     */
    public static final int SMALLEST_DISPLACEMENT = 50;

    private LocationRequest mLocationReq;
    private LocationRequest mFewerLocationReq;
    private FusedLocationProviderClient mClient;

    /**
     * request less frequent location updates
     *
     * @param ctx main context
     */
    public void requestFewerLocationUpdates(Context ctx, LocationCallback callback) {

        if (mClient == null) {
            mClient = LocationServices.getFusedLocationProviderClient(ctx);
        }
        if (mFewerLocationReq == null) {
            mFewerLocationReq = new LocationRequest();
            // Interval 0 lets fixes come as fast as available; the displacement filter is what
            // keeps this stream sparse.
            mFewerLocationReq.setInterval(0)
                    .setSmallestDisplacement(SMALLEST_DISPLACEMENT)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        try {
            // A null looper delivers callbacks on the calling thread's looper; a missing location
            // permission throws SecurityException, which is logged and leaves no updates running.
            mClient.requestLocationUpdates(mFewerLocationReq, callback, null);
        } catch (SecurityException e) {
            Log.e("requestFewerLocationUpdates", "Error while requesting fewer location updates");
        }
    }

    /**
     * request location updates, depending on frequency and update interval
     *
     * @param ctx main context
     * @param callback callback
     */
    public void requestLocationUpdates(Context ctx, LocationCallback callback) {

        if (mClient == null) {
            mClient = LocationServices.getFusedLocationProviderClient(ctx);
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
            Log.e("requestLocationUpdates", "Error while requesting location update");
        }
    }

    /**
     * Remove location updates
     *
     * @param callback callback
     */
    public void removeLocationUpdates(LocationCallback callback) {
        mClient.removeLocationUpdates(callback);
    }

}
