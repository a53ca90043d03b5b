/*
 * Declares the contract a React Native module must fulfil: a fixed module name plus three
 * JavaScript-callable methods that subclasses implement.
 */
package com.galsafen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Base for the GalsaFen module; the JavaScript side finds the module by the NAME string.
 */
public abstract class NativePaypalSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "GalsaFen";

  public NativePaypalSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * Subclasses receive these five values from JavaScript and decide how to use them.
   */
  @ReactMethod
  public abstract void paypalInit(String token, String amount, boolean value, boolean bnplEnabled, boolean isBnplEnabled);
}
