/*
 * Registers one native module with React Native. getModule builds a GooglePayModule only when the
 * requested name equals GooglePayModule.NAME and returns null for any other name. The info
 * provider describes that same module under the same name.
 */
package com.elrivia;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class GooglePayPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Calling equals on name means name must not be null here.
    if (name.equals(GooglePayModule.NAME)) {
      return new GooglePayModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> moduleInfoMap = new HashMap<>();
      // In order, the flags say the module cannot override an existing one, needs no eager init,
      // has constants, is not a C++ module, and is a TurboModule.
      moduleInfoMap.put(GooglePayModule.NAME, new ReactModuleInfo(
        GooglePayModule.NAME,
        GooglePayModule.NAME,
        false,
        false,
        true,
        false,
        true
      ));
      return moduleInfoMap;
    };
  }
}
