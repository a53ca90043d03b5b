/*
 * Runs the shared geofencing scenarios of GeofencingJobsTest against the galrotra GeoFenceModule.
 * Each hook forwards its call unchanged to the module, and serviceClass names the service that the
 * scenarios expect to be involved.
 */
package com.galrotra;

import android.app.Service;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.galrotra.location.GeofenceService;
import com.velledex.GeofencingJobsTest;
import com.velledex.host.JsHost;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceModuleTest extends GeofencingJobsTest {
    private GeoFenceModule module;

    @Override
    protected void createModule() {
        // Gets the module by its JS name from the package, on the shared JsHost context.
        module = (GeoFenceModule) new GeoFencePackage().getModule("GalroTra", JsHost.context());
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
        // The service class that the inherited scenarios check against.
        return GeofenceService.class;
    }
}
