/*
 * Exposes one promise-based query to React Native JavaScript that reports whether ARCore is
 * supported on this device, using the context saved by the constructor.
 */
package com.velledex.ARTools;

import com.facebook.react.bridge.Promise;
import com.google.ar.core.ArCoreApk;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ARToolsBridge extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    public ARToolsBridge(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void getARCoreAvailability(Promise promise) {
        // Resolves with the boolean from isSupported() on ARCore's availability result rather than
        // with the detailed availability state.
        promise.resolve(ArCoreApk.getInstance().checkAvailability(reactContext).isSupported());
    }
    @Override
    public String getName() {
        return "ARToolsBridge";
    }
}
