/*
 * Registers the native ad module with React Native. getModule returns a GoogleNativeAdModule only
 * for its NAME and null for any other name, and the provider describes that one module.
 */
package com.selnevo;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class GoogleNativeAdPackage extends TurboReactPackage {
    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
      return () -> {
        Map<String, ReactModuleInfo> moduleInfoMap = new HashMap<>();
        // The flags match those of the payment package: no override, no eager init, has constants,
        // not C++, and a TurboModule.
        moduleInfoMap.put(GoogleNativeAdModule.NAME, new ReactModuleInfo(
          GoogleNativeAdModule.NAME,
          GoogleNativeAdModule.NAME,
          false,
          false,
          true,
          false,
          true
        ));
        return moduleInfoMap;
      };
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
      // Calling equals on the constant makes a null name return null instead of throwing.
      if (GoogleNativeAdModule.NAME.equals(name)) {
        return new GoogleNativeAdModule(reactContext);
      } else {
        return null;
      }
    }
}
