/*
 * Bridges JavaScript to a native geofencing service: it stores notification texts, handles
 * fine-location permission, and turns each fence request into foreground-service intents for
 * GeofenceService. addGeofence checks permission, asking for it when needed, then builds one
 * FenceModel per radius and sends each as Gson JSON with action ACTION_ADD_ORDER. The module
 * listens for local broadcasts with action ACTION_SEND_NOTIFICATION, looks up the stored fence by
 * req_id through PreferenceUtil, and emits an "onSessionConnect" event to JavaScript.
 * updateGeofencesData rewrites stored fence data, and removeGeoFenceWithRegion sends
 * ACTION_CANCEL_ORDER.
 */
package com.velledex;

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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velledex.location.FenceModel;
import com.velledex.location.GeofenceService;
import com.velledex.location.PreferenceUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RNSimpleNativeGeofencingModule extends ReactContextBaseJavaModule {
  private final String TAG = "RNSimpleNativeGeofencingModule";
  private static final String NOTIFICATION_TAG = "GeofenceNotification";
  private static final String PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID";
  private static final int NOTIFICATION_ID_START = 1;
  private static final int NOTIFICATION_ID_STOP = 150;
  private final ReactApplicationContext reactContext;
  private final String CHANNEL_ID = "channel_01";
  private List<Geofence> mGeofenceList;
  private PendingIntent mGeofencePendingIntent;
  /**
   * Index 0 holds the channel title and index 1 its description; the constructor fills in defaults
   * until initNotification replaces them.
   */
  private String[] notifyChannelString = new String[2];
  private boolean notifyStart = false;
  private boolean notifyStop =  false;
  private boolean notifyEnter = false;
  private boolean notifyExit =  false;
  /**
   * Each of these pairs holds a title at index 0 and a description at index 1, and
   * initNotification fills a pair only when its matching notify flag is set.
   */
  private String[] notifyStartString = new String[2];
  private String[] notifyStopString = new String[2];
  private String[] notifyEnterString = new String[2];
  private String[] notifyExitString = new String[2];
  private int mDuration;
  private String geofenceData = "";
  private ArrayList<String> geofenceKeys;
  private ArrayList<String> geofenceValues;
  private ArrayList<String> geofenceValuesData;

  private ArrayList<HashMap<String, String>> mArraylistAddgeofence = null;
  private String mOrderDetails = "";
  private String mStoreDetails = "";
  private String mOrderId = "";
  private String mOrderDate = "";
  private String mOrderItemsCount = "0";
  private String mOrderHeaderKey = "";
  private String mOrderLineKeys = "";
  private String mCarSelected = "";
  private String mColorSelected = "";
  private String mNoteValue = "";
  private String mCheckGeofence = "";

  private LocalBroadcastManager mLocalBroadcastManager;
  /**
   * Key in the default shared preferences that records whether the last permission prompt was
   * denied; the next two fields are values resolved to JavaScript.
   */
  private String USER_DENIED_PERMISSION = "USER_DENIED_PERMISSION";
  private String PERMISSION_DENIED = "PERMISSION_DENIED";
  private String PERMISSION_GRANTED = "PERMISSION_GRANTED";

  private NotificationChannel channel;

  /**
   * Keeps the broadcast manager in a field so that invalidate can unregister the receiver that
   * setupGeofenceV2 registers.
   */
  public RNSimpleNativeGeofencingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.mGeofenceList = new ArrayList<Geofence>();
    mArraylistAddgeofence = new ArrayList<>();
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(reactContext);

    notifyChannelString[0] = "Title";
    notifyChannelString[1] = "Description";

    geofenceKeys = new ArrayList<String>();
    geofenceValues = new ArrayList<String>();
    geofenceValuesData = new ArrayList<String>();
  }


  /**
   * Reads the five maps channel, start, stop, enter and exit. A section with notify false leaves
   * its flag and texts as they were, so a flag, once set, stays true for the life of the module.
   */
  @ReactMethod
  public void initNotification(ReadableMap payload) {
    ReadableMap channel = payload.getMap("channel");
    notifyChannelString[0] = channel.getString("title");
    notifyChannelString[1] = channel.getString("description");

    ReadableMap start = payload.getMap("start");
    boolean notify = start.getBoolean("notify");

    if(notify){
      notifyStart = true;
      notifyStartString[0] = start.getString("title");
      notifyStartString[1] = start.getString("description");
    }

    ReadableMap stop = payload.getMap("stop");
    notify = stop.getBoolean("notify");
    if(notify){
      notifyStop = true;
      notifyStopString[0] = stop.getString("title");
      notifyStopString[1] = stop.getString("description");
    }

    ReadableMap enter = payload.getMap("enter");
    notify = enter.getBoolean("notify");
    if(notify){
      notifyEnter = true;
      notifyEnterString[0] = enter.getString("title");
      notifyEnterString[1] = enter.getString("description");
    }

    ReadableMap exit = payload.getMap("exit");
    notify = exit.getBoolean("notify");
    if(notify){
      notifyExit = true;
      notifyExitString[0] = exit.getString("title");
      notifyExitString[1] = exit.getString("description");
    }
  }
  
  /**
   * Checks only ACCESS_FINE_LOCATION, using the Firebase app's application context rather than the
   * current activity.
   */
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(ReactNativeFirebaseApp.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Prompts for fine location with request code 200, which keeps these results apart from
   * requestLocationPermission's code 201. On a grant, the captured fence and duration go straight
   * to setupGeofenceV2; on a denial the request is dropped and JavaScript is not told.
   */
  private void getPermission(ReadableMap geofenceObject,  int duration) {
    // The host activity must implement PermissionAwareActivity, or this cast fails.
    PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
    PermissionListener listener = new PermissionListener() {
      public boolean onRequestPermissionsResult(final int requestCode,
                                                @NonNull final String[] permissions,
                                                @NonNull final int[] grantResults) {
        if (requestCode == 200) {
          boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
          if(permissionGranted) {
            RNSimpleNativeGeofencingModule.this.setupGeofenceV2(geofenceObject, duration);
          }
        }
        return true;
      }
    };

    activity.requestPermissions(
      new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 200, listener);
  }

  /**
   * Always resolves the promise and never rejects it, with PERMISSION_GRANTED, PERMISSION_DENIED
   * or "PERMISSION_BLOCKED". The outcome of each prompt is saved under USER_DENIED_PERMISSION so
   * that later calls can skip the prompt.
   */
  @ReactMethod
  public void requestLocationPermission(boolean requestPermission, Promise promise) {
    SharedPreferences sharedPreferencesPermission = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());
    boolean userDeniedPermission = sharedPreferencesPermission.getBoolean(USER_DENIED_PERMISSION, false);

    PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    PermissionListener listener = (requestCode, requestedPermissions, grantResults) -> {
      if (requestCode == 201) {
        SharedPreferences.Editor editor = sharedPreferencesPermission.edit();

        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(permissionGranted) {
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

    // Example: a first prompt is denied, so the flag becomes true. A later call with
    // requestPermission false and no grant in place resolves "PERMISSION_BLOCKED" without
    // prompting, while a call with requestPermission true prompts again.
    if(userDeniedPermission && !requestPermission) {
      boolean permissionGranted = hasLocationPermission();
      if(permissionGranted) {
        promise.resolve(PERMISSION_GRANTED);
      } else {
        promise.resolve("PERMISSION_BLOCKED");
      }
    } else {
      activity.requestPermissions(permissions,201, listener);
    }
  }

  /**
   * When permission is missing, the fence is created later in getPermission's listener, and only
   * if the user grants it.
   */
  @ReactMethod
  public void addGeofence(ReadableMap geofenceObject, int duration) {
    if(hasLocationPermission()) {
      setupGeofenceV2(geofenceObject, duration);
    } else {
      getPermission(geofenceObject, duration);
    }
  }

  /**
   * Replaces the data JSON of every stored fence whose key starts with "<refId>-". Example: with
   * data {"a":1} and refId A12, a fence A12-100 holding {"geofenceIdentifier":"A12-100","b":2}
   * becomes {"a":1,"geofenceIdentifier":"A12-100"}.
   */
  @ReactMethod
  public void updateGeofencesData(ReadableMap obj, String refId) {
    ConcurrentHashMap<String, FenceModel> allFences = getAllFences();
    // Nothing is stored, so there is nothing to update.
    if (allFences.isEmpty()) {
      return;
    }

    if (obj.hasKey("data")) {
      String data = obj.getString("data");
      for (String key: allFences.keySet()) {
        FenceModel fenceModel = allFences.get(key);
        // Matching the "<refId>-" prefix reaches every radius variant of a key, such as "A12-100"
        // and "A12-500", but not "A123-100".
        if (fenceModel != null && fenceModel.getKey().startsWith(refId + "-")) {
          try {
            JSONObject currentDataObj = new JSONObject(fenceModel.getData());
            // Stored data without geofenceIdentifier is left untouched, so fences created by
            // setupGeofenceV2, which always writes that field, are the ones updated.
            if (currentDataObj.has("geofenceIdentifier")) {
              String geofenceIdentifier = currentDataObj.getString("geofenceIdentifier");
              JSONObject geofenceNewData = new JSONObject(data);
              geofenceNewData.put("geofenceIdentifier", geofenceIdentifier);
              fenceModel.setData(geofenceNewData.toString());
              PreferenceUtil prefsUtil = new PreferenceUtil();
              // Writes the whole fence map back once for each matching fence, so the latest change
              // is always persisted.
              prefsUtil.updateFences(getCurrentActivity(), allFences);
            }
          } catch (JSONException e) {
            // Invalid JSON in either the stored or the new data skips that fence only; the loop
            // goes on.
            e.printStackTrace();
          }
        }
      }
    }
  }

  private ConcurrentHashMap<String, FenceModel> getAllFences() {
    PreferenceUtil prefsUtil = new PreferenceUtil();
    return prefsUtil.getFences(getCurrentActivity());
  }

  /**
   * Does nothing unless all six keys are present: key, latitude, longitude, data, value and
   * radius. Example: key "A12" with radius [100, 500] sends two ACTION_ADD_ORDER intents, for
   * fences "A12-100" and "A12-500", which share coordinates, value and duration.
   */
  private void setupGeofenceV2(ReadableMap geofencedObject, int duration) {
    if (geofencedObject != null) {
      if (geofencedObject.hasKey("key") && geofencedObject.hasKey("latitude") && geofencedObject.hasKey("longitude")
        && geofencedObject.hasKey("data") && geofencedObject.hasKey("value") && geofencedObject.hasKey("radius")) {
        String refId = geofencedObject.getString("key");
        double lat = geofencedObject.getDouble("latitude");
        double lng = geofencedObject.getDouble("longitude");
        String data = geofencedObject.getString("data");
        String value = geofencedObject.getString("value");
        ReadableArray radii = geofencedObject.getArray("radius");
        try {
          // The caller's data must be a JSON object string; if it is not, no fence is sent.
          JSONObject jsonData = new JSONObject(data);
          // One fence per radius, each keyed "<key>-<radius>"
          for (int i = 0; i < radii.size(); i++) {
            FenceModel fenceModel = new FenceModel();
            fenceModel.setKey(refId + "-" + radii.getInt(i));
            fenceModel.setLat(lat);
            fenceModel.setLng(lng);
            // jsonData is reused across the loop, so geofenceIdentifier is overwritten before each
            // serialization, and each fence's data therefore carries its own key.
            jsonData.put("geofenceIdentifier", refId + "-" + radii.getInt(i));
            fenceModel.setData(jsonData.toString());
            fenceModel.setValue(value);
            fenceModel.setRadius(radii.getInt(i));
            fenceModel.setDuration(duration);

            Gson gson = new Gson();
            String fenceModelStr = gson.toJson(fenceModel);

            Intent startServiceIntent = new Intent(reactContext, GeofenceService.class);
            startServiceIntent.setAction("ACTION_ADD_ORDER");
            startServiceIntent.putExtra("req_payload", fenceModelStr);
            // Uses startForegroundService, which GeofenceService needs on newer Android versions,
            // once for each radius.
            ContextCompat.startForegroundService(reactContext, startServiceIntent);

            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
            // Unregistering before registering keeps a single registration of the shared receiver,
            // however many fences or calls there are.
            mLocalBroadcastManager.unregisterReceiver(notificationReceiver);
            mLocalBroadcastManager.registerReceiver(notificationReceiver, notificationIntentFilter);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Builds the cancel id as "<orderId>-<STORENUM>" from the given JSON and sends it as req_id. If
   * either key is missing or the JSON is invalid, the error is logged and no intent is sent.
   */
  @ReactMethod
  public void removeGeoFenceWithRegion(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      String id = jsonObject.getString("orderId") + "-" + jsonObject.getString("STORENUM");

      Intent startServiceIntent = new Intent(reactContext, GeofenceService.class);
      startServiceIntent.putExtra("req_id", id);
      startServiceIntent.setAction("ACTION_CANCEL_ORDER");

      ContextCompat.startForegroundService(reactContext, startServiceIntent);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Emits a fixed event through postNotification, so the JavaScript listener can be checked
   * without a fence or a broadcast.
   */
  @ReactMethod
  public void testNotify() {
      this.postNotification("TestNotify", "Callback worked", false, "", "", "");
  }

  /**
   * Matched against the action of local broadcasts once setupGeofenceV2 registers
   * notificationReceiver with this filter.
   */
  private IntentFilter notificationIntentFilter = new IntentFilter("ACTION_SEND_NOTIFICATION");
  /**
   * Sends no system notification itself; it emits the "onSessionConnect" device event, whose map
   * holds five strings: title, content, mdata (the fence's stored data JSON), userLat and
   * userLong.
   */
  public void postNotification(String title, String content, boolean isZoneEntered, String mdata, String userlat, String userlong) {
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(reactContext);
      WritableMap params = Arguments.createMap();
      params.putString("title", title);
      params.putString("content", content);
      params.putString("mdata", mdata);
      params.putString("userLat", userlat);
      params.putString("userLong", userlong);
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onSessionConnect", params);
  }

  private PreferenceUtil preferenceUtil = new PreferenceUtil();
  /**
   * A single receiver instance, so the unregister calls in setupGeofenceV2 and invalidate act on
   * the same object that was registered.
   */
  private InnerFenceEventReceiver notificationReceiver = new InnerFenceEventReceiver();
  /**
   * Turns a fence broadcast into a JavaScript event. The extras give req_id and the user's
   * coordinates, and the fence stored under req_id supplies the state, the value and the data.
   */
  public class InnerFenceEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extra = intent.getExtras();
      if (extra == null) {
        return;
      }
      String reqId = extra.getString("req_id");
      String userlat = extra.getString("userlat");
      String userlong = extra.getString("userlong");

      // A broadcast without req_id, or with an id that has no stored fence, is ignored.
      if (reqId == null) { return; }
      FenceModel fence = preferenceUtil.getFence(context, reqId);

      if (fence == null) { return; }
      // Any state other than STATE_IN counts as leaving. Example: with value "Store 5", STATE_IN
      // gives "Attention" and "You are at Store 5"; any other state gives "Left zone" and "You
      // left a Store 5 Zone".
      boolean isZoneEntered = FenceModel.STATE_IN.equals(fence.getState());
      String title = isZoneEntered ? "Attention" : "Left zone";
      String content = isZoneEntered ? String.format("You are at %s", fence.getValue()) : String.format("You left a %s Zone", fence.getValue());
      postNotification(title, content, isZoneEntered, fence.getData(), userlat, userlong);
    }
  }

  @Override
  public void invalidate() {
    // A reload creates a new module; the old receiver must not stay registered app-wide.
    mLocalBroadcastManager.unregisterReceiver(notificationReceiver);
    super.invalidate();
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript finds this module in NativeModules under this name, so changing it breaks
    // callers.
    return "RNSimpleNativeGeofencingModule";
  }
}
