/*
 * Declares the React Native bridge module contract registered under NAME; subclasses implement
 * dispose, init and signIn, each reporting its result through the Promise passed last.
 */
package com.klarna.mobile.sdk.reactnative;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeKlarnaSignInSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNKlarnaSignIn";

  public NativeKlarnaSignInSpec(final ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public abstract void dispose(String publicToken, Promise promise);

  @ReactMethod
  public abstract void init(
      String merchantId,
      String environment,
      String region,
      String theme,
      Promise promise
  );

  /**
   * Only cachedPublicToken is marked as allowed to be null.
   */
  @ReactMethod
  public abstract void signIn(String publicToken,
    String email,
    String phone,
    String userRegion,
    String userRegionRestrictions,
    @Nullable String cachedPublicToken,
    Promise promise);

  /**
   * The module is registered under the NAME constant, so renaming it changes the name the
   * JavaScript side must use.
   */
  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }
}
