/*
 * Lets React Native JavaScript start or reconfigure the ForeSee SDK and record a Griffon start.
 * Both started flags sit in static fields, so they outlive any one module instance. initForesee
 * uses its flag to choose between the start call and the update call, then attaches a session
 * cookie value taken from DataToJSModule's shared library. initGriffon only sets its flag the
 * first time it runs.
 */
package com.velledex.AppConfiguration;

import com.velledex.DataToJSModule;
import com.velledex.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.foresee.sdk.ForeSee;

public class AppConfigurationBridge extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    /**
     * Set only after startWithConfigurationJSON returns without throwing; later calls go to
     * updateConfig instead.
     */
    private static boolean isForeseeStarted = false;

    private static boolean isGriffonStarted = false;

    public static boolean getIsGriffonStarted() {
        return isGriffonStarted;
    }

    public static void setIsGriffonStarted(boolean isGriffonStarted) {
        AppConfigurationBridge.isGriffonStarted = isGriffonStarted;
    }

    public AppConfigurationBridge(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }
    @ReactMethod
    public void initForesee(String configJson) {
        try {
            if(isForeseeStarted) {
                ForeSee.updateConfig(MainApplication.getAppInstance(), configJson);
            } else {
                ForeSee.startWithConfigurationJSON(MainApplication.getAppInstance(), configJson);
                isForeseeStarted = true;
            }
            // Runs on both the start path and the update path, so the qmReplay value is set again
            // on each call.
            ForeSee.addCPPValue("qmReplay", DataToJSModule.dataLibrary.get("qmSessionCookie"));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @ReactMethod
    public void initGriffon(String griffonConfig) {
        try {
            // Repeat calls return early, so the flag is set once while the class stays loaded.
            if (getIsGriffonStarted()) {
                return;
            }
            setIsGriffonStarted(true);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public String getName() {
        return "AppConfigurationBridge";
    }

}
