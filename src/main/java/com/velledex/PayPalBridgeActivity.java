/*
 * Runs a PayPal payment through Braintree as a standalone Android screen and reports the outcome
 * to React Native as device events. onCreate reads the client token and flags from the launching
 * intent, builds the two clients kept in the fields, and starts either a one-time checkout or a
 * vault flow, which PayPal continues in a browser. When the app returns, onResume hands the
 * browser-switch result back to the PayPal client, and the outcome reaches onPayPalSuccess or
 * onPayPalFailure. Each outcome emits PaypalResponseEvent or PaypalErrorEvent and finishes the
 * activity.
 */
package com.velledex;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.BraintreeRequestCodes;
import com.braintreepayments.api.BrowserSwitchResult;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.PayPalCheckoutRequest;
import com.braintreepayments.api.PayPalClient;
import com.braintreepayments.api.PayPalListener;
import com.braintreepayments.api.PayPalVaultRequest;
import com.braintreepayments.api.PostalAddress;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PayPalBridgeActivity extends AppCompatActivity implements PayPalListener {
    /**
     * Both clients are created in onCreate and read in onResume, so onCreate must set them before
     * the first resume.
     */
    private BraintreeClient braintreeClient;
    private PayPalClient payPalClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();


            ComponentName currentDest = intent.getComponent();

            ComponentName paypalBridgeCompName = new ComponentName("com.velledex", "com.velledex.PayPalBridgeActivity");

            // The flow starts only when the intent targets exactly this activity in the
            // com.velledex package. Any other target is handled as a failure, which shows the
            // toast, emits the error event and finishes.
            if (currentDest.equals(paypalBridgeCompName)) {

                String clientToken = intent.getStringExtra("token");
                String totalAmount = intent.getStringExtra("amount");
                // The boolean under the key "value" is passed to both flows as the
                // shipping-address flag.
                boolean isPayPalDefault = intent.getBooleanExtra("value", false);
                boolean bnplEnabled = intent.getBooleanExtra("bnplEnabled", false);

                // bnplFlag picks the flow: true runs a checkout for the given amount and false a
                // vault request. For example, bnplFlag true, amount "10.00", value true and
                // bnplEnabled false give a USD checkout of 10.00 that asks for a shipping address
                // and offers no Pay Later.
                boolean bnplFlag = intent.getBooleanExtra("bnplFlag", false);

                // The third argument is the return URL scheme the browser switch comes back
                // through.
                braintreeClient = new BraintreeClient(this, clientToken, "com.velledex.paypalbridge");
                payPalClient = new PayPalClient(this, braintreeClient);
                payPalClient.setListener(this);

                if (bnplFlag) {
                    tokenizeCheckoutPayPalAccount(totalAmount, isPayPalDefault, bnplEnabled);
                } else {
                    tokenizeVaultedPayPalAccount(isPayPalDefault);

                }

            } else {
                onPayPalFailure(new RuntimeException("Error: Something went wrong, please try another payment method."));

            }

        } catch (Exception e) {
            // Setup failures reach JavaScript only as a fixed message and are logged to
            // Crashlytics. The activity then finishes, so onResume never runs without a client.
            sendErrorEvent(MainApplication.getAppInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    "PaypalErrorEvent", "Exception thrown while fetching paypal account details.");

            FirebaseCrashlytics.getInstance().log("Paypal paypalOnCreate error");
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns null when no browser-switch result is pending, as on resumes before the browser
        // has returned.
        BrowserSwitchResult browserSwitchResult = braintreeClient.deliverBrowserSwitchResult(this);

        // Browser-switch results of any other flow than PayPal are ignored.
        if (browserSwitchResult != null && browserSwitchResult.getRequestCode() == BraintreeRequestCodes.PAYPAL) {
            // The callback sends the nonce or the error to the same handlers the listener uses, so
            // both paths emit the same events.
            payPalClient.onBrowserSwitchResult(browserSwitchResult, (paypalAccountNonce, error) -> {
                if (paypalAccountNonce != null) {
                    onPayPalSuccess(paypalAccountNonce);
                } else {
                    onPayPalFailure(error);
                }
            });
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the result delivery in onResume see the intent that
        // brought the app back from the browser, not the one that launched the activity.
        setIntent(intent);
    }

    /**
     * Requests a billing agreement with no amount attached. The argument decides whether PayPal
     * collects a shipping address.
     */
    private void tokenizeVaultedPayPalAccount(boolean shouldRequestShippingAddress) {

        PayPalVaultRequest payPalVaultRequest = new PayPalVaultRequest();
        payPalVaultRequest.setBillingAgreementDescription("Shopping through Sample Mobile app");
        payPalVaultRequest.setLocaleCode("US");
        payPalVaultRequest.setShippingAddressRequired(shouldRequestShippingAddress);

        payPalClient.tokenizePayPalAccount(this, payPalVaultRequest);
    }

    /**
     * Builds a one-time checkout. totalAmount is passed unchanged as the USD amount, the intent is
     * authorize rather than sale, and a billing agreement is requested with it. Pay Later is
     * offered only when shouldOfferPayLater is true.
     */
    private void tokenizeCheckoutPayPalAccount(String totalAmount, boolean shouldRequestShippingAddress, boolean shouldOfferPayLater) {


        PayPalCheckoutRequest payPalRequest = new PayPalCheckoutRequest(totalAmount);
        payPalRequest.setBillingAgreementDescription("Shopping through Sample Mobile app");
        payPalRequest.setShippingAddressRequired(shouldRequestShippingAddress);
        payPalRequest.setShouldRequestBillingAgreement(true);
        payPalRequest.setCurrencyCode("USD");
        payPalRequest.setShouldOfferPayLater(shouldOfferPayLater);
        payPalRequest.setIntent("authorize");


        payPalClient.tokenizePayPalAccount(this, payPalRequest);
    }

    /**
     * Flattens the payer fields and both addresses into one map, with billing fields under plain
     * keys and shipping fields under keys prefixed with shipping. Emits the map as
     * PaypalResponseEvent to the current React context, then closes this screen.
     */
    @Override
    public void onPayPalSuccess(PayPalAccountNonce paypalAccountNonce) {

        WritableMap paymentData = Arguments.createMap();
        paymentData.putString("nonce", paypalAccountNonce.getString());
        PostalAddress billingAddress = paypalAccountNonce.getBillingAddress();
        PostalAddress shippingAddress = paypalAccountNonce.getShippingAddress();

        paymentData.putString("payerId", paypalAccountNonce.getPayerId());
        paymentData.putString("email", paypalAccountNonce.getEmail());
        paymentData.putString("firstName", paypalAccountNonce.getFirstName());
        paymentData.putString("lastName", paypalAccountNonce.getLastName());
        paymentData.putString("phone", paypalAccountNonce.getPhone());

        paymentData.putString("streetAddress", billingAddress.getStreetAddress());
        paymentData.putString("extendedAddress", billingAddress.getExtendedAddress());
        paymentData.putString("locality", billingAddress.getLocality());
        paymentData.putString("region", billingAddress.getRegion());
        paymentData.putString("postalCode", billingAddress.getPostalCode());

        paymentData.putString("shippingRecipientName",shippingAddress.getRecipientName());
        paymentData.putString("shippingStreetAddress",shippingAddress.getStreetAddress());
        paymentData.putString("shippingExtendedAddress",shippingAddress.getExtendedAddress());
        paymentData.putString("shippingLocality",shippingAddress.getLocality());
        paymentData.putString("shippingCountryCode",shippingAddress.getCountryCodeAlpha2());
        paymentData.putString("shippingPostalCode",shippingAddress.getPostalCode());
        paymentData.putString("shippingRegion",shippingAddress.getRegion());


        ReactContext reactContext = MainApplication
                        .getAppInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();

        sendEvent(reactContext,"PaypalResponseEvent", paymentData);
        finish();
    }

    /**
     * The user sees a fixed toast while JavaScript gets the underlying message. For example, an
     * error whose message is "timeout" arrives as "Exception thrown while fetching paypal account
     * details: timeout".
     */
    @Override
    public void onPayPalFailure(Exception error) {
        try {
            String errorMessage = String.format("Exception thrown while fetching paypal account details: %s", error.getMessage());
            Toast.makeText(this, "Error: Something went wrong, please try another payment method.", Toast.LENGTH_SHORT).show();
            sendErrorEvent(MainApplication.getAppInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    "PaypalErrorEvent", errorMessage);
            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Paypal onPayPalFailure error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Delivers the map through RCTDeviceEventEmitter, so JavaScript listeners subscribed under
     * eventName receive it as the event payload.
     */
    private static void sendEvent(ReactContext reactContext,
                                  String eventName,
                                  WritableMap params) {
        // A failed emit, including one on a null context, is only logged here. sendErrorEvent
        // sends through this method too.
        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Paypal sendEvent error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Wraps the message under the single key errorMessage, the payload both PaypalErrorEvent
     * senders emit.
     */
    private static void sendErrorEvent(ReactContext reactContext,
                                  String eventName,
                                  String error) {
        WritableMap params = Arguments.createMap();
        params.putString("errorMessage",error);
        sendEvent(reactContext, eventName, params);
    }
}
