/*
 * Runs as a foreground service that watches stored pickup fences and sends an in-process broadcast
 * when the device enters a fence it was not already inside. An add request parses a JSON fence,
 * stores it through PreferenceUtil and schedules an expiry alarm; a cancel request removes
 * matching fences. Location runs in two stages: a stream filtered by 50 m of movement wakes the
 * service, which then starts a 5 s high-accuracy stream. That stream runs until a fix within 50 m
 * arrives, is compared with every fence and stops. Fences live in shared preferences and are
 * reloaded on each use, and the service stops itself whenever storage holds none.
 */
package com.galrotra.location;

import com.velledex.location.FenceModel;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galrotra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GeofenceService extends Service {

    /**
     * Cache of the fences last read from storage; each reload replaces it wholesale instead of
     * editing it in place.
     */
    private ConcurrentHashMap<String, FenceModel> mFenceModel = new ConcurrentHashMap<>();
    private PreferenceUtil preferenceUtil = new PreferenceUtil();
    private LocationUtility mLocationUtility = new LocationUtility();
    /**
     * Frequent-stream callback; started after a low-frequency fix and removed once an accurate fix
     * has been handled.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            GeofenceService.this.onLocationReceived(locationResult);
            super.onLocationResult(locationResult);
        }
    };
    /**
     * Low-frequency callback, registered in onCreate and again after each added order; each fix it
     * delivers decides whether the frequent stream is needed.
     */
    private LocationCallback lessFrequentLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            GeofenceService.this.onLessFrequentLocationReceived(locationResult);
            super.onLocationResult(locationResult);
        }
    };

    /**
     * Reloads from storage on every call, so fences cancelled or expired since the last load are
     * not written back, and fences added since then are checked.
     */
    private ConcurrentHashMap<String, FenceModel> getAllFences() {
        mFenceModel = preferenceUtil.getFences(this);
        return mFenceModel;
    }

    private static int INNER_FENCE_RADIUS = 200;

    /**
     * Largest accuracy radius, in meters, a fix may report and still be compared with the fences.
     */
    public static final int REQUIRED_LOCATION_ACCURACY = 50; // 50 meters
    /**
     * Extra keys shared with ExpireReceiver and broadcast listeners: KEY_REQ_ID carries a fence
     * key, KEY_REQ_PAYLOAD the JSON of a new fence.
     */
    public static final String KEY_REQ_ID = "req_id";
    public static final String KEY_REQ_PAYLOAD = "req_payload";
    public static final String INTENT_ACTION_ADD_ORDER = "ACTION_ADD_ORDER";
    public static final String INTENT_ACTION_CANCEL_ORDER = "ACTION_CANCEL_ORDER";
    public static final String INTENT_ACTION_SEND_NOTIFICATION = "ACTION_SEND_NOTIFICATION";
    public static final int NOTIFICATION_ID = 100;
    public static String CHANNEL_ID = "pickup_orders";
    public static String CHANNEL_NAME = "Pickup orders notifications";

    public void log(String msg) {
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // The channel is created first because on API 26 and later the foreground notification
            // must name an existing channel.
            createNotificationChannel();
    
            Intent notificationIntent = new Intent();
            String packageName = getPackageName();
            // Targets the launch activity by a class-name string, so a tap on the notification
            // opens it without a compile-time reference.
            notificationIntent.setClassName(packageName,"com.velledex.MainActivity");
    
            // FLAG_IMMUTABLE is required when targeting Android 12 or later; FLAG_CANCEL_CURRENT
            // drops any earlier intent with request code 0.
            PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    
            Notification notification =
            new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Thank you for using Curbside Pickup at Example Store")
                .setSmallIcon(R.mipmap.tsc_logo)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Once you arrive at the store, our team members will be notified to deliver your order."))
                .setOngoing(true).build();
    
            // Must run soon after the service is started with startForegroundService, as
            // ExpireReceiver does, or the system stops the app.
            startForeground(NOTIFICATION_ID, notification);
            // Only the low-frequency stream starts here; the frequent one waits for that stream's
            // first fix.
            startFewerLocationRequest();
    
            log("Geofence service created");
        } catch (Exception e) {
            // The failure is recorded and swallowed, so the service keeps running without the
            // steps that did not complete.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
       
    }

    private void startFewerLocationRequest() {
        mLocationUtility.requestFewerLocationUpdates(this, lessFrequentLocationCallback);
    }

    private void startLocationRequest() {
        mLocationUtility.requestLocationUpdates(this, locationCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the service after killing it; then only
        // the emptiness check below runs.
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // Actions are compared ignoring case; any other action is only logged.
            if (INTENT_ACTION_ADD_ORDER.equalsIgnoreCase(action)) {
                addOrder(extras);
            } else if (INTENT_ACTION_CANCEL_ORDER.equalsIgnoreCase(action)) {
                // A cancel removes every fence whose key contains the id, not only an exact match.
                cancelAllDynamicGeofencesOrder(extras);
            } else {
                log("Unknown action in foreground service => " + action);
            }
        }

        // Runs after every command, so a start that leaves storage empty stops the service at
        // once.
        checkAndStopServices();

        // The base implementation returns START_STICKY, asking the system to recreate the service
        // if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    private void addOrder(Bundle extras) {
        // A null bundle or a missing or empty payload stores nothing; the command then only runs
        // the emptiness check.
        if (extras != null) {
            String value = extras.getString(KEY_REQ_PAYLOAD);
            if (value != null && !value.isEmpty()) {
                log("Adding [" + value + "]");
                // The payload is Gson JSON of a FenceModel; its key and duration drive the steps
                // below.
                FenceModel model = preferenceUtil.parseFenceModel(this, value);
                INNER_FENCE_RADIUS = model.getRadius();
                // Stored under its key, so adding a fence whose key already exists replaces it.
                preferenceUtil.addFence(this, model);
                // Duration is in milliseconds, since it is added to elapsedRealtime.
                registerExpiryReceiver(model.getKey(), model.getDuration());
                restartFewerLocationUpdates();

            } else {
                log("Unable to add order. value is " + value);
            }
        } else {
            log("Unable to add order. data is null");
        }
    }

    private void registerExpiryReceiver(String key, int duration) {
        try {
            // The current time truncated to int gives each call its own request code, so a new
            // order's alarm does not replace an older order's PendingIntent.
            int reqCode = (int) System.currentTimeMillis();
            Intent i = new Intent(this, ExpireReceiver.class);
            i.putExtra(KEY_REQ_ID, key);
            PendingIntent p = PendingIntent.getBroadcast(this, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE);
    
            // Example: duration 1800000 fires 30 minutes of elapsed time later; elapsed time keeps
            // counting during sleep and ignores wall-clock changes.
            long scheduledAt = SystemClock.elapsedRealtime() + duration;
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    
            if (am != null) {
                // Clears any alarm already set for an equal PendingIntent before setting this one.
                am.cancel(p);
                log("Registering expire event for order => " + key);
                // The WAKEUP type fires even while the device sleeps; on API 19 and later set() is
                // inexact and may deliver late.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduledAt, p);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("GeofenceError.java error. Inside registerExpiryReceiver");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Removes from storage every fence whose key contains the id as a substring. For example, id
     * "12" removes "A12" and "123". Keys come from storage, not the cache, so a fence added after
     * the cache was loaded is found; removal leaves the map being walked unchanged.
     */
    private void cancelAllDynamicGeofencesOrder(Bundle extras)
    {
        if (extras != null) {
            String value = extras.getString(KEY_REQ_ID);
            if (value != null) {

                // The first storage read only decides whether there is anything to scan.
                if(preferenceUtil!=null && (!preferenceUtil.getFences(this).isEmpty())){

                    ConcurrentHashMap<String, FenceModel> fences = preferenceUtil.getFences(this);

                    // Each pass rebuilds the key array and takes element i; a failure on one key
                    // is logged and the loop goes on to the next.
                    for(int i=0; i<fences.size();i++) {
                        try{
                            String fenceKey = fences.keySet().toArray()[i].toString();
                            if(fenceKey.contains(value)){
                                log("Removing fence from app :" + fenceKey);
                                preferenceUtil.removeFence(this, fenceKey);
                            }
                        }catch (Exception e){
                            log("Error Removing fence from app :" + e.getLocalizedMessage());
                        }
                    }
                }

                // Stops the service if the removals emptied storage.
                checkAndStopServices();
            } else {
                log("Unable to cancel order. value is null");
            }
        } else {
            log("Unable to cancel order. data is null");
        }

    }

    private void cancelOrder(Bundle extras) {

        if (extras != null) {
            String value = extras.getString(KEY_REQ_ID);
            if (value != null) {

                boolean exists = preferenceUtil.isExists(this, value);
                if (exists) {
                    log("Cancelling [" + value + "]");
                    preferenceUtil.removeFence(this, value);
                } else {
                    log("Key not found in memory. unable to cancel");
                }

                checkAndStopServices();
            } else {
                log("Unable to cancel order. value is null");
            }
        } else {
            log("Unable to cancel order. data is null");
        }
    }

    private void restartFewerLocationUpdates() {
        log("Restarting fewer location updates");

        stopFewerLocationUpdates();
        startFewerLocationRequest();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    private void onLessFrequentLocationReceived(LocationResult locationResult) {
        log("less freq. location received");

        // Reloads because fences may have been added, cancelled or expired since the last fix.
        mFenceModel = preferenceUtil.getFences(this);

        // With no fences there is nothing to watch, so both streams and the service stop.
        if (mFenceModel.isEmpty()) {
            log("Empty data in memory");
            stopFenceService();
        } else {
            log("Starting freq. location req");
            // Each low-frequency fix starts the frequent stream again; it runs until an accurate
            // fix stops it.
            startLocationRequest();
        }
    }

    private void onLocationReceived(LocationResult locationResult) {

        // Only the newest fix in the batch is judged; the others are only logged.
        Location lastLocation = locationResult.getLastLocation();

        List<Location> locations = locationResult.getLocations();
        for (int i = 0; i < locations.size(); i++) {
            Location location = locations.get(i);
            log("Location List Item ["
                    + i + "] - "
                    + location.getLatitude() + ","
                    + location.getLongitude()
                    + " , hasAccuracy = " + location.hasAccuracy()
                    + " , accuracy = " + location.getAccuracy()
                    + " , provider = " + location.getProvider());
        }

        if (lastLocation != null) {
            log("Last Location - "
                    + lastLocation.getLatitude() + ","
                    + lastLocation.getLongitude()
                    + " , hasAccuracy = " + lastLocation.hasAccuracy()
                    + " , accuracy = " + lastLocation.getAccuracy()
                    + " , provider = " + lastLocation.getProvider());

            float accuracy = lastLocation.getAccuracy();
            double lat = lastLocation.getLatitude();
            double lng = lastLocation.getLongitude();
            log("New location received. lat = " + lat + "; lng = " + lng + "; accuracy = " + accuracy);

            // Example: an accuracy of 35 m passes and the frequent stream stops; 80 m fails and
            // the stream keeps running.
            if (accuracy <= REQUIRED_LOCATION_ACCURACY) {
                log("Location with better accuracy. obtained " + accuracy + " meters. stopping location updates");
                // Fences are checked before the stream stops; that check may stop the whole
                // service if storage is empty.
                onAccurateLocation(lastLocation);
                stopLocationUpdates();
            } else {
                log("Location accuracy is bad. required at least " + REQUIRED_LOCATION_ACCURACY + " meters. waiting for next location update");
            }

        } else {
            log("Last Location - null");
        }
    }

    private void onAccurateLocation(Location location) {
        double cLat = location.getLatitude();
        double cLng = location.getLongitude();
        // Passed on as strings because the broadcast extras carry the coordinates that way.
        String userLat = String.valueOf(cLat);
        String userLong = String.valueOf(cLng);

        ArrayList<String> outsideGeofence, insideGeofence;
        insideGeofence = new ArrayList<>();
        outsideGeofence = new ArrayList<>();

        // A fresh load, so the fences compared here match what handleEnter reads from storage.
        ConcurrentHashMap<String, FenceModel> fences = getAllFences();
        log("size of keys in memory = " + fences.size());

        log("------------------------");

        // check location against all fences in memory
        for (String key : fences.keySet()) {

            FenceModel fm = fences.get(key);

            if (fm != null) {
                double lat = fm.getLat();
                double lng = fm.getLng();

                float[] distance = new float[1];
                // distanceBetween writes the result, in meters, into distance[0].
                Location.distanceBetween(cLat, cLng, lat, lng, distance);

                float meters = distance[0];
                log("distance between me and " + key + " is " + meters);

                // Example: with radius 200, a distance of 150 is inside and 250 is outside; a
                // distance equal to the radius counts as inside.
                if (meters <= fm.getRadius()) {
                    // user is in the area
                    insideGeofence.add(key);
                    // handleEnter reads the state stored after the previous fix, so it must run
                    // before the new states are written below.
                    handleEnter(key, userLat, userLong);
                } else {
                    outsideGeofence.add(key);
                    handleExit(key);
                }

                log("------------------------");
            }
        }

        // New states go into the loaded copies only after every fence is checked; storage keeps
        // the old states until the batch write.
        for (String key : outsideGeofence) {
            FenceModel model = fences.get(key);
            if (model != null) {
                model.setState(FenceModel.STATE_OUT);
            }
        }

        for (String key : insideGeofence) {
            FenceModel model = fences.get(key);
            if (model != null) {
                model.setState(FenceModel.STATE_IN);
            }
        }

        // Writes every fence just read back in one batch. The new IN/OUT states are what the next
        // fix compares against.
        preferenceUtil.updateFences(this, fences);

        checkAndStopServices();
    }

    private void checkAndStopServices() {

        // Checks the whole preference file, so any entry at all keeps the service running.
        if (preferenceUtil.isEmpty(this)) {
            log("No keys exist in memory. stopping all services");
            stopFenceService();
        } else {
            log(preferenceUtil.getFences(this).size() + "Geofences still  exist in memory. Running all services");
        }

    }

    private void sendNotification(String key, String lat, String lng) {

        LocalBroadcastManager localBroadcastManager;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(INTENT_ACTION_SEND_NOTIFICATION);
        intent.putExtra(KEY_REQ_ID, key);
        intent.putExtra("userlat", lat);
        intent.putExtra("userlong", lng);
        // The broadcast stays in this process; a receiver registered with LocalBroadcastManager
        // for INTENT_ACTION_SEND_NOTIFICATION gets the key plus the user's coordinates under
        // userlat and userlong.
        localBroadcastManager.sendBroadcast(intent);

        log("Sending broadcast for key: " + key);

    }

    /**
     * Removes both streams before stopSelf so no location callback stays registered for a stopped
     * service.
     */
    private void stopFenceService() {
        stopLocationUpdates();
        stopFewerLocationUpdates();
        stopSelf();
    }

    private void stopFewerLocationUpdates() {
        if (lessFrequentLocationCallback != null) {
            log("stopping less frequent location updates");
            mLocationUtility.removeLocationUpdates(lessFrequentLocationCallback);
        }
    }

    private void stopLocationUpdates() {
        if (locationCallback != null) {
            log("stopping frequent location updates");
            mLocationUtility.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Only on API 26 and later; creating a channel that already exists keeps the user's settings,
     * so calling this in every onCreate does no harm.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Sends the arrival broadcast only when the stored state is not STATE_IN, compared ignoring
     * case, so it goes once per entry rather than on every fix; a key missing from storage sends
     * nothing.
     */
    private void handleEnter(String key, String lat, String lng) {

        FenceModel model = preferenceUtil.getFence(this, key);
        if (model != null) {
            if (model.getState().equalsIgnoreCase(FenceModel.STATE_IN)) {
                log("[" + key + "] is already inside fence. Not sending another notification");
            } else {
                log("Enter event received for [" + key + "]");
                sendNotification(key, lat, lng);
            }
        }
    }

    private void handleExit(String key) {

    }

}
