/*
 * Bridges Gigya social login to React Native JavaScript. setProviderSelectionScreen starts a login
 * with the named provider and reports the outcome as a device event whose name depends on the
 * provider. Outcomes are built into the shared result map and emitted through sendEvent, using the
 * static context stored by the most recently constructed module. A success event carries the
 * account's UID, email, names and signature fields as strings. A failure event carries an empty
 * map, or an error flag when the SDK reports an error.
 */
package com.velledex.GigyaModules;

import com.velledex.MainActivity;
import com.velledex.model.MyAccount;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.gigya.android.sdk.Gigya;
import com.gigya.android.sdk.GigyaLoginCallback;
import com.gigya.android.sdk.GigyaPluginCallback;
import com.gigya.android.sdk.network.GigyaError;
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

    public class GigyaBridge extends ReactContextBaseJavaModule {

        /**
         * Static, so every instance and every login callback uses the context from the last
         * constructor call.
         */
        static ReactApplicationContext tempContext;
        ReactApplicationContext thisReactContext;
        public static MainActivity myContext;

        /**
         * Each callback replaces it with a fresh map before filling and emitting it.
         */
        WritableMap result;
        List<String> providers = new ArrayList<>();

        /**
         * The context is stored statically so the login callbacks, which run outside this
         * constructor, can emit events.
         */
        public GigyaBridge(@Nonnull ReactApplicationContext context) {
            super(context);
            tempContext = context;
        }

        /**
         * Emits through RCTDeviceEventEmitter, and JavaScript receives the event by subscribing to
         * eventName.
         */
        private static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
            reactContext.
                    getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                    emit(eventName, params);
        }

        @ReactMethod
        public void initBridge() {
            // Every override only forwards to the superclass implementation.
            GigyaPluginCallback<MyAccount> pluginEventsListener = new GigyaPluginCallback<MyAccount>() {

                public void onError(GigyaPluginEvent event) {
                    super.onError(event);
                }

                public void onCanceled() {
                    super.onCanceled();
                }

                public void onBeforeValidation(GigyaPluginEvent event) {
                    super.onBeforeValidation(event);
                }

                public void onAfterValidation(GigyaPluginEvent event) {
                    super.onAfterValidation(event);
                }

                public void onBeforeSubmit(GigyaPluginEvent event) {
                    super.onBeforeSubmit(event);
                }

                public void onSubmit(GigyaPluginEvent event) {
                    super.onSubmit(event);
                }

                public void onAfterSubmit(GigyaPluginEvent event) {
                    super.onAfterSubmit(event);
                }

                public void onBeforeScreenLoad(GigyaPluginEvent event) {
                    super.onBeforeScreenLoad(event);
                }

                public void onAfterScreenLoad(GigyaPluginEvent event) {
                    super.onAfterScreenLoad(event);
                }

                public void onFieldChanged(GigyaPluginEvent event) {
                    super.onFieldChanged(event);
                }

                public void onHide(GigyaPluginEvent event, String reason) {
                    super.onHide(event, reason);
                }

                public void onLogin(MyAccount account) {
                    super.onLogin(account);
                }

                public void onLogout() {
                    super.onLogout();
                }

                public void onConnectionAdded() {
                    super.onConnectionAdded();
                }

                public void onConnectionRemoved() {
                    super.onConnectionRemoved();
                }

            };

        }

        @ReactMethod
        public void setProviderSelectionScreen(final String provider) {
            try {
                // Logs in through the given provider with an empty parameter map, and the outcome
                // arrives through the callbacks below. An exception thrown by the login call
                // itself falls through to the catch block, which emits the provider's failure
                // event.
                Gigya.getInstance(MyAccount.class).login(provider, new HashMap<>(), new GigyaLoginCallback<MyAccount>() {
                    @Override
                    public void onSuccess(MyAccount obj) {
                        result = Arguments.createMap();
                        result.putString("uId", obj.getUID());
                        result.putString("email", obj.getProfile().getEmail());
                        result.putString("firstName", obj.getProfile().getFirstName());
                        result.putString("lastName", obj.getProfile().getLastName());
                        // The timestamp is converted with String.valueOf so that every value in
                        // the map is a string, as is isSiteUID below.
                        result.putString("signatureTimestamp", String.valueOf(obj.getSignatureTimestamp()));
                        result.putString("uIdSignature", obj.getUIDSignature());
                        result.putString("isSiteUID", "false");

                        // Only facebook, google and apple are matched, so any other provider name
                        // completes without emitting an event.
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginSuccess", result);
                        } else if(provider.equals("google")) {
                            sendEvent(tempContext, "onGoogleLoginSuccess", result);
                        }
                        else if(provider.equals("apple")) {
                            sendEvent(tempContext, "onAppleLoginSuccess", result);
                        }


                    }

                    @Override
                    public void onOperationCanceled() {
                        // A cancellation is reported as the provider's failure event with an empty
                        // map.
                        result = Arguments.createMap();
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginFailure", result);
                        }
                        else if(provider.equals("google")){
                            sendEvent(tempContext, "onGoogleLoginFailure", result);
                        }
                        else if(provider.equals("apple")){
                            sendEvent(tempContext, "onAppleLoginFailure", result);
                        }
                    }

                    // Unlike onOperationCanceled, this method and the two below send every
                    // non-facebook provider, apple included, to onGoogleLoginFailure.
                    public void onCanceled(){
                        result = Arguments.createMap();
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginFailure", result);
                        }else {
                            sendEvent(tempContext, "onGoogleLoginFailure", result);
                        }
                    }

                    public void onGoogleLoginFailure(){
                        result = Arguments.createMap();
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginFailure", result);
                        }else{
                            sendEvent(tempContext, "onGoogleLoginFailure", result);
                        }
                    }

                    public void onHide(){
                        result = Arguments.createMap();
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginFailure", result);
                        }else{
                            sendEvent(tempContext, "onGoogleLoginFailure", result);
                        }
                    }

                    @Override
                    public void onError(GigyaError error) {
                        result = Arguments.createMap();
                        // The error flag is the string "true", which lets JavaScript tell an SDK
                        // error from a cancellation, whose map is empty. As in onCanceled, apple
                        // errors are reported as onGoogleLoginFailure.
                        result.putString("error", "true");
                        if (provider.equals("facebook")) {
                            sendEvent(tempContext, "onFaceBookLoginFailure", result);
                        }else {
                            sendEvent(tempContext, "onGoogleLoginFailure", result);
                        }
                        // The error is printed to standard output; JavaScript receives only the
                        // flag.
                        System.out.println("bridge init>>error" + error);

                    }
                });
            } catch (Exception e) {
                // An exception from the login call is reported like a cancellation: an empty map,
                // no error flag, and no event for an unknown provider.
                result = Arguments.createMap();
                if (provider.equals("facebook")) {
                    sendEvent(tempContext, "onFaceBookLoginFailure", result);
                } else if (provider.equals("google")) {
                    sendEvent(tempContext, "onGoogleLoginFailure", result);
                } else if (provider.equals("apple")) {
                    sendEvent(tempContext, "onAppleLoginFailure", result);
                }
            }
        }

        @Nonnull
        @Override
        public String getName() {
            return "GigyaBridge";
        }
}
