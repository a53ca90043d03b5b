/*
 * Declares the methods JavaScript can call on the "GalroTra" module and fixes its name, leaving
 * every method abstract. GeoFenceModule extends this class and supplies the bodies, some of them
 * empty.
 */
package com.galrotra;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeGeoFenceSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * GeoFenceModule declares its own static NAME and overrides getName; both hold "GalroTra", and
   * the values must match for the package lookup to work.
   */
  public static final String NAME = "GalroTra";

  public NativeGeoFenceSpec(ReactApplicationContext reactContext) {
      super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod public abstract void addGeofence(ReadableMap geofenceData, double duration);

  @ReactMethod
  public abstract void removeGeoFenceWithRegion(String regionId);

  @ReactMethod
  public abstract void updateGeofencesData(ReadableMap geofenceData, String regionID);

  /**
   * React Native's event emitter on the JavaScript side calls these two methods when listeners are
   * added or removed.
   */
  @ReactMethod public abstract void addListener(String eventName);
  @ReactMethod public abstract void removeListeners(double count);

  @ReactMethod()
  public abstract void setGeoFenceWithLatitude(double latitude, double longitude, ReadableArray geofenceData, String str);

  @ReactMethod
  public abstract void updateGeoFenceWith(String regionId);

  @ReactMethod
  public abstract void initNotification(ReadableMap param);

  /**
   * The subclass names this flag request. When it is false after a stored denial, the permission
   * dialog is skipped.
   */
  @ReactMethod
  public abstract void requestLocationPermission(boolean forceRequest, Promise promise);
}
