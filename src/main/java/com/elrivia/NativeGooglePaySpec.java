/*
 * Abstract base that fixes the JS-facing contract for the payment module: the registered name and
 * three bridge methods, which subclasses implement.
 */
package com.elrivia;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Contract with the JS side for the ElriVia module.
 */
public abstract class NativeGooglePaySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this value, so JS finds the module under it.
   */
  public static final String NAME = "ElriVia";

  public NativeGooglePaySpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Returns nothing to JS; only the two methods below report back, through their Promise.
   */
  @ReactMethod
  public abstract void setEnvironment(boolean test);

  /**
   * The two arrays come from JS and are meant to feed the card networks and auth methods of the
   * readiness check.
   */
  @ReactMethod
  public abstract void isReadyToPay(ReadableArray allowedCardNetworks, ReadableArray allowedCardAuthMethods, Promise promise);

  @ReactMethod
  public abstract void requestPayment(ReadableMap data, Promise promise);
}
