/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: see AdLoader.
 */
package com.google.ads.mediation.admob;

/** Names the network whose extras a request carries. */
public final class AdMobAdapter {
}
