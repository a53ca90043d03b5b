/*
 * Lets React Native find the ZenvoTo TurboModule. getModule builds an AdobeACCModule when asked
 * for that name, and the info provider declares the module as lazily initialised, exposing
 * constants, and not overriding another module. Both parts key on AdobeACCModule.NAME, so they
 * stay consistent.
 */
package com.zenvoto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class AdobeACCPackage extends TurboReactPackage {

  @Nullable
  @Override
  public NativeModule getModule(@NonNull String name, @NonNull ReactApplicationContext reactContext) {
    // Only the module name ZenvoTo creates a module. Any other name returns null.
    if (name.equals(AdobeACCModule.NAME)) {
        // Each matching call constructs a new instance; nothing is cached here.
        return new AdobeACCModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The returned map has exactly one entry, keyed by the same name that getModule accepts.
    return () -> {
      Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
              AdobeACCModule.NAME,
              new ReactModuleInfo(
                      AdobeACCModule.NAME,
                      AdobeACCModule.NAME,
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
