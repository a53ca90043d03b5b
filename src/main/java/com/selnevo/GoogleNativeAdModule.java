/*
 * Loads one Google ad for JS and reports its fields through a Promise. getAdUrls needs a current
 * Activity. It starts SDK initialization, then builds and runs an AdLoader on a new thread that
 * accepts either a custom-format ad or a regular native ad. Results are resolved on the main
 * thread, and load failures reject. A loaded custom-format ad is kept in a field so that a later
 * onAdCustomClick can perform a click on its "AppUrl" asset. That field is the only state shared
 * between calls.
 */
package com.selnevo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class GoogleNativeAdModule extends NativeAdManagerSpec {

  /**
   * Not final, and it hides the spec's constant of the same value; getName and the package both
   * use this one.
   */
  public static String NAME = "SelneVo";

  /**
   * Null until a custom-format ad loads; each new load replaces it.
   */
  private NativeCustomFormatAd nativeCustomAd;

  public GoogleNativeAdModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @ReactMethod
  public void getAdUrls(String adUnitId, String templateId, boolean isNonPersonalized, Promise promise) {
    Activity activity = getCurrentActivity();
    // AdLoader.Builder needs the Activity, so without one the promise is rejected at once.
    if (activity == null) {
      promise.reject("ACTIVITY_ERROR", "No activity found.");
      return;
    }

    // The completion callback does nothing, so loading below does not wait for initialization to
    // finish.
    MobileAds.initialize(getReactApplicationContext(), initializationStatus -> {
      // AdMob SDK başlatıldı
    });

    // The loader is built and started on a new thread; the promise is settled later by whichever
    // callback fires.
    new Thread(() -> {
      AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);

      // Custom format reklamı yükle
      builder.forCustomFormatAd(templateId,
              new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                @Override
                public void onCustomFormatAdLoaded(NativeCustomFormatAd customFormatAd) {
                  // The impression is recorded as soon as the ad arrives, before any asset is
                  // read.
                  customFormatAd.recordImpression();

                  WritableMap result = Arguments.createMap();
                  // The ad is stored before its assets are read, so a click works even if reading
                  // them fails.
                  nativeCustomAd = customFormatAd;

                  try {
                    NativeAd.Image image = customFormatAd.getImage("Image_Mobile");
                    CharSequence appUrl = customFormatAd.getText("AppUrl");
                    CharSequence type = customFormatAd.getText("type");
                    String templateID = customFormatAd.getCustomFormatId();

                    // Handle image
                    if (image != null) {
                      WritableMap imageResult = Arguments.createMap();
                      // Android returns -1 for a drawable with no intrinsic size, and that value
                      // is passed on as is.
                      int width = image.getDrawable().getIntrinsicWidth();
                      int height = image.getDrawable().getIntrinsicHeight();
                      imageResult.putInt("width", width);
                      imageResult.putInt("height", height);
                      imageResult.putString("uri", image.getUri().toString());
                      imageResult.putDouble("scale", image.getScale());
                      result.putMap("Image_Mobile", imageResult);
                    } else {
                      result.putString("imageUrl", "");
                    }

                    if (appUrl != null) {
                      result.putString("AppUrl", String.valueOf(appUrl));
                    } else {
                      result.putString("AppUrl", "");
                    }

                    if (type != null) {
                      result.putString("type", String.valueOf(type));
                    } else {
                      // A missing "type" text defaults to "template"; the other missing texts
                      // become empty strings.
                      result.putString("type", "template");
                    }

                    if (templateID != null) {
                      result.putString("templateID", templateID);
                    } else {
                      result.putString("templateID", "");
                    }
                  } catch (Exception e) {
                    // The error is only printed, so the promise below still resolves with whatever
                    // keys were set before the failure.
                    e.printStackTrace();
                  }
                  // Resolution is posted to the main looper.
                  new Handler(Looper.getMainLooper()).post(() -> promise.resolve(result));
                }
              }, new NativeCustomFormatAd.OnCustomClickListener() {
                @Override
                public void onCustomClick(NativeCustomFormatAd nativeCustomFormatAd, String assetName) {
                  // The SDK calls this from performClick with the click already recorded; calling
                  // performClick here again would call this listener without end.
                }
              })
              .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                  WritableMap result = Arguments.createMap();
                  try {
                    result.putString("headline", nativeAd.getHeadline());
                    result.putString("body", nativeAd.getBody());
                    result.putString("callToAction", nativeAd.getCallToAction());

                    // Only the first image's URI is sent, or "" when the ad has no images.
                    String imageUrl = nativeAd.getImages().isEmpty() ? "" : nativeAd.getImages().get(0).getUri().toString();
                    result.putString("imageUrl", imageUrl);

                    new Handler(Looper.getMainLooper()).post(() -> promise.resolve(result));
                  } catch (Exception e) {
                    // Unlike the other paths, this rejection is called directly instead of being
                    // posted to the main looper.
                    promise.reject("AD_DATA_ERROR", "Failed to extract ad data.", e);
                  }
                }
              });

      // A single listener serves both ad kinds; any load failure rejects with AD_LOAD_ERROR and
      // the SDK's message.
      AdLoader adLoader = builder.withAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          super.onAdFailedToLoad(loadAdError);
          new Handler(Looper.getMainLooper()).post(() -> promise.reject("AD_LOAD_ERROR", loadAdError.getMessage()));
        }
      }).build();

      Bundle extras = new Bundle();
      // The "rdp" extra is 1 when isNonPersonalized is true and 0 otherwise.
      extras.putInt("rdp", isNonPersonalized ? 1 : 0);

      AdManagerAdRequest request = new AdManagerAdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class, extras)
              .build();

      adLoader.loadAd(request);
    }).start();
  }

  @Override
  public void onAdCustomClick() {
    // Does nothing when no custom-format ad has loaded, including when the last load gave a
    // regular native ad.
    if (nativeCustomAd == null) {
      return;
    }
    // This click on the "AppUrl" asset reaches the empty onCustomClick listener set in getAdUrls.
    nativeCustomAd.performClick("AppUrl");
  }

  @Override
  public String getName() {
    return NAME;
  }

}
