/*
 * Connects Google Pay to JS through two paths. A readiness check asks a fresh PaymentsClient and
 * settles its promise straight from the task. A payment request parks its promise in
 * requestPaymentPromise and lets AutoResolveHelper show the sheet; onActivityResult then settles
 * that promise when a result with this module's request code arrives. setEnvironment picks the
 * wallet environment for every client created afterwards, and production applies until it is
 * called. The constructor's listener registration is what routes activity results here.
 */
package com.elrivia;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONObject;

/**
 * Google Pay for JS as "ElriVia": readiness checks and the payment sheet, whose outcome comes back
 * as an activity result.
 */
public class GooglePayModule extends NativeGooglePaySpec implements ActivityEventListener {
  public static final String NAME = NativeGooglePaySpec.NAME;
  /**
   * Passed to AutoResolveHelper and checked in onActivityResult, so results meant for other
   * listeners are ignored.
   */
  private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;

  private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
  /**
   * Holds only the most recent requestPayment promise, and is cleared once that promise is
   * settled.
   */
  private Promise requestPaymentPromise;

  public GooglePayModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Without this registration onActivityResult is never called, and requestPayment promises
    // would stay pending.
    reactContext.addActivityEventListener(this);
  }

  @Override
  @ReactMethod
  public void setEnvironment(boolean test) {
    // Read each time a client is created, so the choice affects later isReadyToPay and
    // requestPayment calls only.
    environment = test ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION;
  }

  @Override
  @ReactMethod
  public void isReadyToPay(ReadableArray allowedCardNetworks, ReadableArray allowedCardAuthMethods, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity.");
      return;
    }
    // Both JS arrays become plain lists, which PaymentsUtil turns into the JSON that
    // IsReadyToPayRequest parses.
    JSONObject request = PaymentsUtil.getIsReadyToPayRequest(allowedCardNetworks.toArrayList(), allowedCardAuthMethods.toArrayList());
    PaymentsUtil.createPaymentsClient(environment, activity)
      .isReadyToPay(IsReadyToPayRequest.fromJson(request.toString()))
      .addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          // The task's result is the wallet's readiness flag, so JS receives true or false.
          promise.resolve(task.getResult());
        } else {
          promise.reject("IS_READY_TO_PAY_ERROR", task.getException());
        }
      });
  }

  @Override
  @ReactMethod
  public void requestPayment(ReadableMap data, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity.");
      return;
    }
    JSONObject request = PaymentsUtil.getPaymentDataRequest(data);
    // Stored before the sheet opens, so the result that onActivityResult receives can find it.
    requestPaymentPromise = promise;
    AutoResolveHelper.resolveTask(
      PaymentsUtil.createPaymentsClient(environment, activity).loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
      activity, LOAD_PAYMENT_DATA_REQUEST_CODE);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results with another request code, or results arriving when no payment is pending, are left
    // alone.
    if (requestCode != LOAD_PAYMENT_DATA_REQUEST_CODE || requestPaymentPromise == null) {
      return;
    }
    Promise promise = requestPaymentPromise;
    // Cleared before settling, so a repeated result for the same code cannot settle the promise
    // twice.
    requestPaymentPromise = null;
    if (resultCode == Activity.RESULT_OK) {
      promise.resolve(PaymentData.getFromIntent(data).toJson());
    } else if (resultCode == AutoResolveHelper.RESULT_ERROR) {
      Status status = AutoResolveHelper.getStatusFromIntent(data);
      // The Status may be missing from the intent; the generic message is used in that case.
      promise.reject("PAYMENT_ERROR", status == null ? "Payment failed." : status.getStatusMessage());
    } else {
      // Any code other than OK or RESULT_ERROR, such as the user closing the sheet, rejects as
      // cancelled.
      promise.reject("PAYMENT_CANCELLED", "Payment has been cancelled.");
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
