/*
 * Runs PayPalBridgeActivity against a local PayPalGateway that records each request as its path
 * followed by its body, and that approves or declines. The launch intent carries the client token,
 * amount and Pay Later flags; the outcome reaches JS as "PaypalResponseEvent" or
 * "PaypalErrorEvent" through JsHost. Tests wait with PayPalGateway.await until an event or started
 * activity appears before they assert.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.velledex.host.JsHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** PayPalBridgeActivity against the Braintree gateway stand-in on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class PayPalBridgeActivityTest {
    private PayPalGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // A new gateway per test, stopped in stopGateway; a new JsHost context gives the activity
        // a React context to emit on.
        gateway = new PayPalGateway();
        JsHost.newContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * The component is set explicitly, and bnplEnabled is always true, so bnplFlag alone selects
     * the checkout flow (true) or the vault flow (false).
     */
    private Intent intent(boolean bnplFlag) {
        return new Intent().setClassName("com.velledex", "com.velledex.PayPalBridgeActivity")
                .putExtra("token", gateway.clientToken).putExtra("amount", "42.50").putExtra("value", true)
                .putExtra("bnplEnabled", true).putExtra("bnplFlag", bnplFlag);
    }

    private static void awaitError() throws InterruptedException {
        PayPalGateway.await(() -> !JsHost.emitted("PaypalErrorEvent").isEmpty());
    }

    @Test
    public void browserSwitchReturnIsHandedToPayPalAndItsNonceSentToJs() throws Exception {
        gateway.approve = true;
        ActivityController<PayPalBridgeActivity> controller =
                Robolectric.buildActivity(PayPalBridgeActivity.class, intent(false)).setup();
        PayPalGateway.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        // With approve set, the flow starts a browser activity on the gateway's approval URL.
        assertTrue(browser.getData().toString().startsWith("https://paypal.test/agreements/approve"));

        // A new intent on the app's return scheme, delivered between pause and resume as on a
        // browser return, hands the success URL to the PayPal library.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("com.velledex.paypalbridge://onetouch/v1/success?token=EC-7&ba_token=BA-7"))).resume();
        PayPalGateway.await(() -> !JsHost.emitted("PaypalResponseEvent").isEmpty());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalResponseEvent").get(0);
        assertEquals("fake-paypal-nonce", event.getString("nonce"));
        assertEquals("P1", event.getString("payerId"));
        assertEquals("37201", event.getString("postalCode"));
        assertEquals("Brentwood", event.getString("shippingLocality"));
        // The nonce, payer and shipping fields come back from the gateway, and the activity
        // finishes after emitting.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutBnplTheVaultFlowRunsAndADeclineFinishesWithTheLibraryMessage() throws Exception {
        PayPalBridgeActivity activity = Robolectric.buildActivity(PayPalBridgeActivity.class, intent(false)).create().get();
        awaitError();
        // The first request is the billing-agreement setup, which shows the vault flow ran.
        assertTrue(gateway.requests.get(0), gateway.requests.get(0).startsWith("/v1/paypal_hermes/setup_billing_agreement"));
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        // The event carries the library's own message with the gateway's decline text, while the
        // user is shown a fixed toast.
        assertEquals("Exception thrown while fetching paypal account details: Declined by the test gateway",
                event.getString("errorMessage"));
        assertEquals("Error: Something went wrong, please try another payment method.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBnplTheCheckoutFlowAsksForTheAmountInUsdWithPayLater() throws Exception {
        Robolectric.buildActivity(PayPalBridgeActivity.class, intent(true)).create();
        awaitError();
        String request = gateway.requests.get(0);
        assertTrue(request, request.startsWith("/v1/paypal_hermes/create_payment_resource"));
        // The recorded request is a path, a space, then the JSON body, so the body is everything
        // after the first space.
        JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
        assertEquals("42.50", body.getString("amount"));
        assertEquals("USD", body.getString("currency_iso_code"));
        assertEquals("authorize", body.getString("intent"));
        // The amount is passed through unchanged as "42.50", in USD, with intent "authorize" and
        // Pay Later offered.
        assertTrue(body.getBoolean("offer_pay_later"));
    }

    @Test
    public void anIntentForAnotherComponentFails() {
        // An intent whose component is not PayPalBridgeActivity must fail before any request is
        // sent: one error event, then finish.
        Intent other = intent(false).setComponent(new ComponentName("com.velledex", "com.velledex.MainActivity"));
        ActivityController<PayPalBridgeActivity> controller = Robolectric.buildActivity(PayPalBridgeActivity.class, other).create();
        assertEquals(1, JsHost.emitted("PaypalErrorEvent").size());
        assertTrue(controller.get().isFinishing());
        assertTrue(gateway.requests.isEmpty());
    }

    @Test
    public void aSetupFailureWithoutAReactContextStillFinishes() {
        // With no React context there is nowhere to emit to; both a missing token and a wrong
        // component must still finish the activity.
        ReflectionHelpers.setStaticField(JsHost.class, "context", null);
        Intent noToken = intent(false);
        noToken.removeExtra("token");
        assertTrue(Robolectric.buildActivity(PayPalBridgeActivity.class, noToken).create().get().isFinishing());
        Intent other = intent(false).setComponent(new ComponentName("com.velledex", "com.velledex.MainActivity"));
        assertTrue(Robolectric.buildActivity(PayPalBridgeActivity.class, other).create().get().isFinishing());
    }
}
