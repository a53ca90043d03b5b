/*
 * Tests AdobeACCModule, obtained as the ZenvoTo module, with the FCM token supplied by the test
 * and the Adobe calls recorded by the stub classes. In the registration tests, the module asks
 * FirebaseMessaging for a token. answerToken then completes that token and runs the main looper so
 * the module's callbacks settle the TestPromise. The tracking tests pass notification maps and
 * read back what reached CampaignClassic or MobileCore.
 */
package com.zenvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.marketing.mobile.CampaignClassic;
import com.adobe.marketing.mobile.MobileCore;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velledex.host.JsHost;
import com.velledex.host.TestPromise;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The FCM token comes from Google Play services, which this machine lacks: the test answers the Task. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdobeACCModuleTest.ShadowFirebaseMessaging.class,
        instrumentedPackages = "com.google.firebase.messaging")
public class AdobeACCModuleTest {

    /**
     * instrumentedPackages makes Robolectric instrument the Firebase messaging classes, so this
     * shadow's getToken replaces the real one.
     */
    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        static TaskCompletionSource<String> token;

        @Implementation
        protected Task<String> getToken() {
            // Each call makes a new source and only the latest is kept. answerToken therefore
            // completes the most recent request and must run after it.
            token = new TaskCompletionSource<>();
            return token.getTask();
        }
    }

    private AdobeACCModule module;

    @Before
    public void createModule() {
        // newContext also clears JsHost's recorded events. The stub lists are static, so they are
        // cleared here to make index 0 this test's entry.
        module = (AdobeACCModule) new AdobeACCPackage().getModule("ZenvoTo", JsHost.newContext(RuntimeEnvironment.getApplication()));
        CampaignClassic.trackedReceives.clear();
        CampaignClassic.trackedClicks.clear();
        MobileCore.trackedActions.clear();
    }

    private static void answerToken(String value) {
        if (value == null) {
            ShadowFirebaseMessaging.token.setException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
        } else {
            ShadowFirebaseMessaging.token.setResult(value);
        }
        // Task listeners added without an executor run on the main thread, so idling the main
        // looper delivers the answer before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerDevice2ResolvesTheResponseWithTheRegistration() {
        TestPromise promise = new TestPromise();
        module.registerDevice2(JavaOnlyMap.of("customerId", "C-9"), "user-1", promise);
        answerToken("fcm-token");
        JavaOnlyMap result = (JavaOnlyMap) promise.value;
        assertEquals("C-9", result.getString("customerId"));
        // status is false because the CampaignClassic stub answers every registerDevice call with
        // false.
        assertFalse(result.getBoolean("status"));
        assertEquals("fcm-token", result.getString("token"));
        assertEquals("user-1", result.getString("userKey"));
    }

    @Test
    public void aFailedTokenFetchRejectsThePromise() {
        TestPromise promise = new TestPromise();
        module.registerDevice2(null, "user-1", promise);
        // A null value makes answerToken fail the task with an IOException. The response data
        // passed to registerDevice2 is null here.
        answerToken(null);
        assertEquals("not_registered", promise.code);
    }

    @Test
    public void registerDeviceRegistersWithoutResponseData() {
        TestPromise promise = new TestPromise();
        module.registerDevice("user-2", promise);
        answerToken("fcm-token");
        JavaOnlyMap result = (JavaOnlyMap) promise.value;
        // Three keys, where registerDevice2's result also held customerId from its response map.
        assertEquals(3, result.toHashMap().size());
        assertEquals("user-2", result.getString("userKey"));
    }

    @Test
    public void trackNotificationReceivePassesTheIdsOn() {
        module.trackNotificationReceive(JavaOnlyMap.of("_mId", "255", "_dId", "D1"));
        Map<String, String> expected = new HashMap<>();
        expected.put("_mId", "255");
        expected.put("_dId", "D1");
        assertEquals(expected, CampaignClassic.trackedReceives.get(0));
    }

    @Test
    public void trackNotificationClickTracksAnMcPushAsAnAction() {
        module.trackNotificationClick(JavaOnlyMap.of("_mId", "255", "_dId", "D1", "isMcPush", "y"));
        assertEquals("mcTrackAction", MobileCore.trackedActions.get(0).getKey());
        Map<String, String> data = MobileCore.trackedActions.get(0).getValue();
        // The decimal _mId 255 written in base 16 is ff, which is the broadLogId expected here.
        assertEquals("ff", data.get("broadLogId"));
        assertEquals("D1", data.get("deliveryId"));
        assertEquals("2", data.get("action"));
        assertTrue(CampaignClassic.trackedClicks.isEmpty());
    }

    @Test
    public void trackNotificationClickTracksOtherPushesAsClicks() {
        // With isMcPush N, the map goes to trackNotificationClick instead of becoming an action.
        module.trackNotificationClick(JavaOnlyMap.of("_mId", "abc", "_dId", "D1", "isMcPush", "N"));
        assertEquals("abc", CampaignClassic.trackedClicks.get(0).get("_mId"));
        assertTrue(MobileCore.trackedActions.isEmpty());
    }

    @Test
    public void aMissingIdOrANonNumericMcPushIdTracksNothing() {
        JavaOnlyMap noDeliveryId = new JavaOnlyMap();
        noDeliveryId.putString("_mId", "255");
        noDeliveryId.putNull("_dId");
        module.trackNotificationClick(noDeliveryId);
        // The earlier test tracks abc with isMcPush N as a click. So the empty lists here show
        // that uppercase Y is also handled as an McPush, whose non-numeric _mId then tracks
        // nothing. The first call carries a null _dId.
        module.trackNotificationClick(JavaOnlyMap.of("_mId", "abc", "_dId", "D1", "isMcPush", "Y"));
        assertTrue(CampaignClassic.trackedClicks.isEmpty());
        assertTrue(MobileCore.trackedActions.isEmpty());
    }
}
