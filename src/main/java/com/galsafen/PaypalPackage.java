/*
 * Registers the module with React Native. getModule creates it only for its exact name, and the
 * info provider advertises that name as a TurboModule that has constants.
 */
package com.galsafen;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class PaypalPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name yields null, leaving it for other packages; a null name throws
    // NullPointerException here.
    if (name.equals(PaypalModule.NAME)) {
      return new PaypalModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Builds a fresh single-entry map on each call of the provider.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
        PaypalModule.NAME,
        new ReactModuleInfo(
          PaypalModule.NAME,
          PaypalModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          true, // hasConstants
          false, // isCxxModule
          true // isTurboModule
      ));

      return moduleInfos;
    };
  }
}
