/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: see AdLoader.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.List;

/**
 * Returns fixed values set through a public constructor, unlike the real NativeAd, which is
 * abstract and built by the SDK; Image is likewise concrete here.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final List<Image> images;

    public NativeAd(String headline, String body, String callToAction, List<Image> images) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.images = images;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;
        private final double scale;

        public Image(Drawable drawable, Uri uri, double scale) {
            this.drawable = drawable;
            this.uri = uri;
            this.scale = scale;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }

        public double getScale() {
            return scale;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
