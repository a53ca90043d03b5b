/*
 * Turns a JavaScript call into the launch of an Android activity, with the call's arguments
 * carried as intent extras. A failed launch is reported back to JavaScript as an event. The React
 * context is kept in an instance field for launching and in a static field for error events. The
 * listener hooks only log.
 */
package com.galsafen;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PaypalModule extends NativePaypalSpec {
  /**
   * Non-final static string holding the same value as the parent's constant; getName returns this
   * field.
   */
  public static String NAME = "GalsaFen";
  private ReactApplicationContext thisReactContext;
  /**
   * Overwritten by each construction, so error events use the context of the most recently built
   * module.
   */
  private static ReactApplicationContext tempContext;
  private static Activity context;

  public PaypalModule(ReactApplicationContext reactContext) {
    super(reactContext);
    thisReactContext = reactContext;
    tempContext = reactContext;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  @ReactMethod
  public void paypalInit(String clientToken, String gateway, boolean payPalGeneralEnabled, boolean payPalBnplEnabled, boolean isBnplEnabled) {
    try {
      startPaypalActivity(clientToken,gateway,payPalGeneralEnabled, payPalBnplEnabled, isBnplEnabled);
    } catch (Exception e) {
      sendErrorEvent(
        tempContext,
        "PaypalErrorEvent",
        "Exception thrown while fetching paypal account details."
      );
    }
  }

  private void startPaypalActivity(String clientToken, String gateway,boolean payPalGeneralEnabled, boolean payPalBnplEnabled, boolean isBnplEnabled) {
    Intent intent = new Intent();
    // The activity is looked up by a class-name string inside the host app's package. If it is not
    // declared there, startActivity throws, which paypalInit catches.
    intent.setClassName(
      thisReactContext.getPackageName(),
      "com.velledex.PayPalBridgeActivity"
    );
    // Required because the launch comes from an application context rather than an Activity;
    // Android rejects such starts without this flag.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("token", clientToken);
    // Extra keys differ from parameter names: gateway travels as "amount" and payPalGeneralEnabled
    // as "value", so the receiving activity must read these keys.
    intent.putExtra("amount", gateway);
    intent.putExtra("value", payPalGeneralEnabled);
    intent.putExtra("bnplEnabled", payPalBnplEnabled);
     intent.putExtra("bnplFlag", isBnplEnabled);
    thisReactContext.startActivity(intent);
  }



  private static void sendErrorEvent(
    ReactContext reactContext,
    String eventName,
    String errorMessage
  ) {
    // The payload holds a single errorMessage key, delivered to JavaScript listeners registered
    // for eventName.
    WritableMap params = Arguments.createMap();
    params.putString("errorMessage", errorMessage);
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  @Override
  public void addListener(String eventName) {
    Log.d("PaypalModule", eventName);
  }

  @Override
  public void removeListeners(double count) {
   Log.d("PaypalModule", count+"");


  }

}
