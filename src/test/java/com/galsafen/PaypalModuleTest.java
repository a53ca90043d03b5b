/*
 * Tests PaypalModule.paypalInit through the package name "GalsaFen". A successful call starts
 * PayPalBridgeActivity with its arguments as extras. If the activity cannot be started, JS
 * receives a PaypalErrorEvent carrying a fixed message.
 */
package com.galsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.velledex.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaypalModuleTest {

    private static PaypalModule module() {
        return (PaypalModule) new PaypalPackage().getModule("GalsaFen", JsHost.newContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void paypalInitStartsPayPalBridgeActivityWithTheFlowExtras() {
        // The arguments land in order as the extras token, amount, value, bnplEnabled and
        // bnplFlag, as the assertions below trace.
        module().paypalInit("client-token", "42.50", true, false, true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.velledex.PayPalBridgeActivity", started.getComponent().getClassName());
        assertEquals("client-token", started.getStringExtra("token"));
        assertEquals("42.50", started.getStringExtra("amount"));
        assertTrue(started.getBooleanExtra("value", false));
        assertFalse(started.getBooleanExtra("bnplEnabled", true));
        assertTrue(started.getBooleanExtra("bnplFlag", false));
    }

    @Test
    public void aFailureToStartBecomesPaypalErrorEvent() {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the activity and turning on activity checks makes the start throw instead of
        // being recorded.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "com.velledex.PayPalBridgeActivity"));
        shadowOf(app).checkActivities(true);
        module().paypalInit("client-token", "42.50", true, false, false);
        // The failure reaches JS as the first PaypalErrorEvent, not as an exception thrown to the
        // caller.
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertEquals("Exception thrown while fetching paypal account details.", event.getString("errorMessage"));
    }
}
