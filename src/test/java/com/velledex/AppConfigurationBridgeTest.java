/*
 * Tests AppConfigurationBridge and ARToolsBridge as built by VelleDexPackage on a fresh context.
 * Before each test the started flags of the bridge, ForeSee and Griffon are cleared to match a new
 * process. initForesee starts ForeSee on its first call; on a later call it takes the update path,
 * storing the new configuration and refreshing the qmReplay value from DataToJSModule.dataLibrary.
 * initGriffon stays started after repeated calls.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.foresee.sdk.ForeSee;
import com.velledex.AppConfiguration.AppConfigurationBridge;
import com.velledex.ARTools.ARToolsBridge;
import com.velledex.host.JsHost;
import com.velledex.host.TestPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationBridgeTest {
    private AppConfigurationBridge configuration;
    private ARToolsBridge arTools;

    @Before
    public void createModules() {
        // a new process: nothing started yet
        ReflectionHelpers.setStaticField(AppConfigurationBridge.class, "isForeseeStarted", false);
        // ForeSee's own started flag, cleared separately from the bridge's flag.
        ReflectionHelpers.setStaticField(ForeSee.class, "started", false);
        AppConfigurationBridge.setIsGriffonStarted(false);
        // The package makes all its modules at once; the loop keeps the two under test.
        for (NativeModule m : new VelleDexPackage().createNativeModules(JsHost.newContext(RuntimeEnvironment.getApplication()))) {
            if (m instanceof AppConfigurationBridge) {
                configuration = (AppConfigurationBridge) m;
            } else if (m instanceof ARToolsBridge) {
                arTools = (ARToolsBridge) m;
            }
        }
    }

    @Test
    public void initForeseeStartsThenUpdatesWithTheReplayCookie() {
        DataToJSModule.dataLibrary.put("qmSessionCookie", "cookie-1");
        configuration.initForesee("{\"clientId\":\"first\"}");
        assertTrue(ForeSee.isStarted());
        // The replay value comes from the qmSessionCookie entry in dataLibrary at call time.
        assertEquals("cookie-1", ForeSee.getCPPValue("qmReplay"));

        // Only ForeSee's flag is cleared; the bridge's flag stays set, so the next call updates
        // rather than starts.
        ReflectionHelpers.setStaticField(ForeSee.class, "started", false);
        DataToJSModule.dataLibrary.put("qmSessionCookie", "cookie-2");
        configuration.initForesee("{\"clientId\":\"second\"}");
        assertFalse(ForeSee.isStarted());
        assertEquals("{\"clientId\":\"second\"}", ForeSee.getConfiguration());
        // The update path stores the new configuration and the new cookie without starting
        // ForeSee.
        assertEquals("cookie-2", ForeSee.getCPPValue("qmReplay"));
    }

    @Test
    public void initGriffonTakesEffectOnce() {
        configuration.initGriffon("{}");
        assertTrue(AppConfigurationBridge.getIsGriffonStarted());
        configuration.initGriffon("{}");
        // A second initGriffon leaves the flag set.
        assertTrue(AppConfigurationBridge.getIsGriffonStarted());
    }

    @Test
    public void arCoreAvailabilitySettlesWithWhetherThisDeviceIsSupported() {
        TestPromise promise = new TestPromise();
        arTools.getARCoreAvailability(promise);
        // Robolectric's device is treated as unsupported, so the promise resolves false rather
        // than rejecting.
        assertEquals(false, promise.value);
    }
}
