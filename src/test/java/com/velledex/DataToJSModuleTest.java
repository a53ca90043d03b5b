/*
 * Tests DataToJSModule, whose static dataLibrary holds string values for JS. getString answers a
 * stored value through its callback, or an empty string for a key never stored. The static
 * updateAndNotify both stores the value and emits NativeDataUpdateEvent with the key mapped to
 * that value.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.velledex.host.JsHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataToJSModuleTest {

    private static String getString(DataToJSModule module, String key) {
        List<Object> answers = new ArrayList<>();
        // Captures the callback's first argument, which is the answered string.
        Callback callback = args -> answers.add(args[0]);
        module.getString(key, callback);
        return (String) answers.get(0);
    }

    @Test
    public void getStringAnswersTheStoredValueOrEmpty() {
        DataToJSModule module = new DataToJSModule(JsHost.newContext(RuntimeEnvironment.getApplication()));
        DataToJSModule.dataLibrary.put("cartCount", "3");
        assertEquals("3", getString(module, "cartCount"));
        // A key that was never stored answers the empty string, not null.
        assertEquals("", getString(module, "neverStored"));
    }

    @Test
    public void updateAndNotifyStoresAndEmitsTheKey() {
        DataToJSModule module = new DataToJSModule(JsHost.newContext(RuntimeEnvironment.getApplication()));
        // Called statically, yet the value is visible through the module instance because
        // dataLibrary is shared.
        DataToJSModule.updateAndNotify("qmSessionCookie", "abc123");
        assertEquals("abc123", getString(module, "qmSessionCookie"));
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("NativeDataUpdateEvent").get(0);
        // The event map uses the updated key as its field name.
        assertEquals("abc123", event.getString("qmSessionCookie"));
    }
}
