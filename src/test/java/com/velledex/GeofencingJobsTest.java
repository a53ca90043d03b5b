/*
 * Shared tests for one geofencing module and its GeofenceService, run through a subclass that maps
 * the abstract hooks onto that version's module and service class. Module calls run on a
 * Robolectric MainActivity. The resulting service starts are replayed by hand, and location fixes
 * are delivered straight into the LocationCallback fields the service holds. Results are read back
 * from three places: the fences persisted through PreferenceUtil, the alarms scheduled with
 * AlarmManager, and the "onSessionConnect" events recorded by JsHost. Permission dialogs are
 * answered by hand: request code 201 belongs to requestLocationPermission and 200 to addGeofence.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velledex.host.JsHost;
import com.velledex.host.TestPromise;
import com.velledex.location.FenceModel;
import com.velledex.location.PreferenceUtil;

import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of one geofencing module with its GeofenceService; each version runs them through its
 * own subclass. Google Play's fused location provider is answered at the LocationCallback the
 * service registers.
 */
public abstract class GeofencingJobsTest {
    /**
     * This one array serves both to grant the permission in the shadow application and as the
     * permissions list in each simulated dialog result.
     */
    static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Application app;

    /**
     * Called at the end of startApp, after MainActivity is set up, so the module is built against
     * a live activity.
     */
    protected abstract void createModule();

    protected abstract void initNotification(ReadableMap payload);

    protected abstract void requestLocationPermission(boolean force, Promise promise);

    protected abstract void addGeofence(ReadableMap fence, int duration);

    protected abstract void updateGeofencesData(ReadableMap obj, String refId);

    protected abstract void removeGeoFenceWithRegion(String json);

    protected abstract void testNotify();

    /**
     * runStartedServices checks every queued start against this class before building the service.
     */
    protected abstract Class<? extends Service> serviceClass();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = RuntimeEnvironment.getApplication();
        createModule();
    }

    /**
     * The two radii give two stored fences per key, named key-radius, for example "A12-7-100" and
     * "A12-7-500"; "data" carries the key as orderId so later asserts can tell fences apart.
     */
    static JavaOnlyMap fence(String key) {
        return JavaOnlyMap.of("key", key, "latitude", 40.0, "longitude", -75.0,
                "data", "{\"orderId\":\"" + key + "\"}", "value", "Store 7", "radius", JavaOnlyArray.of(100, 500));
    }

    Map<String, FenceModel> storedFences() {
        // Each call reads the persisted map again, so asserts see what was written to storage, not
        // a service's in-memory copy.
        return new PreferenceUtil().getFences(app);
    }

    /** Runs every start the app asked for through a new service, as Android would; the last one. */
    Service runStartedServices() {
        // Each start is delivered to a freshly built service, as a new process would receive it;
        // the result is null when nothing was queued.
        Service service = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(serviceClass().getName(), intent.getComponent().getClassName());
            ServiceController<? extends Service> sc = Robolectric.buildService(serviceClass(), intent).create();
            sc.startCommand(0, 1);
            service = sc.get();
        }
        return service;
    }

    /** Answers the last permission request of the activity as the user would. */
    protected void answerPermission(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Granting in the shadow before delivering the result mirrors the system, where the
        // permission is already held when the callback arrives.
        if (grant) {
            shadowOf(app).grantPermissions(FINE);
        }
        activity.onRequestPermissionsResult(requestCode, FINE,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Closing the system dialog takes the activity through pause and resume, so the same pair
        // is replayed here.
        controller.pause().resume();
    }

    static void fix(Service service, String callbackField, double lat, double lng, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // The callback is read by its field name from the service, so a renamed field breaks these
        // tests rather than the app.
        LocationCallback callback = ReflectionHelpers.getField(service, callbackField);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Idling the main looper runs any work the callback posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void testNotifyEmitsOnSessionConnectAfterInitNotification() {
        JavaOnlyMap on = JavaOnlyMap.of("notify", true, "title", "t", "description", "d");
        // Each of start, stop, enter and exit carries its own notify flag; testNotify must still
        // emit once the payload is stored.
        initNotification(JavaOnlyMap.of("channel", JavaOnlyMap.of("title", "Pickup", "description", "Orders"),
                "start", on, "stop", JavaOnlyMap.of("notify", false), "enter", on, "exit", on));
        testNotify();
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("onSessionConnect").get(0);
        assertEquals("TestNotify", event.getString("title"));
        assertEquals("Callback worked", event.getString("content"));
    }

    @Test
    public void permissionGrantedResolvesGranted() {
        TestPromise promise = new TestPromise();
        requestLocationPermission(false, promise);
        answerPermission(201, true);
        assertEquals("PERMISSION_GRANTED", promise.value);
    }

    @Test
    public void denialIsRememberedUntilForced() {
        TestPromise denied = new TestPromise();
        requestLocationPermission(false, denied);
        answerPermission(201, false);
        assertEquals("PERMISSION_DENIED", denied.value);
        // The request made here is kept so the test can later check that no new dialog was shown.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        TestPromise blocked = new TestPromise();
        requestLocationPermission(false, blocked);
        // After a denial, a non-forced request resolves BLOCKED without asking again.
        assertEquals("PERMISSION_BLOCKED", blocked.value);
        shadowOf(app).grantPermissions(FINE);
        TestPromise grantedMeanwhile = new TestPromise();
        requestLocationPermission(false, grantedMeanwhile);
        // If the permission was granted meanwhile, a non-forced request resolves GRANTED, also
        // without a dialog, as the identity check below proves.
        assertEquals("PERMISSION_GRANTED", grantedMeanwhile.value);
        assertTrue(asked == shadowOf(activity).getLastRequestedPermission());

        TestPromise forced = new TestPromise();
        // Only force=true shows the dialog again after a denial.
        requestLocationPermission(true, forced);
        answerPermission(201, true);
        assertEquals("PERMISSION_GRANTED", forced.value);
    }

    @Test
    public void aCancelledPermissionDialogCountsAsDenied() {
        TestPromise promise = new TestPromise();
        requestLocationPermission(false, promise);
        // Empty permission and result arrays are what a dismissed dialog delivers; the module must
        // treat them as a denial.
        activity.onRequestPermissionsResult(201, new String[0], new int[0]);
        controller.pause().resume();
        assertEquals("PERMISSION_DENIED", promise.value);

        addGeofence(fence("A12-7"), 60_000);
        // The same empty answer to an addGeofence request (code 200) must start no service.
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void addGeofenceStoresOneFencePerRadiusWithItsExpiryAlarm() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 3_600_000);
        runStartedServices();
        // One fence of radius 100 and 500 becomes two stored fences, and each one's data gets its
        // own name as "geofenceIdentifier".
        assertEquals(new TreeSet<>(java.util.Arrays.asList("A12-7-100", "A12-7-500")), new TreeSet<>(storedFences().keySet()));
        FenceModel stored = storedFences().get("A12-7-500");
        assertEquals(500, stored.getRadius());
        assertEquals("A12-7-500", new JSONObject(stored.getData()).getString("geofenceIdentifier"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms, one per stored fence, each set for expiry.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void addGeofenceWithoutPermissionAsksAndAddsOnGrantOnly() {
        // Without the permission, nothing starts until the dialog is answered, and a denial drops
        // the pending fence.
        addGeofence(fence("A12-7"), 60_000);
        assertNull(shadowOf(app).getNextStartedService());
        answerPermission(200, false);
        assertNull(shadowOf(app).getNextStartedService());

        addGeofence(fence("B3-9"), 60_000);
        answerPermission(200, true);
        runStartedServices();
        // Only B3-9, the fence pending when access was granted, is added, and it yields two stored
        // entries, one per radius.
        assertEquals(2, storedFences().size());
    }

    @Test
    public void addGeofenceMissingAKeyAddsNothing() {
        shadowOf(app).grantPermissions(FINE);
        // This map has no "value" key, and that alone must stop the whole add.
        JavaOnlyMap noValue = JavaOnlyMap.of("key", "A12-7", "latitude", 40.0, "longitude", -75.0,
                "data", "{}", "radius", JavaOnlyArray.of(100));
        addGeofence(noValue, 60_000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateGeofencesDataReplacesDataButKeepsEachIdentifier() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        addGeofence(fence("A123-2"), 60_000);
        runStartedServices();
        // The reference "A12" must touch both A12-7 fences but not A123-2, so matching on a bare
        // string prefix would fail here.
        updateGeofencesData(JavaOnlyMap.of("data", "{\"status\":\"ready\"}"), "A12");
        for (String key : new String[]{"A12-7-100", "A12-7-500"}) {
            JSONObject data = new JSONObject(storedFences().get(key).getData());
            assertEquals("ready", data.getString("status"));
            // The new data replaces the old, but each fence's own "geofenceIdentifier" is put back
            // into it.
            assertEquals(key, data.getString("geofenceIdentifier"));
        }
        assertEquals("A123-2", new JSONObject(storedFences().get("A123-2-100").getData()).getString("orderId"));
    }

    @Test
    public void removeGeoFenceWithRegionCancelsTheOrderAndStopsTheService() {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        runStartedServices();
        // Without an orderId nothing is cancelled and no service is started.
        removeGeoFenceWithRegion("{\"STORENUM\":\"7\"}");
        assertNull(shadowOf(app).getNextStartedService());

        // With orderId "A12" and STORENUM "7", the order A12-7 is cancelled; its two fences go,
        // and with none left the service stops itself.
        removeGeoFenceWithRegion("{\"orderId\":\"A12\",\"STORENUM\":\"7\"}");
        Service service = runStartedServices();
        assertTrue(storedFences().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFenceAddedAfterALocationUpdateCanStillBeCancelled() {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        // Unlike runStartedServices, every later start goes to this one running instance with
        // rising start ids, so whatever the service keeps in memory carries over between starts.
        ServiceController<? extends Service> running = Robolectric.buildService(serviceClass(),
                shadowOf(app).getNextStartedService()).create();
        running.startCommand(0, 1);
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        fix(running.get(), "lessFrequentLocationCallback", 41.0, -75.0, 20);

        addGeofence(fence("B3-9"), 60_000);
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // The cancel for B3-9 arrives after a location update has already run on this instance,
        // and it must still remove B3-9's fences.
        removeGeoFenceWithRegion("{\"orderId\":\"B3\",\"STORENUM\":\"9\"}");
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("A12-7-100", "A12-7-500")), new TreeSet<>(storedFences().keySet()));
    }

    @Test
    public void aFenceCancelledAfterALocationUpdateIsNotWrittenBackByTheNextFix() {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        addGeofence(fence("B3-9"), 60_000);
        Service service = runStartedServices();
        // The first fix lets the service take its copy of both orders before B3-9 is cancelled.
        fix(service, "lessFrequentLocationCallback", 41.0, -75.0, 20);

        removeGeoFenceWithRegion("{\"orderId\":\"B3\",\"STORENUM\":\"9\"}");
        runStartedServices();
        // A fix on the frequent callback after the cancel must not write B3-9's fences back to
        // storage.
        fix(service, "locationCallback", 41.0, -75.0, 20);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("A12-7-100", "A12-7-500")), new TreeSet<>(storedFences().keySet()));
    }

    @Test
    public void accurateFixInsideAFenceNotifiesJsOnce() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        Service service = runStartedServices();
        // A point 0.0003 degrees of latitude north of the fence, about 33 m, lies inside both
        // radii; at 80 m accuracy neither callback may notify.
        fix(service, "lessFrequentLocationCallback", 40.0003, -75.0, 80);
        fix(service, "locationCallback", 40.0003, -75.0, 80);
        assertTrue(JsHost.emitted("onSessionConnect").isEmpty());

        // At 20 m accuracy the same point enters both fences, the 100 m and the 500 m, so two
        // events are emitted.
        fix(service, "locationCallback", 40.0003, -75.0, 20);
        assertEquals(2, JsHost.emitted("onSessionConnect").size());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("onSessionConnect").get(0);
        assertEquals("40.0003", event.getString("userLat"));
        assertEquals("Attention", event.getString("title"));
        assertEquals("You are at Store 7", event.getString("content"));
        // "mdata" carries the fence's stored data, so the orderId set by fence() comes back here.
        assertEquals("A12-7", new JSONObject(event.getString("mdata")).getString("orderId"));
        assertEquals(FenceModel.STATE_IN, storedFences().get("A12-7-100").getState());

        // The fence is now stored as STATE_IN, so a second fix at the same spot emits nothing new.
        fix(service, "locationCallback", 40.0003, -75.0, 20);
        assertEquals(2, JsHost.emitted("onSessionConnect").size());
    }

    @Test
    public void expiryAlarmCancelsItsFence() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        addGeofence(fence("A12-7"), 60_000);
        runStartedServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Firing each expiry alarm's PendingIntent by hand, then idling the looper, delivers
            // it as its due time would.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The alarms only queue service starts, so those starts have to run before the stored
        // fences are checked.
        runStartedServices();
        assertTrue(storedFences().isEmpty());
    }
}
