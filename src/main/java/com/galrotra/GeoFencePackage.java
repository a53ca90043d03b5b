/*
 * Exposes GeoFenceModule to React Native's TurboModule system. getModule builds the module on
 * demand, and the info provider reports a single entry under the same name.
 */
package com.galrotra;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates GeoFenceModule only for the name "GalroTra" and returns null for any other name.
 */
public class GeoFencePackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(GeoFenceModule.NAME)) {
      return new GeoFenceModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The map key and both name arguments use GeoFenceModule.NAME, so a lookup by that name
      // reaches getModule above. With needsEagerInit false, the module is built only when first
      // requested.
      moduleInfos.put(
          GeoFenceModule.NAME,
          new ReactModuleInfo(
              GeoFenceModule.NAME,
              GeoFenceModule.NAME,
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
