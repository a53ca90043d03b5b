/*
 * Exposes a React Native module, PaypalBridge, that starts a Braintree PayPal billing-agreement
 * flow and reports the outcome to JavaScript as device events. paypalInit builds a
 * BraintreeFragment on the MainActivity stored by setContext, starts the request and registers
 * nonce, cancel and error listeners on the fragment. Success emits PaypalResponseEvent with the
 * nonce and, for PayPal account nonces, payer and address fields. Cancels, errors and caught
 * exceptions emit PaypalErrorEvent carrying an errorMessage. Every event goes out through the
 * static tempContext, so a module must be constructed before any event can be sent.
 */
package com.velledex;

import android.util.Log;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class PaypalBridge extends ReactContextBaseJavaModule {
    /**
     * Set by MainActivity.onCreate and read by paypalInit, so it must be assigned before JS calls
     * paypalInit.
     */
    public static MainActivity myContext;
    ReactApplicationContext thisReactContext;
    /**
     * Static and overwritten by each constructor call, so listeners and the static helpers emit
     * through the most recently constructed module's context.
     */
    static ReactApplicationContext tempContext;
    ArrayList<String> paypalResponse;
    /**
     * These hold the latest nonce and payload, and each new nonce replaces them.
     */
    String nonceValue;
    WritableMap result;

    public PaypalBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        this.thisReactContext = reactContext;
        tempContext = reactContext;

    }

    /**
     * Only logs the shared React context.
     */
    public static void startActivity(ArrayList<String> parentsku) {

        Log.d("data coming>>>", "ReactContext=>>" + tempContext);
    }

    /**
     * Results reach JS through events rather than the return value, which is an empty string
     * whenever the method returns normally.
     */
    @ReactMethod
    public String paypalInit(String clientToken, String transactionAmount) {
        try {
            try {
                BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(myContext, clientToken);
                // Requests a billing agreement with a US locale code, a fixed description and a
                // required shipping address, and the nonce or failure is delivered to the
                // listeners registered below.
                PayPal.requestBillingAgreement(braintreeFragment, new PayPalRequest()
                        .localeCode("US")
                        .billingAgreementDescription("Shopping through TSC Mobile app")
                        .shippingAddressRequired(true)
                );
                PaymentMethodNonceCreatedListener nonceListener = new PaymentMethodNonceCreatedListener() {
                    @Override
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                        // The nonce is stored on the instance as well as in the map, and the map
                        // is rebuilt from scratch for each nonce.
                        nonceValue = paymentMethodNonce.getNonce();
                        PayPalAccountNonce paypalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
                        PostalAddress billingAddress = paypalAccountNonce.getBillingAddress();
                        PostalAddress shippingAddress = paypalAccountNonce.getShippingAddress();
                        result = Arguments.createMap();
                        result.putString("nonce", paymentMethodNonce.getNonce());
                        if (paymentMethodNonce instanceof PayPalAccountNonce) {
                            // Payer fields come first. Billing address keys have no prefix and
                            // shipping keys carry a shipping prefix, and only the shipping side
                            // adds recipient name and a two-letter country code.
                            result.putString("payerId", paypalAccountNonce.getPayerId());
                            result.putString("email", paypalAccountNonce.getEmail());
                            result.putString("firstName", paypalAccountNonce.getFirstName());
                            result.putString("lastName", paypalAccountNonce.getLastName());
                            result.putString("phone", paypalAccountNonce.getPhone());
                            // Adding billing address

                            result.putString("streetAddress", billingAddress.getStreetAddress());
                            result.putString("extendedAddress", billingAddress.getExtendedAddress());// Extended address
                            result.putString("locality", billingAddress.getLocality());//City
                            result.putString("region", billingAddress.getRegion());//Region
                            result.putString("postalCode", billingAddress.getPostalCode());//Zip code

                            // Adding shipping Address
                            result.putString("shippingRecipientName", shippingAddress.getRecipientName());
                            result.putString("shippingStreetAddress", shippingAddress.getStreetAddress());
                            result.putString("shippingExtendedAddress", shippingAddress.getExtendedAddress());// Extended address
                            result.putString("shippingLocality", shippingAddress.getLocality());//City
                            result.putString("shippingCountryCode", shippingAddress.getCountryCodeAlpha2());//country code
                            result.putString("shippingPostalCode", shippingAddress.getPostalCode());//Zip code
                            result.putString("shippingRegion", shippingAddress.getRegion());//Region

                        }


                        /*** Sending data to JS Module start>>>>  **/
                        sendEvent(tempContext, "PaypalResponseEvent", result);
                        /*** Sending data to JS Module ends>>>>  **/

                    }
                };
                // A cancelled PayPal flow is reported on the same PaypalErrorEvent as failures, so
                // JS sees it as an error with an errorMessage.
                BraintreeCancelListener cancelListener = new BraintreeCancelListener() {
                    @Override
                    public void onCancel(int requestCode) {
                        System.out.println("Paypal Error");
                        sendErrorEvent(tempContext, "PaypalErrorEvent", "Invalid arguement exception thrown while fetching paypal account details.");
                    }
                };
                // A failure after the configuration step, such as a declined agreement.
                BraintreeErrorListener errorListener = new BraintreeErrorListener() {
                    @Override
                    public void onError(Exception error) {
                        sendErrorEvent(tempContext, "PaypalErrorEvent", "Exception thrown while fetching paypal account details: " + error.getMessage());
                    }
                };
                // Registers each listener on the fragment, which calls the matching one for a
                // nonce, a cancel or an error.
                braintreeFragment.addListener(nonceListener);
                braintreeFragment.addListener(cancelListener);
                braintreeFragment.addListener(errorListener);
            } catch (
                    InvalidArgumentException e) {
                // Reports a failed fragment setup to JS and records it in Crashlytics, and no
                // listeners are registered in this case.
                sendErrorEvent(tempContext, "PaypalErrorEvent", "Invalid arguement exception thrown while fetching paypal account details.");
                FirebaseCrashlytics.getInstance().log("Paypal paypalInit error");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (IllegalViewOperationException e) {
            // This outer catch takes an IllegalViewOperationException from anywhere in the setup
            // and reports it the same way with its own message.
            sendErrorEvent(tempContext, "PaypalErrorEvent", "IllegalViewOperationException thrown by paypal bridge.");
            FirebaseCrashlytics.getInstance().log("Paypal paypalInit error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "";
    }


    /**
     * Emits params unchanged under eventName on the JS device event emitter.
     */
    private static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Wraps msg in a one-key map, errorMessage, so every PaypalErrorEvent has the same shape.
     */
    private static void sendErrorEvent(ReactContext reactContext, String eventName, String msg) {
        WritableMap params = Arguments.createMap();
        params.putString("errorMessage", msg);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }


    /**
     * Called from MainActivity.onCreate, so a recreated activity replaces the stored one.
     */
    public static void setContext(MainActivity context) {
        myContext = context;
    }

    @Override
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "PaypalBridge";
    }
}
