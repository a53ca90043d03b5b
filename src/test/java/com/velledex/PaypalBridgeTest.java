package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.velledex.host.JsHost;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PaypalBridgeTest {
    /** A client token whose configuration URL is a closed port on this machine. */
    static final String CLIENT_TOKEN = Base64.encodeToString(
            "{\"authorizationFingerprint\":\"fingerprint\",\"configUrl\":\"http://127.0.0.1:9/configuration\"}"
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    private MainActivity activity;
    private PaypalBridge bridge;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (NativeModule m : new VelleDexPackage().createNativeModules(JsHost.context())) {
            if (m instanceof PaypalBridge) {
                bridge = (PaypalBridge) m;
            }
        }
    }

    private BraintreeFragment fragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BraintreeFragment) {
                return (BraintreeFragment) f;
            }
        }
        throw new AssertionError("no BraintreeFragment on MainActivity");
    }

    @Test
    public void nonceBecomesPaypalResponseEvent() throws Exception {
        bridge.paypalInit(CLIENT_TOKEN, "25.00");
        PayPalAccountNonce nonce = PayPalAccountNonce.fromJson("{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"description\":\"PayPal\",\"isDefault\":false,\"details\":{"
                + "\"email\":\"ann@example.com\",\"payerInfo\":{\"payerId\":\"P1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\","
                + "\"phone\":\"5550100\",\"billingAddress\":{\"line1\":\"1 Main St\",\"city\":\"Nashville\",\"state\":\"TN\","
                + "\"postalCode\":\"37201\",\"countryCode\":\"US\"},\"shippingAddress\":{\"recipientName\":\"Ann Lee\","
                + "\"line1\":\"2 Oak Ave\",\"city\":\"Brentwood\",\"state\":\"TN\",\"postalCode\":\"37027\",\"countryCode\":\"US\"}}}}]}");
        ReflectionHelpers.callInstanceMethod(fragment(), "postCallback", ClassParameter.from(PaymentMethodNonce.class, nonce));

        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalResponseEvent").get(0);
        assertEquals("fake-paypal-nonce", event.getString("nonce"));
        assertEquals("ann@example.com", event.getString("email"));
        assertEquals("Nashville", event.getString("locality"));
        assertEquals("Ann Lee", event.getString("shippingRecipientName"));
        assertEquals("US", event.getString("shippingCountryCode"));
    }

    @Test
    public void cancelBecomesPaypalErrorEvent() {
        bridge.paypalInit(CLIENT_TOKEN, "25.00");
        ReflectionHelpers.callInstanceMethod(fragment(), "postCancelCallback", ClassParameter.from(int.class, 13591));
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertTrue(event.getString("errorMessage").startsWith("Invalid arguement exception"));
    }

    @Test
    public void invalidTokenBecomesPaypalErrorEvent() {
        bridge.paypalInit("not a token", "25.00");
        assertEquals(1, JsHost.emitted("PaypalErrorEvent").size());
        assertTrue(JsHost.emitted("PaypalResponseEvent").isEmpty());
    }
}
