/*
 * Runs the inherited GeofencingJobsTest cases against RNSimpleNativeGeofencingModule. Each
 * protected hook is forwarded unchanged to the module method of the same name, and serviceClass
 * names GeofenceService.
 */
package com.velledex;

import android.app.Service;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.velledex.host.JsHost;
import com.velledex.location.GeofenceService;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNSimpleNativeGeofencingModuleTest extends GeofencingJobsTest {
    private RNSimpleNativeGeofencingModule module;

    @Override
    protected void createModule() {
        // The module is found by its JS name and then cast. If no module has that name, module
        // stays null and each forwarded call fails with a NullPointerException.
        for (NativeModule m : new VelleDexPackage().createNativeModules(JsHost.context())) {
            if (m.getName().equals("RNSimpleNativeGeofencingModule")) {
                module = (RNSimpleNativeGeofencingModule) m;
            }
        }
    }

    @Override
    protected void initNotification(ReadableMap payload) {
        module.initNotification(payload);
    }

    @Override
    protected void requestLocationPermission(boolean force, Promise promise) {
        module.requestLocationPermission(force, promise);
    }

    @Override
    protected void addGeofence(ReadableMap fence, int duration) {
        module.addGeofence(fence, duration);
    }

    @Override
    protected void updateGeofencesData(ReadableMap obj, String refId) {
        module.updateGeofencesData(obj, refId);
    }

    @Override
    protected void removeGeoFenceWithRegion(String json) {
        module.removeGeoFenceWithRegion(json);
    }

    @Override
    protected void testNotify() {
        module.testNotify();
    }

    @Override
    protected Class<? extends Service> serviceClass() {
        return GeofenceService.class;
    }
}
