/*
 * Registers a React Native package whose single native module is RNAkamaibmpModule and which adds
 * no view managers or JavaScript modules. React Native calls these factory methods while it builds
 * its module registry.
 */
package com.akamai.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNAkamaibmpPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        // If building the module throws anything, including an Error, the package registers no
        // native modules instead of failing app start-up.
        try {
            return Arrays.asList(
                    new NativeModule[]{new RNAkamaibmpModule(reactContext)});
        } catch (Throwable e) {
            return Collections.emptyList();
        }

    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {

        List<Class<? extends JavaScriptModule>> jsModules = null;
        try {
            jsModules = Collections.emptyList();
        } catch (Throwable e) {
            /* ignore */
        }
        return jsModules;

    }

    /**
     * No native UI components are exposed, so the list is empty.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        List<ViewManager> viewManagers = null;
        try {
            viewManagers = Collections.emptyList();
        } catch (Throwable e) {
            /* ignore */
        }
        return viewManagers;

    }

}
