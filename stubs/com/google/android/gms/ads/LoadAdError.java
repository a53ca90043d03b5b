/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: see AdLoader.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(int code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
