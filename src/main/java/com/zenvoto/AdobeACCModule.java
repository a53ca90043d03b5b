/*
 * React Native module that registers the device with Adobe Campaign Classic using the Firebase
 * Cloud Messaging token, and reports push receive and click events. registerDevice forwards to
 * registerDevice2 with no extra data. registerDevice2 fetches the token asynchronously and calls
 * CampaignClassic.registerDevice from that completion callback. It resolves the JS promise with
 * the input fields plus status, token and userKey. The tracking methods copy the _mId and _dId
 * fields from the JS map into a string map, and clicks flagged with isMcPush "Y" go to
 * MobileCore.trackAction instead.
 */
package com.zenvoto;

import android.util.Log;

import androidx.annotation.NonNull;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.CampaignClassic;
import com.adobe.marketing.mobile.MobileCore;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class AdobeACCModule extends NativeAdobeACCSpec {
    /**
     * AdobeACCPackage compares requested module names against this value, so it must match the
     * name JS uses, "ZenvoTo".
     */
    public static String NAME="ZenvoTo";
    private ReactApplicationContext thisReactContext;
    private static ReactApplicationContext tempContext;

    AdobeACCModule(ReactApplicationContext context) {
        super(context);
        thisReactContext=context;
        tempContext=context;
    }
    @Override
    public String getName() {
        return NAME;
    }
    @Override
    public void registerDevice(String userKey, Promise promise) {
        // With a null response, no attribute map is sent to Campaign, and the resolved map holds
        // only status, token and userKey.
        registerDevice2(null, userKey, promise);

    }

    @ReactMethod
    @Override
    public void registerDevice2(ReadableMap response ,String userKey,Promise promise) {

        // The token is fetched first, and device registration runs only from its completion
        // callback. If the fetch fails, the promise is rejected.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // Kept on the listener so that the nested AdobeCallback can read the token
                    // after onComplete stores it.
                    String token;
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.d("existing", "Fetching FCM registration token failed", task.getException());
                            promise.reject("not_registered", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        token  = task.getResult();
                        try {
                            // map stays null when no response is given; responseData is created
                            // here so that the registration callback can add to it later.
                            HashMap<String, Object> map = null;
                            WritableMap responseData = Arguments.createMap();
                            if (response!=null){
                                 map = response.toHashMap();
                                // The resolved map echoes every JS key. status, token and userKey
                                // are put afterwards, so they overwrite any JS keys with the same
                                // names.
                                responseData.merge(response);
                            }
                            CampaignClassic.registerDevice(token, userKey, map, new AdobeCallback<Boolean>() {
                                @Override
                                public void call(Boolean isSuccess) {
                                    Log.d("TestHome", "Registration Status: "  + isSuccess);
                                    responseData.putBoolean("status",isSuccess);
                                    responseData.putString("token",token);
                                    responseData.putString("userKey",userKey);
                                    // The promise settles only when Campaign invokes this
                                    // callback. The catch below covers only exceptions thrown
                                    // synchronously by toHashMap or registerDevice.
                                    promise.resolve(responseData);
                                }
                            });

                        }catch (Exception exception){
                            promise.reject("not_registered",exception);
                        }

                    }

                });
    }

    @ReactMethod
    @Override
    public void trackNotificationReceive(ReadableMap params) {
        Map<String, String> data = new HashMap<>();
        String _mId = params.getString("_mId");
        String _dId = params.getString("_dId");
        data.put("_mId", _mId);
        data.put("_dId", _dId);
        CampaignClassic.trackNotificationReceive(data);
    }

    @ReactMethod
    @Override
    public void trackNotificationClick(ReadableMap params) {
        Map<String, String> data = new HashMap<>();
        String _mId = params.getString("_mId");
        String _dId = params.getString("_dId");
        String isMcPush = params.getString("isMcPush");
        // Both ids are required; if either is null, the click is dropped without logging.
        if(_dId != null && _mId != null) {
            try {
                if (isMcPush != null && isMcPush.equalsIgnoreCase("Y")) {
                        // _mId must be a decimal integer and is sent in hex, so "255" becomes
                        // "ff". A non-numeric value throws NumberFormatException, which is logged,
                        // and nothing is tracked.
                        data.put("broadLogId", Integer.toHexString(Integer.parseInt(_mId)));
                        data.put("deliveryId", _dId);
                        data.put("action", "2");

                        MobileCore.trackAction("mcTrackAction",data);


                } else {
                    data.put("_mId", _mId);
                    data.put("_dId", _dId);
                    CampaignClassic.trackNotificationClick(data);
                }
            }catch (Exception ex){
                Log.d("Exception ", ex.toString());
            }

        }
    }
    /**
     * No-op bodies that satisfy the abstract spec; this module emits no events.
     */
    @Override
    public void addListener(String eventName) {
    }

    @Override
    public void removeListeners(double count) {
    }
}
