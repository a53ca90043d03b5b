/*
 * Starts the app the way a launcher does and checks the result. The running application must be
 * MainApplication's instance, and SplashScreen must start MainActivity and then finish.
 * MainActivity, built from that same intent, must expose the VelleDex component. moduleNames then
 * gathers, package by package from the React instance manager, the names under which JS reaches
 * native modules. Those names are printed and checked against a fixed list.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.velledex.host.JsHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher would: MainApplication, then SplashScreen, then the MainActivity it
 * opens. Prints the JS component name and every native module JS can reach, by name.
 * Run alone with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** The names JS reaches the app's modules by, package by package. */
    static List<String> moduleNames(ReactInstanceManager manager, ReactApplicationContext context) {
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : manager.getPackages()) {
            // A TurboReactPackage reports its names from the keys of its module-info map, so its
            // modules are not built. Other packages build their modules with the given context and
            // report each getName.
            if (reactPackage instanceof TurboReactPackage) {
                names.addAll(((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    names.add(module.getName());
                }
            }
        }
        return names;
    }

    @Test
    public void startsSplashThenMainActivityWithTheAppModules() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, MainApplication.getAppInstance());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's intent, as on the launcher path. setup starts the React root,
        // which creates the JsHost context passed in below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        List<String> modules = moduleNames(manager, JsHost.context());

        System.out.println("JS component: " + main.get().getMainComponentName());
        for (String name : modules) {
            System.out.println("native module: " + name);
        }
        assertEquals("VelleDex", main.get().getMainComponentName());
        for (String name : new String[]{"NativeAppDataStore", "PaypalBridge", "GigyaBridge", "ARToolsBridge",
                "AppConfigurationBridge", "RNSimpleNativeGeofencingModule", "DralefenBridge", "GalroTra", "GalsaFen",
                "ElriVia", "SelneVo", "ZenvoTo"}) {
            // The name is the failure message, so a missing module is reported by name. Modules
            // not in this list may also be present.
            assertTrue(name, modules.contains(name));
        }
    }
}
