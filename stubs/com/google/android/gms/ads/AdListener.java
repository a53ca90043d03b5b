/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: see AdLoader.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
