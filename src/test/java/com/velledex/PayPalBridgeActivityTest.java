package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;
import com.velledex.host.JsHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/**
 * PayPalBridgeActivity against a Braintree gateway stand-in on this machine's loopback: it serves
 * the configuration and records the PayPal requests, and declines every payment (billing is not
 * rebuilt).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPalBridgeActivityTest {
    private HttpServer gateway;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private String clientToken;
    /** When set, the gateway approves a billing agreement and tokenizes the returned account. */
    private volatile boolean approve;

    static final String ACCOUNT = "{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"description\":\"PayPal\","
            + "\"type\":\"PayPalAccount\",\"details\":{\"email\":\"ann@example.com\",\"payerInfo\":{\"payerId\":\"P1\","
            + "\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phone\":\"5550100\",\"billingAddress\":{\"line1\":\"1 Main St\","
            + "\"city\":\"Nashville\",\"state\":\"TN\",\"postalCode\":\"37201\",\"countryCode\":\"US\"},"
            + "\"shippingAddress\":{\"recipientName\":\"Ann Lee\",\"line1\":\"2 Oak Ave\",\"city\":\"Brentwood\","
            + "\"state\":\"TN\",\"postalCode\":\"37027\",\"countryCode\":\"US\"}}}}]}";

    @Before
    public void startGateway() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + gateway.getAddress().getPort();
        String configuration = new JSONObject()
                .put("clientApiUrl", base).put("environment", "test").put("merchantId", "velledex")
                .put("paypalEnabled", true)
                .put("paypal", new JSONObject().put("displayName", "VelleDex").put("clientId", "client")
                        .put("environment", "offline").put("currencyIsoCode", "USD"))
                .toString();
        gateway.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean config = path.equals("/configuration");
            if (!config) {
                requests.add(path + " " + new String(body, StandardCharsets.UTF_8));
            }
            String json = config ? configuration
                    : !approve ? "{\"error\":{\"message\":\"Declined by the test gateway\"}}"
                    : path.endsWith("setup_billing_agreement")
                    ? "{\"agreementSetup\":{\"approvalUrl\":\"https://paypal.test/agreements/approve?ba_token=BA-7\"}}"
                    : ACCOUNT;
            byte[] answer = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(config || approve ? 200 : 422, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        gateway.start();
        clientToken = Base64.encodeToString(("{\"authorizationFingerprint\":\"fingerprint\",\"configUrl\":\""
                + base + "/configuration\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JsHost.newContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    private Intent intent(boolean bnplFlag) {
        return new Intent().setClassName("com.velledex", "com.velledex.PayPalBridgeActivity")
                .putExtra("token", clientToken).putExtra("amount", "42.50").putExtra("value", true)
                .putExtra("bnplEnabled", true).putExtra("bnplFlag", bnplFlag);
    }

    /** Lets the SDK's background HTTP calls finish and their answers reach the main thread. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitError() throws InterruptedException {
        await(() -> !JsHost.emitted("PaypalErrorEvent").isEmpty());
    }

    @Test
    public void browserSwitchReturnIsHandedToPayPalAndItsNonceSentToJs() throws Exception {
        approve = true;
        ActivityController<PayPalBridgeActivity> controller =
                Robolectric.buildActivity(PayPalBridgeActivity.class, intent(false)).setup();
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(browser.getData().toString().startsWith("https://paypal.test/agreements/approve"));

        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("com.velledex.braintree://onetouch/v1/success?token=EC-7&ba_token=BA-7"))).resume();
        await(() -> !JsHost.emitted("PaypalResponseEvent").isEmpty());
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalResponseEvent").get(0);
        assertEquals("fake-paypal-nonce", event.getString("nonce"));
        assertEquals("P1", event.getString("payerId"));
        assertEquals("37201", event.getString("postalCode"));
        assertEquals("Brentwood", event.getString("shippingLocality"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutBnplTheVaultFlowRunsAndADeclineFinishesWithTheLibraryMessage() throws Exception {
        PayPalBridgeActivity activity = Robolectric.buildActivity(PayPalBridgeActivity.class, intent(false)).create().get();
        awaitError();
        assertTrue(requests.get(0), requests.get(0).startsWith("/v1/paypal_hermes/setup_billing_agreement"));
        JavaOnlyMap event = (JavaOnlyMap) JsHost.emitted("PaypalErrorEvent").get(0);
        assertEquals("Exception thrown while fetching paypal account details: Declined by the test gateway",
                event.getString("errorMessage"));
        assertEquals("Error: Something went wrong, please try another payment method.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBnplTheCheckoutFlowAsksForTheAmountInUsdWithPayLater() throws Exception {
        Robolectric.buildActivity(PayPalBridgeActivity.class, intent(true)).create();
        awaitError();
        String request = requests.get(0);
        assertTrue(request, request.startsWith("/v1/paypal_hermes/create_payment_resource"));
        JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
        assertEquals("42.50", body.getString("amount"));
        assertEquals("USD", body.getString("currency_iso_code"));
        assertEquals("authorize", body.getString("intent"));
        assertTrue(body.getBoolean("offer_pay_later"));
    }

    @Test
    public void anIntentForAnotherComponentFails() {
        Intent other = intent(false).setComponent(new ComponentName("com.velledex", "com.velledex.MainActivity"));
        ActivityController<PayPalBridgeActivity> controller = Robolectric.buildActivity(PayPalBridgeActivity.class, other).create();
        assertEquals(1, JsHost.emitted("PaypalErrorEvent").size());
        assertTrue(controller.get().isFinishing());
        assertTrue(requests.isEmpty());
    }
}
