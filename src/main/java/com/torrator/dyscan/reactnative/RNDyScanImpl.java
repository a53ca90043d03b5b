/*
 * Wraps the scanning library's DyScan class for React Native: init passes the API key from a
 * JavaScript options map to DyScan.init, and three query methods resolve a promise with the
 * library's boolean answers.
 */
package com.torrator.dyscan.reactnative;

import androidx.annotation.NonNull;

import com.torrator.android.dyscan.DyScan;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class RNDyScanImpl {
    public static final String NAME = "RNDyScan";
    private final ReactApplicationContext context;

    public RNDyScanImpl(ReactApplicationContext reactContext) {
        context = reactContext;
    }

    @NonNull
    public String getName() {
        return NAME;
    }

    /**
     * Throws when the map has no apiKey entry, so this method never calls DyScan.init without one.
     */
    public void init(ReadableMap args) {
        if (args.hasKey("apiKey")) {
            DyScan.init(context, args.getString("apiKey"));
        } else {
            throw new RuntimeException("Please set the API key");
        }
    }

    public void isEuVersion(final Promise promise) {
        promise.resolve(DyScan.isEuVersion());
    }

    public void isFraudVersion(final Promise promise) {
        promise.resolve(DyScan.isFraudVersion());
    }

    public void isDeviceSupported(final Promise promise) {
        promise.resolve(DyScan.isDeviceSupported(context));
    }
}
