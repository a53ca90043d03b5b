/*
 * Stand-in for play-services-ads (no usable version is served): only the members the app calls.
 * Ads are not rebuilt: see AdLoader.
 */
package com.google.android.gms.ads.nativead;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCustomFormatAd {
    private final String customFormatId;
    private final Map<String, CharSequence> texts;
    private final Map<String, NativeAd.Image> images;
    private final List<String> clickedAssets = new ArrayList<>();
    private int impressions;
    private OnCustomClickListener clickListener;

    public NativeCustomFormatAd(String customFormatId, Map<String, CharSequence> texts, Map<String, NativeAd.Image> images) {
        this.customFormatId = customFormatId;
        this.texts = texts;
        this.images = images;
    }

    public String getCustomFormatId() {
        return customFormatId;
    }

    public CharSequence getText(String assetName) {
        return texts.get(assetName);
    }

    public NativeAd.Image getImage(String assetName) {
        return images.get(assetName);
    }

    public void recordImpression() {
        impressions++;
    }

    public int getImpressionCount() {
        return impressions;
    }

    /** Stand-in only: the loader hands on the click listener it was built with. */
    public void setOnCustomClickListener(OnCustomClickListener listener) {
        clickListener = listener;
    }

    /** Records the click; with a custom click listener set, the app handles it there. */
    public void performClick(String assetName) {
        clickedAssets.add(assetName);
        if (clickListener != null) {
            clickListener.onCustomClick(this, assetName);
        }
    }

    public List<String> getClickedAssets() {
        return clickedAssets;
    }

    public interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
