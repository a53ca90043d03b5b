/*
 * Abstract TurboModule spec that fixes the JS-callable method set of the ZenvoTo module and its
 * registered name. AdobeACCModule extends it and supplies every body.
 */
package com.zenvoto;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

@SuppressWarnings("NullableProblems")
public abstract class NativeAdobeACCSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * AdobeACCModule overrides getName with its own NAME field, so both constants must stay equal.
     */
    public static final String NAME = "ZenvoTo";
    public NativeAdobeACCSpec(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public @Nonnull
    String getName() {return NAME;}

    @ReactMethod
    public abstract void registerDevice(String userKey, Promise promise);
    @ReactMethod
    public abstract void registerDevice2(ReadableMap response ,String userKey,Promise promise);
    @ReactMethod
    public abstract void trackNotificationReceive(ReadableMap map);
    @ReactMethod
    public abstract void trackNotificationClick(ReadableMap map);
    @ReactMethod
    public abstract void addListener(String eventName);
    /**
     * count is a double because JS numbers cross the bridge as doubles.
     */
    @ReactMethod
    public abstract void removeListeners(double count);

}
