/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: a load answers "no fill" unless a test's own call to serveNextLoad hands it
 * an ad to deliver.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

/**
 * Hands each load the ad queued by serveNextLoad and calls its listener at once on the calling
 * thread, unlike the real AdLoader, which fetches the ad and calls back later.
 */
public class AdLoader {
    public static final int ERROR_CODE_NO_FILL = 3;
    private static Object nextAd;
    private static AdManagerAdRequest lastRequest;
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /** For tests only: the next load delivers this NativeAd or NativeCustomFormatAd. */
    public static void serveNextLoad(Object ad) {
        nextAd = ad;
    }

    /** The request of the last load. */
    public static AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }

    public void loadAd(AdManagerAdRequest request) {
        lastRequest = request;
        Object ad = nextAd;
        nextAd = null;
        if (ad instanceof NativeCustomFormatAd && builder.customFormatListener != null) {
            ((NativeCustomFormatAd) ad).setOnCustomClickListener(builder.customClickListener);
            builder.customFormatListener.onCustomFormatAdLoaded((NativeCustomFormatAd) ad);
        } else if (ad instanceof NativeAd && builder.nativeAdListener != null) {
            builder.nativeAdListener.onNativeAdLoaded((NativeAd) ad);
        } else if (builder.adListener != null) {
            builder.adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
        }
    }

    public static class Builder {
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
        private NativeCustomFormatAd.OnCustomClickListener customClickListener;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * The format id is ignored here, so any NativeCustomFormatAd reaches this listener; the
         * real loader delivers only the format it was registered for.
         */
        public Builder forCustomFormatAd(String customFormatId,
                                         NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormatListener = loadedListener;
            customClickListener = clickListener;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
