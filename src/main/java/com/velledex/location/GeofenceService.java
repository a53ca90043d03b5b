/*
 * Runs a foreground service that checks the device's position against stored pickup fences and
 * sends an in-app broadcast when the device comes within a fence it was not already inside. Orders
 * arrive as add or cancel intents: a valid add stores a fence in preferences, schedules an expiry
 * alarm that later sends a cancel, and restarts the coarse location request. Each coarse update
 * reloads the fences and, while any remain, starts the frequent request. The first frequent fix
 * with accuracy of 50 meters or better is matched against every fence, the in or out states are
 * written back, and frequent updates stop until the next coarse update. A start command, accurate
 * fix, cancel or coarse update that finds no stored fences stops the service.
 */
package com.velledex.location;

import android.app.AlarmManager;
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

import com.velledex.MainActivity;
import com.velledex.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing binds to this service; work comes in through start commands, the two location callbacks
 * and the expiry alarm. Preferences hold the fences, and the map below is only a cache of them.
 */
public class GeofenceService extends Service {


  public static String CHANNEL_ID = "pickup_orders";
  public static String CHANNEL_NAME = "Pickup orders notifications";
  /**
   * Largest reported accuracy radius, in meters, accepted for a fence check. A fix reporting 80 m
   * is only logged, and the next one is awaited.
   */
  public static final int REQUIRED_LOCATION_ACCURACY = 50;

  /**
   * Extra holding the fence key or order id. It is read on cancel and sent with the enter
   * broadcast.
   */
  public static final String KEY_REQ_ID = "req_id";
  /**
   * Extra holding the JSON fence that addOrder parses.
   */
  public static final String KEY_REQ_PAYLOAD = "req_payload";
  /**
   * Cache of fences keyed by fence key. It is replaced from preferences on every low-frequency
   * update and every accurate fix.
   */
  private ConcurrentHashMap<String, FenceModel> mFenceModel = new ConcurrentHashMap<>();

  /**
   * onStartCommand compares the two order actions ignoring case; the notification action is only
   * used as the local broadcast's action.
   */
  public static final String INTENT_ACTION_ADD_ORDER = "ACTION_ADD_ORDER";
  public static final String INTENT_ACTION_CANCEL_ORDER = "ACTION_CANCEL_ORDER";
  public static final String INTENT_ACTION_SEND_NOTIFICATION = "ACTION_SEND_NOTIFICATION";
  public static final int NOTIFICATION_ID = 100;

  private PreferenceUtil preferenceUtil = new PreferenceUtil();
  private LocationUtility mLocationUtility = new LocationUtility();

  /**
   * Frequent-update callback; each batch goes through the accuracy check and may trigger one fence
   * match.
   */
  private LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      onLocationReceived(locationResult);
      super.onLocationResult(locationResult);
    }
  };

  /**
   * Coarse callback; its location is not read, and it only serves as the trigger to reload fences
   * and start frequent updates.
   */
  private LocationCallback lessFrequentLocationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      onLessFrequentLocationReceived(locationResult);
      super.onLocationResult(locationResult);
    }
  };

  private void onLessFrequentLocationReceived(LocationResult locationResult) {
    log("less freq. location received");
    mFenceModel = preferenceUtil.getFences(this);
    if (mFenceModel.isEmpty()) {
      log("Empty data in memory");
      // With no fences left, both requests are removed and the service stops instead of starting
      // the frequent request again.
      stopFenceService();
      return;
    }
    log("Starting freq. location req");
    startLocationRequest();
  }


  /**
   * Reloads from preferences on every call, so fences cancelled or expired since the last load are
   * not written back, and fences added since then are checked.
   */
  private ConcurrentHashMap<String, FenceModel> getAllFences() {
    mFenceModel = preferenceUtil.getFences(this);
    return mFenceModel;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel must exist before startForeground on API 26 and later, or the foreground
    // notification cannot be posted.
    createNotificationChannel();
    Intent intent = new Intent(this, MainActivity.class);
    // Tapping the ongoing notification opens the main activity; FLAG_CANCEL_CURRENT replaces any
    // earlier pending intent with request code 0.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      startForeground(NOTIFICATION_ID,
        new NotificationCompat.Builder(this, CHANNEL_ID)
          .setContentTitle("Thank you for using Curbside Pickup at Example Store")
          .setSmallIcon(R.mipmap.tsc_logo).setContentIntent(pendingIntent)
          .setStyle(new NotificationCompat.BigTextStyle()
            .bigText("Once you arrive at the store, our team members will be notified to deliver your order."))
          .setOngoing(true).build());
      // Only the coarse request starts here; the frequent one waits for the first coarse update.
      startFewerLocationRequest();
      log("Geofence service created");
    } catch (Exception e) {
      // If going foreground throws, the coarse request is never made and the exception goes to
      // Crashlytics.
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  private void startFewerLocationRequest() {
    mLocationUtility.requestFewerLocationUpdates(this, lessFrequentLocationCallback);
  }

  private void startLocationRequest() {
    mLocationUtility.requestLocationUpdates(this, locationCallback);
  }

  private void onLocationReceived(LocationResult locationResult) {
    // Only the batch's last location is judged; the earlier entries are just logged.
    Location lastLocation = locationResult.getLastLocation();
    List<Location> locationList = locationResult.getLocations();
    for (int i = 0; i < locationList.size(); i++) {
      Location lItem = locationList.get(i);
      log("Location List Item ["+i+"] - "
        +lItem.getLatitude()+","+lItem.getLongitude()
        + " , hasAccuracy = " + lItem.hasAccuracy() + " , accuracy = " + lItem.getAccuracy()
        + " , provider = " + lItem.getProvider());
    }
    if (lastLocation != null) {
      log("Last Location - "
        +lastLocation.getLatitude()+","+lastLocation.getLongitude()
        + " , hasAccuracy = " + lastLocation.hasAccuracy() + " , accuracy = " + lastLocation.getAccuracy()
        + " , provider = " + lastLocation.getProvider());
      float accuracy = lastLocation.getAccuracy();
      double longitude = lastLocation.getLongitude();
      log("New location received. lat = " + lastLocation.getLatitude() + "; lng = " + longitude + "; accuracy = " + accuracy);
      // Example: accuracy 35 passes (35 <= 50) and runs the fence match, then frequent updates
      // stop; accuracy 120 fails and the service waits for another fix.
      if (accuracy <= REQUIRED_LOCATION_ACCURACY) {
        log("Location with better accuracy. obtained " + accuracy + " meters. stopping location updates");
        onAccurateLocation(lastLocation);
        // Stopping here limits fence matching to one accurate fix per coarse update, since the
        // next coarse update starts the frequent request again.
        stopLocationUpdates();
      } else {
        log("Location accuracy is bad. required at least " + REQUIRED_LOCATION_ACCURACY + " meters. waiting for next location update");
      }
    }
    else {
      log("Last Location - null");
    }
  }

  private void onAccurateLocation(Location location) {

    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    // Coordinates are turned into strings because the enter broadcast carries them as string
    // extras.
    String lat = String.valueOf(latitude);
    String lng = String.valueOf(longitude);


    // A fresh read, so the states written at the end apply to the fences stored at this moment.
    ConcurrentHashMap<String, FenceModel> allFences = getAllFences();

    log("size of keys in memory = " + allFences.size());
    log("------------------------");
    ArrayList<String> insideGeofence = new ArrayList<>();
    ArrayList<String> outsideGeofence = new ArrayList<>();

    for (String fenceKey : allFences.keySet()) {
      FenceModel focusedModel = allFences.get(fenceKey);
      if (focusedModel != null) {
        double fenceLat = focusedModel.getLat();
        double fenceLng = focusedModel.getLng();
        float distanceMetersAway = 0;

        float[] results = new float[1]; // array for returned results
        // distanceBetween writes the distance in meters from the device to the fence center into
        // results[0].
        Location.distanceBetween(latitude, longitude, fenceLat, fenceLng, results);
        distanceMetersAway = results[0];

        log("distance between me and " + fenceKey + " is " + distanceMetersAway);

        // The boundary counts as inside: with radius 100, a distance of 100 m is in and 100.5 m is
        // out.
        if (distanceMetersAway <= focusedModel.getRadius()) {
          insideGeofence.add(fenceKey);
          // handleEnter runs before any state is changed below, so it compares against the state
          // saved by the previous accurate fix. That is what limits the broadcast to the move from
          // out to in.
          handleEnter(fenceKey, lat, lng);
        } else {
          outsideGeofence.add(fenceKey);
          handleExit(fenceKey);
        }
        log("------------------------");
      }
    }

    // States are set only after every enter check has run, then all fences are persisted together.
    for (String consumerId : outsideGeofence) {
      FenceModel fenceDetails = allFences.get(consumerId);
      if (fenceDetails != null) {
        fenceDetails.setState(FenceModel.STATE_OUT);
      }
    }

    for (String consumerId : insideGeofence) {
      FenceModel fenceDetails = allFences.get(consumerId);
      if (fenceDetails != null) {
        fenceDetails.setState(FenceModel.STATE_IN);
      }
    }
    // Writes every fence just read back, overwriting stored entries with the same key.
    preferenceUtil.updateFences(this, allFences);
    // Stops the service if preferences now hold no entries.
    checkAndStopServices();
  }

  /**
   * Decides from preferences rather than the cache; any stored entry keeps the service running.
   */
  private void checkAndStopServices() {
    if (preferenceUtil.isEmpty(this)) {
      log("No keys exist in memory. stopping all services");
      stopFenceService();
    } else {
      int size = preferenceUtil.getFences(this).size();
      log(size + "Geofences still  exist in memory. Running all services");
    }
  }

  private void sendNotification(String key, String lat, String lng) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // A local broadcast, so only receivers registered in this app's process get it.
    Intent intent = new Intent(INTENT_ACTION_SEND_NOTIFICATION);
    intent.putExtra(KEY_REQ_ID, key);
    intent.putExtra("userlat", lat);
    intent.putExtra("userlong", lng);
    localBroadcastManager.sendBroadcast(intent);
    log("Sending broadcast for key: " + key);
  }

  private void stopFenceService() {
    // Both requests are removed before stopSelf, so no further location callbacks arrive after the
    // service stops.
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
   * Safe to call on every onCreate: creating a channel with an existing id keeps that channel.
   */
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel serviceChannel = new NotificationChannel(
        CHANNEL_ID,
        CHANNEL_NAME,
        NotificationManager.IMPORTANCE_DEFAULT
      );
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.createNotificationChannel(serviceChannel);
      }
    }
  }

  private void handleEnter(String key, String lat, String lng) {
    // Reads the stored fence rather than the loaded copy. A fence removed since the load gives
    // null, and no broadcast is sent.
    FenceModel otherFence = preferenceUtil.getFence(this, key);
    if (otherFence != null) {
      if (otherFence.getState().equalsIgnoreCase(FenceModel.STATE_IN)) {
        log("[" + key + "] is already inside fence. Not sending another notification");
      } else {
        log("Enter event received for [" + key + "]");
        sendNotification(key, lat, lng);
      }
    }
  }

  private void handleExit(String key) {
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      Bundle intentBundle = intent.getExtras();
      if (INTENT_ACTION_ADD_ORDER.equalsIgnoreCase(action)) {
        addOrder(intentBundle);
      } else if (INTENT_ACTION_CANCEL_ORDER.equalsIgnoreCase(action)) {
        cancelAllDynamicGeofencesOrder(intentBundle);
      } else {
        log("Unknown action in foreground service => " + action);
      }
    }
    // Runs after every command, so a start with nothing stored, or a cancel that removes the last
    // fence, stops the service.
    checkAndStopServices();
    // The base implementation returns START_STICKY, so the system may recreate the service after
    // killing it and deliver a null intent.
    return super.onStartCommand(intent, flags, startId);
  }

  private void addOrder(Bundle data) {
    if (data != null) {
      String fenceReqPayload = data.getString(KEY_REQ_PAYLOAD);
      if (fenceReqPayload != null && !fenceReqPayload.isEmpty()) {
        log("Adding [" + fenceReqPayload + "]");
        FenceModel fenceModel = preferenceUtil.parseFenceModel(this, fenceReqPayload);
        INNER_FENCE_RADIUS = fenceModel.getRadius();
        // Stored under the fence's own key, so adding an existing key replaces that fence,
        // including its saved state.
        preferenceUtil.addFence(this, fenceModel);
        // Each added order gets its own alarm, and its duration is read as milliseconds.
        registerExpiryReceiver(fenceModel.getKey(), fenceModel.getDuration());
        //New geofence added to memory. restart fewer location requests
        restartFewerLocationUpdates();
      } else {
        log("Unable to add order. value is " + fenceReqPayload);
      }
    } else {
      log("Unable to add order. data is null");
    }
  }

  private void registerExpiryReceiver(String orderId, int duration) {
    // Casting the millisecond clock to int keeps its low 32 bits; codes that differ from call to
    // call give separate pending intents, so one order's alarm does not replace another's.
    int requestCode = (int) System.currentTimeMillis();
    Intent intent = new Intent(this, ExpireReceiver.class);
    intent.putExtra(KEY_REQ_ID,orderId);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    long base = SystemClock.elapsedRealtime();
    // Example: a duration of 1800000 fires the alarm 30 minutes of elapsed time later, with time
    // asleep counted; ELAPSED_REALTIME_WAKEUP wakes the device for it.
    long timeout = base + duration;
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
      // Clears any alarm already set for an equal pending intent before setting the new one.
      alarmManager.cancel(pendingIntent);
      log("Registering expire event for order => " + orderId);
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, pendingIntent);
    }
  }
  /**
   * Removes every stored fence whose key contains the order id as a substring, not only an exact
   * match. Keys come from the stored fences, so a fence added after the cache was loaded is found.
   */
  private void cancelAllDynamicGeofencesOrder(Bundle data) {
    if (data != null) {
      String consumerOrderID = data.getString(KEY_REQ_ID);
      if (consumerOrderID != null) {
        if(preferenceUtil != null){
          ConcurrentHashMap<String, FenceModel> prefFences = preferenceUtil.getFences(this);
          if(!prefFences.isEmpty()) {
            // Indexes a snapshot loaded once above, so removing entries from preferences does not
            // shift the remaining indexes.
            for (int i = 0; i < prefFences.size(); i++) {
              // A failure on one key is logged, and the loop goes on with the rest.
              try {
                String key = prefFences.keySet().toArray()[i].toString();
                // For order id "42", keys "42" and "42-pickup" both match.
                if(key.contains(consumerOrderID)) {
                  log("Removing fence from app :" + key );
                  preferenceUtil.removeFence(this,key);
                }
              } catch (Exception e) {
                log("Error Removing fence from app :" + e.getLocalizedMessage());
              }
            }
          }
        }
        // Runs even when no key matched.
        checkAndStopServices();
      } else {
        log("Unable to cancel order. value is null");
      }
    } else {
      log("Unable to cancel order. data is null");
    }
  }
  /**
   * Exact-key version of the cancel: it removes a fence only if its key equals the id.
   */
  private void cancelOrder(Bundle data) {
    if (data != null) {
      String key = data.getString(KEY_REQ_ID);
      if (key != null) {
        boolean keyExist = preferenceUtil.isExists(this, key);
        if (keyExist) {
          log("Cancelling [" + key + "]");
          preferenceUtil.removeFence(this, key);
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
    // Stops and then starts the coarse request so it begins again now that a fence has been added;
    // its next update reloads the fences.
    stopFewerLocationUpdates();
    startFewerLocationRequest();
  }

  @Override
  public void onDestroy() {
    log("onDestroy");
    super.onDestroy();
  }

  private static int INNER_FENCE_RADIUS = 200;

  public void log(String message) {
  }

}
