/*
 * Builds the JSON requests for the Google Pay API from values sent by JS. Both the readiness
 * request and the payment request start from the same version 2.0 base and the same card payment
 * method, so their card networks, auth methods and billing settings always match. The payment
 * request then adds tokenization, transaction, merchant and shipping data. Each public builder
 * catches JSONException and returns null, so callers must check for null. createPaymentsClient
 * separately wraps an Activity and an environment constant in a PaymentsClient.
 */
package com.elrivia;

import android.app.Activity;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains helper static methods for dealing with the Payments API.
 */
@SuppressWarnings("WeakerAccess")
public class PaymentsUtil {

  /**
   * A private constructor keeps the class static-only.
   */
  private PaymentsUtil() {
  }

  /**
   * Returns a Base Request object
   *
   * @return Base Request object as a {@code JSONObject}.
   * @throws JSONException
   */
  private static JSONObject getBaseRequest() throws JSONException {
    // Both public builders call this, so both requests carry apiVersion 2 and apiVersionMinor 0.
    return new JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0);
  }

  /**
   * Creates an instance of {@link PaymentsClient} for use in an {@link Activity} using the
   * given environment.
   *
   * @param activity is the caller's activity.
   */
  public static PaymentsClient createPaymentsClient(int environment, Activity activity) {
    // The environment int is passed straight to WalletOptions and is not checked here.
    Wallet.WalletOptions walletOptions =
      new Wallet.WalletOptions.Builder().setEnvironment(environment).build();
    return Wallet.getPaymentsClient(activity, walletOptions);
  }

  /**
   * Raw ArrayLists are copied element by element into JSON arrays, so ["VISA"] and ["PAN_ONLY"]
   * become "allowedCardNetworks":["VISA"] and "allowedAuthMethods":["PAN_ONLY"].
   */
  private static JSONObject getBaseCardPaymentMethod(ArrayList allowedCardNetworks, ArrayList allowedCardAuthMethods) throws JSONException {

    JSONObject cardPaymentMethod = new JSONObject();
    cardPaymentMethod.put("type", "CARD");

    JSONObject cardParameters = new JSONObject();
    cardParameters.put(
      "allowedAuthMethods", new JSONArray(allowedCardAuthMethods));
    cardParameters.put(
      "allowedCardNetworks", new JSONArray(allowedCardNetworks));
    // The billing address is always required, in FULL format with a phone number, whatever the
    // caller passes.
    cardParameters.put("billingAddressRequired", true);

    JSONObject billingAddressParameters = new JSONObject();
    billingAddressParameters.put("format", "FULL");
    billingAddressParameters.put("phoneNumberRequired", true);
    cardParameters.put("billingAddressParameters", billingAddressParameters);

    cardPaymentMethod.put("parameters", cardParameters);

    return cardPaymentMethod;
  }

  /**
   * Creates a base request object for the Google Pay API with the card payment method.
   *
   * @return Google Pay API base request object, or null if it could not be built.
   */
  public static JSONObject getIsReadyToPayRequest(ArrayList allowedCardNetworks, ArrayList allowedCardAuthMethods) {
    try {
      JSONObject isReadyToPayRequest = getBaseRequest();
      // For example, networks ["VISA"] and auth ["PAN_ONLY"] give
      // {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"CARD","parameters":{...}}]}.
      isReadyToPayRequest.put(
        "allowedPaymentMethods",
        new JSONArray().put(getBaseCardPaymentMethod(allowedCardNetworks, allowedCardAuthMethods)));

      return isReadyToPayRequest;

    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Builds the transaction information for the Google Pay API.
   *
   * @return information about the requested transaction.
   * @throws JSONException
   */
  private static JSONObject getTransactionInfo(ReadableMap transaction) throws JSONException {
    JSONObject transactionInfo = new JSONObject();
    // All six keys are read from the JS map and copied unchanged as strings.
    transactionInfo.put("totalPrice", transaction.getString("totalPrice"));
    transactionInfo.put("totalPriceStatus", transaction.getString("totalPriceStatus"));
    transactionInfo.put("currencyCode", transaction.getString("currencyCode"));
    transactionInfo.put("countryCode", transaction.getString("countryCode"));
    transactionInfo.put("totalPriceLabel", transaction.getString("totalPriceLabel"));
    transactionInfo.put("checkoutOption", transaction.getString("checkoutOption"));
    return transactionInfo;
  }

  private static JSONObject getMerchantInfo(String merchantName) throws JSONException {
    return new JSONObject().put("merchantName", merchantName);
  }

  private static JSONObject getTokenizationSpecification(ReadableMap tokenizationSpecification) throws JSONException {
    // Double-brace initialization: each anonymous JSONObject subclass calls put in its instance
    // initializer, and the enclosing method declares the JSONException those puts can throw.
    return new JSONObject() {{
      put("type", tokenizationSpecification.getString("type"));
      put("parameters", new JSONObject() {{
        // Gateway keys are copied only when present, so an absent key is left out of the
        // parameters rather than set to null.
        if (tokenizationSpecification.hasKey("gateway")) put("gateway", tokenizationSpecification.getString("gateway"));
        if (tokenizationSpecification.hasKey("gatewayMerchantId")) put("gatewayMerchantId", tokenizationSpecification.getString("gatewayMerchantId"));
        // Whenever a publicKey is given, protocolVersion is fixed to ECv2 next to it.
        if (tokenizationSpecification.hasKey("publicKey")) {
          put("protocolVersion", "ECv2");
          put("publicKey", tokenizationSpecification.getString("publicKey"));
        }
        // The nested "stripe" map is flattened into the two prefixed keys "stripe:publishableKey"
        // and "stripe:version".
        if (tokenizationSpecification.hasKey("stripe")) {
          ReadableMap stripeKeys = tokenizationSpecification.getMap("stripe");
          put("stripe:publishableKey", stripeKeys.getString("publishableKey"));
          put("stripe:version", stripeKeys.getString("version"));
        }
      }});
    }};
  }

  private static JSONObject getCardPaymentMethod(ReadableMap cardPaymentMethod) throws JSONException {
    // Reusing the base card method keeps the payment request's card settings the same as the
    // readiness check, with tokenization added on top.
    JSONObject cardPaymentMethodParams = getBaseCardPaymentMethod(cardPaymentMethod.getArray("allowedCardNetworks").toArrayList(), cardPaymentMethod.getArray("allowedCardAuthMethods").toArrayList());
    cardPaymentMethodParams.put("tokenizationSpecification", getTokenizationSpecification(cardPaymentMethod.getMap("tokenizationSpecification")));
    return cardPaymentMethodParams;
  }

  /**
   * An object describing information requested in a Google Pay payment sheet
   *
   * @return Payment data request object, or null if it could not be built.
   */
  public static JSONObject getPaymentDataRequest(ReadableMap options) {

    try {
      JSONObject paymentDataRequest = getBaseRequest();
      paymentDataRequest.put(
        "allowedPaymentMethods",
        new JSONArray().put(getCardPaymentMethod(options.getMap("cardPaymentMethod"))));
      paymentDataRequest.put("transactionInfo", getTransactionInfo(options.getMap("transaction")));
      paymentDataRequest.put("merchantInfo", getMerchantInfo(options.getString("merchantName")));
      // An email address is always requested.
      paymentDataRequest.put("emailRequired", true);
      // The value arrives as a string and is parsed, so "true" or "TRUE" gives true, while "yes",
      // "1" or null give false.
      paymentDataRequest.put("shippingAddressRequired", Boolean.parseBoolean(options.getString("shippingAddressRequired")));
      // Shipping parameters are always added, even when shippingAddressRequired comes out false.
      JSONObject shippingAddressParams = new JSONObject();
      shippingAddressParams.put("phoneNumberRequired", true);
      ArrayList<Object> allowedCountryCodes = options.getArray("shippingSupportedCountries").toArrayList();
      shippingAddressParams.put(
        "allowedCountryCodes", new JSONArray(allowedCountryCodes));
      paymentDataRequest.put("shippingAddressParameters", shippingAddressParams);

      return paymentDataRequest;
    } catch (JSONException e) {
      // Any JSON failure drops the whole request; callers receive null, not a partial object.
      return null;
    }
  }
}
