/*
 * Drives PaypalBridge through the PayPal billing-agreement flow against PayPalGateway and checks
 * the events it emits through JsHost. Before each test, a gateway that approves by default and a
 * MainActivity are started. Starting MainActivity creates the JsHost context the bridge is built
 * on. One activity that handles https is registered so the approval link can open. A helper runs
 * the flow as far as the browser and then feeds back a return link, after which each test waits
 * for a response or error event.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.braintreepayments.api.BraintreeBrowserSwitchActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.velledex.host.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PaypalBridge (Braintree 3) against the Braintree gateway stand-in on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class PaypalBridgeTest {
    private PayPalGateway gateway;
    private ActivityController<MainActivity> main;
    private PaypalBridge bridge;

    @Before
    public void startApp() throws Exception {
        gateway = new PayPalGateway();
        // Approval is the default. The decline test switches it off before it calls the bridge.
        gateway.approve = true;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // a browser, which this machine lacks: one app that opens https links
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A VIEW filter with the DEFAULT and BROWSABLE categories on the https scheme, so an https
        // approval link resolves to the browser component registered below.
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addDataScheme("https");
        shadowOf(main.get().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.get().getPackageManager()).addIntentFilterForActivity(browser, https);
        // MainActivity must be set up before this line, because its start is what creates
        // JsHost.context(). If the list holds no PaypalBridge, bridge stays null.
        for (NativeModule m : new VelleDexPackage().createNativeModules(JsHost.context())) {
            if (m instanceof PaypalBridge) {
                bridge = (PaypalBridge) m;
            }
        }
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Runs paypalInit up to the browser, then the browser returns to the app on this PayPal path. */
    private void approveInBrowserAndReturnTo(String path) throws InterruptedException {
        bridge.paypalInit(gateway.clientToken, "25.00");
        PayPalGateway.await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // This consumes the intent that was only peeked during the wait. Its data must be the
        // approvalUrl the gateway answered with.
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(browser.getData().toString().startsWith("https://paypal.test/agreements/approve"));
        // The first recorded request must be the agreement setup, because configuration fetches
        // are not recorded.
        assertTrue(gateway.requests.get(0).startsWith("/v1/paypal_hermes/setup_billing_agreement"));

        // A return link on the app's braintree scheme that carries the BA-7 token from the
        // approval URL. The path is success or cancel.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.velledex.braintree://onetouch/v1/" + path
                + "?token=EC-7&ba_token=BA-7")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Proves the manifest routes this return link to Braintree's browser-switch activity
        // before that activity is started with it.
        assertEquals(BraintreeBrowserSwitchActivity.class.getName(),
                main.get().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        Robolectric.buildActivity(BraintreeBrowserSwitchActivity.class, back).create();
        // Pausing and resuming main plays the app's return to the foreground after the browser.
        main.pause().resume();
    }

    @Test
    public void approvedAgreementBecomesPaypalResponseEvent() throws Exception {
        approveInBrowserAndReturnTo("success");
        // approve is still true, so the tokenize call answers with ACCOUNT. locality comes from
        // the billing address, and the shipping fields come from the shipping address.
        PayPalGateway.await(() -> !JsHost.emitted("PaypalResponseEvent").isEmpty());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalResponseEvent").get(0);
        assertEquals("fake-paypal-nonce", event.getString("nonce"));
        assertEquals("P1", event.getString("payerId"));
        assertEquals("ann@example.com", event.getString("email"));
        assertEquals("Nashville", event.getString("locality"));
        assertEquals("Ann Lee", event.getString("shippingRecipientName"));
        assertEquals("US", event.getString("shippingCountryCode"));
    }

    @Test
    public void cancelInBrowserBecomesPaypalErrorEvent() throws Exception {
        // A cancel return must give an error with this message prefix and no response event.
        approveInBrowserAndReturnTo("cancel");
        PayPalGateway.await(() -> !JsHost.emitted("PaypalErrorEvent").isEmpty());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertTrue(event.getString("errorMessage").startsWith("Invalid arguement exception"));
        assertTrue(JsHost.emitted("PaypalResponseEvent").isEmpty());
    }

    @Test
    public void aDeclineByTheGatewayBecomesPaypalErrorEvent() throws Exception {
        // With approve false, the setup call gets 422, so no browser opens. The gateway's message
        // then appears after the bridge's own prefix.
        gateway.approve = false;
        bridge.paypalInit(gateway.clientToken, "25.00");
        PayPalGateway.await(() -> !JsHost.emitted("PaypalErrorEvent").isEmpty());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertEquals("Exception thrown while fetching paypal account details: Declined by the test gateway",
                event.getString("errorMessage"));
    }

    @Test
    public void invalidTokenBecomesPaypalErrorEvent() {
        // There is no wait and no looper idle here, so the error event must already be emitted
        // when paypalInit returns.
        bridge.paypalInit("not a token", "25.00");
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertTrue(event.getString("errorMessage").startsWith("Invalid arguement exception"));
        assertTrue(JsHost.emitted("PaypalResponseEvent").isEmpty());
    }
}
