/*
 * Launches the card scanning activity from React Native and returns its result through a promise.
 * The constructor registers the object as an activity event listener, so it receives
 * onActivityResult callbacks. scanCard stores the caller's promise in a field, turns each option
 * present in the JavaScript map into an Intent extra and starts the activity with the DYSCAN_SCAN
 * request code. onActivityResult later matches that code, then either rejects the stored promise
 * as a cancellation or converts the returned CreditCard into a map and resolves it.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DeclineReasons;
import com.torrator.android.dyscan.DyScanActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class RNDyScanModuleImpl implements ActivityEventListener {
    public static final String NAME = "RNDyScanModule";
    /**
     * Request code that links startActivityForResult to the matching branch in onActivityResult;
     * both must use the same value.
     */
    public static final int DYSCAN_SCAN = 23169;
    private final ReactApplicationContext context;
    /**
     * Promise of the most recent scanCard call; the field holds one promise at a time, so a second
     * call before a result replaces the first.
     */
    private Promise promise;

    public RNDyScanModuleImpl(ReactApplicationContext reactContext) {
        context = reactContext;

        // Add the listener for `onActivityResult`
        reactContext.addActivityEventListener(this);
    }

    @NonNull
    public String getName() {
        return NAME;
    }

    public void scanCard(ReadableMap args, final Promise promise) {
        // Saved before anything else so that onActivityResult can settle this call's promise once
        // the activity finishes.
        this.promise = promise;
        // May be null when no activity is in front; that case is checked before launching.
        Activity activity = context.getCurrentActivity();
        Intent intent = new Intent(activity, DyScanActivity.class);
        // Always set, unlike the optional extras below, each of which is added only when its key
        // is present in args, so absent options put nothing in the intent.
        intent.putExtra("is_react_native", true);

        if (args.hasKey("awaitScanStorage")) {
            intent.putExtra("await_scan_storage", args.getBoolean("awaitScanStorage"));
        }

        if (args.hasKey("enableSidewaysScanning")) {
            intent.putExtra("sideways_scanning_enabled", args.getBoolean("enableSidewaysScanning"));
        }

        if (args.hasKey("showCorners")) {
            intent.putExtra("show_corners", args.getBoolean("showCorners"));
        }

        if (args.hasKey("cornerThickness")) {
            // JavaScript numbers come as double and are narrowed to float before being stored.
            intent.putExtra("corner_thickness", (float) args.getDouble("cornerThickness"));
        }

        // Color strings go through Color.parseColor, so for example "#FF0000" becomes an int
        // color; a string it cannot parse is logged under tag DYS and the extra is left out, while
        // the scan still starts.
        if (args.hasKey("cornerInactiveColor")) {
            try {
                intent.putExtra("corner_inactive_color", Color.parseColor(args.getString("cornerInactiveColor")));
            } catch(IllegalArgumentException e) {
                Log.d("DYS", "Failed to parse color " + args.getString("cornerInactiveColor"));
            }
        }

        if (args.hasKey("cornerCompletedColor")) {
            try {
                intent.putExtra("corner_completed_color", Color.parseColor(args.getString("cornerCompletedColor")));
            } catch(IllegalArgumentException e) {
                Log.d("DYS", "Failed to parse color " + args.getString("cornerCompletedColor"));
            }
        }

        if (args.hasKey("bgColor")) {
            try {
                intent.putExtra("bg_color", Color.parseColor(args.getString("bgColor")));
            } catch(IllegalArgumentException e) {
                Log.d("DYS", "Failed to parse color " + args.getString("bgColor"));
            }
        }

        if (args.hasKey("bgOpacity")) {
            // Opacity given as a fraction is scaled to 0–255 and truncated: 0.5 gives 127.5,
            // stored as 127, and 1.0 gives 255.
            intent.putExtra("bg_opacity", (int) (args.getDouble("bgOpacity") * 255));
        }

        if (args.hasKey("showTorratorLogo")) {
            intent.putExtra("show_torrator_logo", args.getBoolean("showTorratorLogo"));
        }

        if (args.hasKey("showCardOverlay")) {
            intent.putExtra("show_card_overlay", args.getBoolean("showCardOverlay"));
        }

        if (args.hasKey("showHelperText")) {
            intent.putExtra("show_helper_text", args.getBoolean("showHelperText"));
        }

        if (args.hasKey("showRotateButton")) {
            intent.putExtra("show_rotate_button", args.getBoolean("showRotateButton"));
        }

        if (args.hasKey("helperTextString")) {
            intent.putExtra("helper_text_string", args.getString("helperTextString"));
        }

        if (args.hasKey("helperTextSize")) {
            intent.putExtra("helper_text_size_sp", (float) args.getDouble("helperTextSize"));
        }

        if (args.hasKey("helperTextFontFamily")) {
            intent.putExtra("helper_text_font_family", args.getString("helperTextFontFamily"));
        }

        if (args.hasKey("helperTextPosition")) {
            intent.putExtra("helper_text_position", args.getString("helperTextPosition"));
        }

        if (args.hasKey("lightTorchWhenDark")) {
            intent.putExtra("light_torch_when_dark", args.getBoolean("lightTorchWhenDark"));
        }

        if (args.hasKey("vibrateOnCompletion")) {
            intent.putExtra("vibrate_on_completion", args.getBoolean("vibrateOnCompletion"));
        }

        if (args.hasKey("expectedBIN")) {
            intent.putExtra("expected_bin", args.getString("expectedBIN"));
        }

        if (args.hasKey("expectedLastFourDigits")) {
            intent.putExtra("expected_last_four_digits", args.getString("expectedLastFourDigits"));
        }

        if (args.hasKey("needsReview")) {
            intent.putExtra("needs_review", args.getBoolean("needsReview"));
        }

        // When there is no current activity, nothing is launched and the promise is rejected.
        if (null != activity) {
            // The scan result comes back through onActivityResult
            activity.startActivityForResult(intent, DYSCAN_SCAN);
        } else {
            promise.reject("no_activity", "There is no current activity to start the scan from");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored, since the switch has no other case.
        switch (requestCode){
            case DYSCAN_SCAN:

                // A null intent or one without the scanResult extra is treated as a cancellation,
                // whatever resultCode says.
                if(intent == null || !intent.hasExtra("com.torrator.android.dyscan.scanResult")){
                    // The null check skips settling when no scanCard call has stored a promise.
                    if(promise != null) {
                        promise.reject("user_cancelled", "The user cancelled");
                    }
                } else {
                    // Obtain the CreditCard object from the data
                    CreditCard card = intent.getParcelableExtra("com.torrator.android.dyscan.scanResult");

                    // Create the WritableMap of the scan result to return back to RN
                    WritableMap scanResult = Arguments.createMap();
                    scanResult.putString("scanId", card.getScanId());
                    scanResult.putString("payloadId", card.getPayloadId());
                    scanResult.putString("cardNumber", card.getCardNumber());
                    scanResult.putInt("expiryMonth", card.getExpiryMonth());
                    scanResult.putInt("expiryYear", card.getExpiryYear());
                    scanResult.putDouble("timestamp", card.getTimestamp());
                    scanResult.putString("cardOrientation", card.getCardOrientation());
                    scanResult.putBoolean("isFraud", card.isFraud());

                    // Create the WritableMap of the decline reasons to add to scanResult
                    DeclineReasons fraudReasons = card.getDeclineReasons();
                    // The map is created even when getDeclineReasons returns null, so
                    // declineReasons is always present in the result, just empty in that case.
                    WritableMap fraudReasonsMap = Arguments.createMap();

                    // Each flag is copied under a camel-case key matching the library getter it
                    // comes from.
                    if(fraudReasons != null) {
                        fraudReasonsMap.putBoolean("formatMismatch", fraudReasons.isFormatMismatch());
                        fraudReasonsMap.putBoolean("numberMismatch", fraudReasons.isNumberMismatch());
                        fraudReasonsMap.putBoolean("generatedImage", fraudReasons.isGeneratedImage());
                        fraudReasonsMap.putBoolean("rateLimited", fraudReasons.isRateLimited());
                        fraudReasonsMap.putBoolean("tamperedFeatures", fraudReasons.isTamperedFeatures());
                    }

                    // Add the decline reasons map to the scanResult map
                    scanResult.putMap("declineReasons", fraudReasonsMap);

                    // Return the result map to RN
                    if(promise != null){
                        // Resolving hands the whole map, with the scan fields and the nested
                        // declineReasons, back to the JavaScript caller of scanCard.
                        promise.resolve(scanResult);
                    }
                }

                break;
        }

        return;
    }

    /**
     * Required by ActivityEventListener; new intents play no part in the scan flow.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
