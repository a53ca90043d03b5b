/*
 * Abstract base that declares the JS-facing ad methods and the module name.
 */
package com.selnevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAdManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The subclass declares its own NAME and overrides getName.
   */
  public static final String NAME = "SelneVo";

  public NativeAdManagerSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getAdUrls(String adUnitId, String templateId, boolean isNonPersonalized, Promise promise);

  /**
   * Takes no arguments and returns nothing to JS.
   */
  @ReactMethod
  public abstract void onAdCustomClick();
}
