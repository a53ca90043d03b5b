/*
 * A React Native bridge module that turns fence requests from JavaScript into one stored fence
 * record per radius and hands each record to GeofenceService by starting it as a foreground
 * service. It relays the service's local "ACTION_SEND_NOTIFICATION" broadcasts back to JavaScript
 * as "onSessionConnect" events. addGeofence adds a fence directly when fine location is already
 * granted; otherwise it asks for the permission and adds the fence only after it is granted.
 * Stored fences are read and rewritten through PreferenceUtil under keys of the form
 * "<key>-<radius>". The one shared receiver is registered during fence setup and unregistered in
 * invalidate.
 */
package com.galrotra;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.velledex.location.FenceModel;
import com.galrotra.location.GeofenceService;
import com.galrotra.location.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceModule extends NativeGeoFenceSpec {
  /**
   * GeoFencePackage compares the requested module name against this field, and getName returns it,
   * so it must stay equal to NativeGeoFenceSpec.NAME.
   */
  public static String NAME = "GalroTra";
  private static final String NOTIFICATION_TAG = "GeofenceNotification";
  private static final int NOTIFICATION_ID_START = 1;
  private static final int NOTIFICATION_ID_STOP = 150;
  private static final String PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID";
  private int mDuration;

  private NotificationChannel channel;

  private boolean notifyStart, notifyStop, notifyEnter, notifyExit;
  private final String CHANNEL_ID = "channel_01";

  /**
   * Each of these arrays holds a title at index 0 and a description at index 1, filled by
   * initNotification.
   */
  private String[] notifyChannelString = new String[2];
  private String[] notifyStartString = new String[2];
  private String[] notifyStopString = new String[2];
  private String[] notifyEnterString = new String[2];
  private String[] notifyExitString = new String[2];

  private ArrayList<HashMap<String, String>> mArraylistAddgeofence = null;
  private List<Geofence> mGeofenceList;


  private String mOrderDetails = "", mStoreDetails = "", mOrderId = "", mOrderDate = "",
      mOrderItemsCount = "0", mOrderHeaderKey = "", mOrderLineKeys = "",
      mCarSelected = "", mColorSelected = "", mNoteValue = "", mCheckGeofence = "";

  private ReactApplicationContext reactContext = null;
  private LocalBroadcastManager mLocalBroadcastManager;
  private PendingIntent mGeofencePendingIntent;
  private String USER_DENIED_PERMISSION = "USER_DENIED_PERMISSION";
  private String PERMISSION_DENIED = "PERMISSION_DENIED";
  private String PERMISSION_GRANTED = "PERMISSION_GRANTED";
  /**
   * The receiver gets only local broadcasts with this action, sent through LocalBroadcastManager
   * and not through system-wide broadcasts.
   */
  private IntentFilter notificationIntentFilter = new IntentFilter("ACTION_SEND_NOTIFICATION");
  /**
   * A single instance is kept so that setupGeofenceV2 re-registers, and invalidate unregisters,
   * the same object.
   */
  private InnerFenceEventReceiver notificationReceiver = new InnerFenceEventReceiver();
  private PreferenceUtil preferenceUtil = new PreferenceUtil();
  private String geofenceData = "";
  private ArrayList<String> geofenceKeys;
  private ArrayList<String> geofenceValues;
  private ArrayList<String> geofenceValuesData;

  GeoFenceModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    mGeofenceList = new ArrayList<>();
    mArraylistAddgeofence = new ArrayList<>();
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    notifyChannelString[0] = "Title";
    notifyChannelString[1] = "Description";
    geofenceKeys = new ArrayList<>();
    geofenceValues = new ArrayList<>();
    geofenceValuesData = new ArrayList<>();
  }




  /**
   * Emits a map with the single key "errorMessage" under whatever event name the caller passes.
   */
  private static void sendErrorEvent(ReactContext reactContext, String eventName, String message) {
    WritableMap params = Arguments.createMap();
    params.putString("errorMessage", message);
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void invalidate() {
    // A reload creates a new module; the old receiver must not stay registered app-wide.
    mLocalBroadcastManager.unregisterReceiver(notificationReceiver);
    super.invalidate();
  }



  @Override
  @ReactMethod
  public void initNotification(ReadableMap options) {
    ReadableMap channel = options.getMap("channel");
    notifyChannelString[0] = channel.getString("title");
    notifyChannelString[1] = channel.getString("description");
    ReadableMap start = options.getMap("start");
    if (start.getBoolean("notify")) {
      notifyStart = true;
      notifyStartString[0] = start.getString("title");
      notifyStartString[1] = start.getString("description");
    }
    ReadableMap stop = options.getMap("stop");
    if (stop.getBoolean("notify")) {
      notifyStop = true;
      notifyStopString[0] = stop.getString("title");
      notifyStopString[1] = stop.getString("description");
    }
    ReadableMap enter = options.getMap("enter");
    if (enter.getBoolean("notify")) {
      notifyEnter = true;
      notifyEnterString[0] = enter.getString("title");
      notifyEnterString[1] = enter.getString("description");
    }
    ReadableMap exit = options.getMap("exit");
    if (exit.getBoolean("notify")) {
      notifyExit = true;
      notifyExitString[0] = exit.getString("title");
      notifyExitString[1] = exit.getString("description");
    }

  }

  /**
   * Only fine location is checked; no background-location permission is consulted.
   */
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Uses request code 200, which keeps its result apart from requestLocationPermission's 201. On
   * denial the pending fence is dropped with no event. Returning true tells React Native the
   * listener can be removed.
   */
  private void getPermission(ReadableMap geofenceObject, int duration) {
    PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
    PermissionListener listener = new PermissionListener() {
      @Override
      public boolean onRequestPermissionsResult(final int requestCode,
                                                final String[] permissions,
                                                final int[] grantResults) {
        switch (requestCode) {
          case 200: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setupGeofenceV2(geofenceObject, duration);
            }
            break;
          }
        }
        return true;
      }
    };
    String[] permissionArgs = new String[1];
    permissionArgs[0] = Manifest.permission.ACCESS_FINE_LOCATION;
    activity.requestPermissions(permissionArgs, 200, listener);

  }


  @Override
  @ReactMethod
  public void requestLocationPermission(boolean request, Promise promise) {
    System.out.println("requestLocationPermission");
    Log.d("requestlocation", "requestLocationPermission");
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());
    boolean deniedPermission = pref.getBoolean(USER_DENIED_PERMISSION, false);
    final PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
    String[] permissionArgs = new String[1];
    permissionArgs[0] = Manifest.permission.ACCESS_FINE_LOCATION;
    final int reqCode = 201;

    final PermissionListener listener = (requestCode, permissions, grantResults) -> {
      if (requestCode == reqCode) {
        SharedPreferences.Editor editor = pref.edit();

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          editor.putBoolean(USER_DENIED_PERMISSION, false);
          editor.apply();
          promise.resolve(PERMISSION_GRANTED);

        } else {

          editor.putBoolean(USER_DENIED_PERMISSION, true);
          editor.apply();
          promise.resolve(PERMISSION_DENIED);
        }
      }
      return true;
    };

    if (deniedPermission && !request) {
      // user denied the permission before
      if (hasLocationPermission()) {
        promise.resolve(PERMISSION_GRANTED);
      } else {
        String PERMISSION_BLOCKED = "PERMISSION_BLOCKED";
        promise.resolve(PERMISSION_BLOCKED);
      }
    } else {
      activity.requestPermissions(permissionArgs, reqCode, listener);
    }
  }

  @Override
  @ReactMethod
  public void addGeofence(ReadableMap geofenceData, double duration) {
    if (hasLocationPermission()) {
      setupGeofenceV2(geofenceData, (int) duration);
    } else {
      getPermission(geofenceData, (int) duration);
    }
  }

  @ReactMethod
  @Override
  public void updateGeofencesData(ReadableMap geofenceData, String region) {
    // Replaces the data of every stored fence whose key starts with "<region>-". Each fence keeps
    // its own geofenceIdentifier, so per-radius ids survive. Region "12" matches "12-500" but not
    // "112-500".
    ConcurrentHashMap<String, FenceModel> fences = getAllFences();

    if (fences.isEmpty()) {
      return;
    }
    // Without a "data" key, no stored fence is changed.
    if (geofenceData.hasKey("data")) {
      String data = geofenceData.getString("data");
      for (String key : fences.keySet()) {
        FenceModel fence = fences.get(key);
        // The prefix includes the dash, so each radius variant of the region, for example "12-100"
        // and "12-500", is updated.
        if (fence != null && fence.getKey().startsWith(region + "-")) {

          try {
            JSONObject customJSON = new JSONObject(fence.getData());
            // Fences whose stored data has no geofenceIdentifier are left untouched.
            if (customJSON.has("geofenceIdentifier")) {
              String identifier = customJSON.getString("geofenceIdentifier");

              // The incoming data is parsed again for each fence, so one fence's identifier never
              // carries into another. For example, data {"a":1} on fence "12-500" becomes
              // {"a":1,"geofenceIdentifier":"12-500"}.
              JSONObject jsonObject = new JSONObject(data);
              jsonObject.put("geofenceIdentifier", identifier);
              fence.setData(jsonObject.toString());
              //save fences
              PreferenceUtil preferenceUtil = new PreferenceUtil();
              // Writes the whole map back, including fences that were not matched.
              preferenceUtil.updateFences(getCurrentActivity(), fences);
            }
          } catch (JSONException e) {
            Log.e("updateGeofencesData", "GeoFenceModule :exception while updating geofencing");
          }

        }
      }
    }
  }

  /**
   * Uses the current activity as the context for reading preferences.
   */
  private ConcurrentHashMap<String, FenceModel> getAllFences() {
    PreferenceUtil preferenceUtil = new PreferenceUtil();
    return preferenceUtil.getFences(getCurrentActivity());
  }

  /**
   * All six keys must be present; otherwise the call returns without doing anything. Key "12" with
   * radius [100, 500] produces fences "12-100" and "12-500". Both share the latitude, longitude,
   * value and duration, and each gets its own identifier inside its data.
   */
  private void setupGeofenceV2(ReadableMap options, int duration) {
    if (null == options) {
      return;
    }
    if (options.hasKey("key") && options.hasKey("latitude") && options.hasKey("longitude") && options.hasKey("data") && options.hasKey("value") && options.hasKey("radius")) {
      String key = options.getString("key");
      double latitude = options.getDouble("latitude");
      double longitude = options.getDouble("longitude");

      String data = options.getString("data");
      String value = options.getString("value");
      ReadableArray radius = options.getArray("radius");
      try {
        // If data is not valid JSON, the exception is logged and no fence is sent.
        JSONObject jsonObject = new JSONObject(data);

        for (int i = 0; i < radius.size(); i++) {
          FenceModel fenceModel = new FenceModel();
          fenceModel.setKey(key + "-" + radius.getInt(i));
          fenceModel.setLat(latitude);
          fenceModel.setLng(longitude);
          // The same JSONObject is reused for each radius. The put overwrites the previous
          // identifier, and toString on the next line takes a snapshot for this fence.
          jsonObject.put("geofenceIdentifier", key + "-" + radius.getInt(i));
          fenceModel.setData(jsonObject.toString());
          fenceModel.setValue(value);
          fenceModel.setRadius(radius.getInt(i));
          fenceModel.setDuration(duration);
          //send request to add geofence to foreground service
          //create payload
          Gson gson = new Gson();
          // The service receives the Gson-serialized fence in the "req_payload" extra, together
          // with the "ACTION_ADD_ORDER" action.
          String requestPayload = gson.toJson(fenceModel);
          Intent orderIntent = new Intent(reactContext, GeofenceService.class);
          orderIntent.setAction("ACTION_ADD_ORDER");
          orderIntent.putExtra("req_payload", requestPayload);
          ContextCompat.startForegroundService(reactContext, orderIntent);
          //register receiver
          LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(reactContext);
          // Unregistering an unregistered receiver does nothing in LocalBroadcastManager. Doing it
          // first means repeated radii or calls leave exactly one registration, so each broadcast
          // is delivered once.
          mLocalBroadcastManager.unregisterReceiver(notificationReceiver);
          mLocalBroadcastManager.registerReceiver(notificationReceiver, notificationIntentFilter);
        }

      } catch (JSONException e) {
        Log.e("setupGeofenceV2", "GeoFenceModule :exception while setting up geofencing");
      }
    }
  }




  @Override
  @ReactMethod
  public void removeGeoFenceWithRegion(String data) {
    try {
      JSONObject orderObject = new JSONObject(data);
      String uniqueID = orderObject.getString("orderId") + "-" + orderObject.getString("STORENUM");
      Intent intent = new Intent(reactContext, GeofenceService.class);
      intent.putExtra("req_id", uniqueID);
      intent.setAction("ACTION_CANCEL_ORDER");
      ContextCompat.startForegroundService(reactContext, intent);
    } catch (JSONException e) {
      Log.e("removeGeoFenceWithRegion", "GeoFenceModule :exception while cancelling order");
    }
  }

  @ReactMethod
  public void testNotify() {
    // Sends a fixed event down the same JavaScript path that fence events use.
    postNotification("TestNotify", "Callback worked", false, "","","");
  }

  //in-app notification
  public void postNotification(String title, String content, boolean state, String infoData, String latitude, String longitude) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(reactContext);
    WritableMap params = Arguments.createMap();
    params.putString("title", title);
    params.putString("content", content);
    params.putString("mdata", infoData);
    params.putString("userLat", latitude);
    params.putString("userLong", longitude);
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("onSessionConnect", params);
  }

  /**
   * Neither listener method keeps any bookkeeping; events are emitted whether or not JavaScript
   * has subscribed.
   */
  @Override
  public void addListener(String eventName) {}

  @Override
  public void removeListeners(double count) {}

  @Override
  public void setGeoFenceWithLatitude(double latitude, double longitude, ReadableArray geofenceData, String str) {}

  @Override
  public void updateGeoFenceWith(String regionId) {}


  /**
   * Turns a service broadcast into a JavaScript event. It reads "req_id", "userlat" and
   * "userlong", then looks up the stored fence by that id.
   */
  public class InnerFenceEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle == null) return;
      String id = bundle.getString("req_id");
      String userLat = bundle.getString("userlat");
      String userLong = bundle.getString("userlong");
      // A missing bundle, a missing id or an unknown fence ends handling without an event.
      if (id == null) return;

      FenceModel fence = preferenceUtil.getFence(context, id);
      if (fence == null) return;
      String title = "";
      String message = "";
      boolean state = true;
      // Only FenceModel.STATE_IN counts as inside; any other state, including null, produces the
      // "Left zone" message.
      if (FenceModel.STATE_IN.equals(fence.getState())) {
        state = true;
        title = "Attention";
        message = "You are at %s";
      } else {
        state = false;
        title = "Left zone";
        message = "You left a %s Zone";
      }
      // The fence value replaces %s, so the value "Store 12" while inside gives "You are at Store
      // 12".
      String messageAfter = String.format(message, fence.getValue());
      postNotification(title, messageAfter, state, fence.getData(), userLat, userLong);
    }
  }

}
