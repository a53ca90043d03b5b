/*
 * Supplies React Native with this app's own native modules, one instance of each per React
 * context, and adds no view managers.
 */
package com.velledex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.velledex.ARTools.ARToolsBridge;
import com.velledex.AppConfiguration.AppConfigurationBridge;
import com.velledex.GigyaModules.GigyaBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules in com.velledex.
 */
public class VelleDexPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module receives the same context; the returned list cannot be resized.
        return Arrays.asList(
                new DataToJSModule(reactContext),
                new PaypalBridge(reactContext),
                new GigyaBridge(reactContext),
                new ARToolsBridge(reactContext),
                new AppConfigurationBridge(reactContext),
                new RNSimpleNativeGeofencingModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components are registered by this package.
        return Collections.emptyList();
    }
}
