/*
 * Keeps a static string map that native code writes and JavaScript reads through the React Native
 * module NativeAppDataStore. updateAndNotify stores a value and emits it as a
 * NativeDataUpdateEvent, and getString answers through a callback. The map and the context are
 * static, so all instances share them.
 */
package com.velledex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class DataToJSModule extends ReactContextBaseJavaModule {
    public static  Map<String, String> dataLibrary = new HashMap<String, String>();
    static ReactApplicationContext activeContext;

    DataToJSModule(ReactApplicationContext context) {
        super(context);
        // The put below is this if's body, so qmSessionCookie is seeded with an empty string only
        // while the map is empty, and later instances keep stored values.
        if(dataLibrary.size() == 0)
        //Initial values
        dataLibrary.put("qmSessionCookie","");
        DataToJSModule.activeContext = context;
    }

    public static void updateAndNotify(String key, String value){
        dataLibrary.put(key, value);
        WritableMap params = Arguments.createMap();
        params.putString(key, value);
        activeContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("NativeDataUpdateEvent", params);
    }

    @ReactMethod
    public void getString(String key, Callback cb){
        // A missing key yields an empty string, so JS cannot tell an absent key from a stored
        // empty value.
        if(dataLibrary.containsKey(key))
            cb.invoke(dataLibrary.get(key));
        else
            cb.invoke("");

    }


    @Override
    public String getName() {
        return "NativeAppDataStore";
    }


}
