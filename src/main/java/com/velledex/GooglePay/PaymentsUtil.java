/*
 * Builds the JSON request objects that the Google Pay API expects and creates its client.
 * getIsReadyToPayRequest and getPaymentDataRequest both start from the same version header and
 * card payment method. The payment data request adds tokenization, transaction, merchant and
 * shipping sections read from a React Native ReadableMap. Both builders return null when org.json
 * raises JSONException. A billing address with phone number is always requested, and so is the
 * payer's email for payment data.
 */
package com.velledex.GooglePay;

import android.app.Activity;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsUtil {

    private PaymentsUtil() {
    }

    /**
     * Google Pay API version 2.0 header, shared by both request types.
     */
    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * The untyped lists go into JSONArray as given, and a billing address in FULL format with a
     * phone number is always required.
     */
    private static JSONObject getBaseCardPaymentMethod(ArrayList allowedCardNetworks, ArrayList allowedAuthMethods) throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", new JSONArray(allowedAuthMethods));
        parameters.put("allowedCardNetworks", new JSONArray(allowedCardNetworks));
        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL");
        billingAddressParameters.put("phoneNumberRequired", true);

        parameters.put("billingAddressParameters", billingAddressParameters);

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }
    /**
     * The environment integer goes straight into WalletOptions, and the client is bound to the
     * given activity.
     */
    public static PaymentsClient createPaymentsClient(int environment, Activity activity) {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(environment)
                .build();

        return Wallet.getPaymentsClient(activity, walletOptions);
    }
    /**
     * Carries only the version header and the card method, with no tokenization or transaction
     * data, and returns null if building the JSON fails.
     */
    public static JSONObject getIsReadyToPayRequest(ArrayList allowedCardNetworks, ArrayList allowedCardAuthMethods) {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod(allowedCardNetworks, allowedCardAuthMethods)));
            return isReadyToPayRequest;

        } catch (JSONException e) {
            return null;
        }
    }
    private static JSONObject getTransactionInfo(ReadableMap transactionInfo) throws JSONException {
        JSONObject transaction = new JSONObject();
        // All six keys are read with getString and copied unchanged, so totalPrice is passed on as
        // text such as "12.50".
        transaction.put("totalPrice", transactionInfo.getString("totalPrice"));
        transaction.put("totalPriceStatus", transactionInfo.getString("totalPriceStatus"));
        transaction.put("currencyCode", transactionInfo.getString("currencyCode"));
        transaction.put("countryCode", transactionInfo.getString("countryCode"));
        transaction.put("totalPriceLabel", transactionInfo.getString("totalPriceLabel"));
        transaction.put("checkoutOption", transactionInfo.getString("checkoutOption"));
        return transaction;
    }
    private static JSONObject getMerchantInfo(String merchantName) throws JSONException {
        return new JSONObject().put("merchantName", merchantName);
    }
    private static JSONObject getTokenizationSpecification(final ReadableMap tokenizationSpecification) throws JSONException {
        // Uses double-brace initialization: each block is an anonymous JSONObject subclass whose
        // initializer calls put, so a JSONException from put propagates out of this method.
        return new JSONObject() {{
            put("type", tokenizationSpecification.getString("type"));
            put("parameters", new JSONObject() {{
                // Only keys present in the map are copied, so gateway fields and direct
                // tokenization fields pass through in whatever mix is supplied.
                if (tokenizationSpecification.hasKey("gateway")) {
                    put("gateway", tokenizationSpecification.getString("gateway"));
                }
                if (tokenizationSpecification.hasKey("gatewayMerchantId")) {
                    put("gatewayMerchantId", tokenizationSpecification.getString("gatewayMerchantId"));
                }
                // Supplying a publicKey also sets protocolVersion to ECv2 alongside it.
                if (tokenizationSpecification.hasKey("publicKey")) {
                    put("protocolVersion", "ECv2");
                    put("publicKey", tokenizationSpecification.getString("publicKey"));
                }
                // The nested stripe map is flattened into colon-prefixed keys; for example,
                // {publishableKey: "pk", version: "v"} becomes stripe:publishableKey and
                // stripe:version.
                if (tokenizationSpecification.hasKey("stripe")) {
                    ReadableMap stripe = tokenizationSpecification.getMap("stripe");
                    put("stripe:publishableKey", stripe.getString("publishableKey"));
                    put("stripe:version", stripe.getString("version"));
                }
            }});
        }};
    }
    private static JSONObject getCardPaymentMethod(ReadableMap cardPaymentMethod) throws JSONException {
        // Converts both ReadableArrays to ArrayLists so the shared base method can wrap them, then
        // adds tokenization on top.
        JSONObject paymentData = getBaseCardPaymentMethod(cardPaymentMethod.getArray("allowedCardNetworks").toArrayList(), cardPaymentMethod.getArray("allowedCardAuthMethods").toArrayList());
        paymentData.put("tokenizationSpecification",
                getTokenizationSpecification(cardPaymentMethod.getMap("tokenizationSpecification")));
        return paymentData;
    }
    public static JSONObject getPaymentDataRequest(ReadableMap paymentDataRequest) {
        try {
            JSONObject paymentData = getBaseRequest();
            paymentData.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod(paymentDataRequest.getMap("cardPaymentMethod"))));
            paymentData.put("transactionInfo", getTransactionInfo(paymentDataRequest.getMap("transaction")));
            paymentData.put("merchantInfo", getMerchantInfo(paymentDataRequest.getString("merchantName")));

            paymentData.put("emailRequired", true);

            // The flag arrives as a string, and parseBoolean gives true only for "true" in any
            // case, so "TRUE" yields true while "yes" or null yields false.
            paymentData.put("shippingAddressRequired", Boolean.parseBoolean(paymentDataRequest.getString("shippingAddressRequired")));

            // Shipping parameters are added even when shippingAddressRequired is false.
            JSONObject shippingAddressParameters = new JSONObject();
            shippingAddressParameters.put("phoneNumberRequired", true);

            ArrayList allowedCountryCodes = paymentDataRequest.getArray("shippingSupportedCountries").toArrayList();

            shippingAddressParameters.put("allowedCountryCodes", new JSONArray(allowedCountryCodes));

            paymentData.put("shippingAddressParameters", shippingAddressParameters);


            return paymentData;
        } catch (JSONException e) {
            return null;
        }

    }
}
