/*
 * Runs an HTTP server on a free loopback port that answers a Braintree client during the PayPal
 * tests. The client token it builds points the SDK at this server's configuration, and that
 * configuration's clientApiUrl is the server's own base URL. Every request other than the
 * configuration fetch is recorded as its path and body. The answer to such a request depends on
 * approve: when approve is false, the server sends a decline error with status 422. When approve
 * is true, the billing-agreement setup gets an approval URL and any other path gets the account
 * JSON. Tests construct the gateway, set approve, drive the SDK, poll with await and then call
 * stop.
 */
package com.velledex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Braintree gateway stand-in on this machine's loopback, for both PayPal flows: it serves the
 * configuration and records the PayPal requests, and declines every payment (billing is not
 * rebuilt) unless a test approves them.
 */
final class PayPalGateway {
    /**
     * The answer to a tokenize request: one PayPal account with a nonce, payer details, and
     * billing and shipping addresses.
     */
    static final String ACCOUNT = "{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"description\":\"PayPal\","
            + "\"type\":\"PayPalAccount\",\"details\":{\"email\":\"ann@example.com\",\"payerInfo\":{\"payerId\":\"P1\","
            + "\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phone\":\"5550100\",\"billingAddress\":{\"line1\":\"1 Main St\","
            + "\"city\":\"Nashville\",\"state\":\"TN\",\"postalCode\":\"37201\",\"countryCode\":\"US\"},"
            + "\"shippingAddress\":{\"recipientName\":\"Ann Lee\",\"line1\":\"2 Oak Ave\",\"city\":\"Brentwood\","
            + "\"state\":\"TN\",\"postalCode\":\"37027\",\"countryCode\":\"US\"}}}}]}";

    /**
     * Synchronized because the server thread appends while the test thread reads. Configuration
     * fetches are not recorded, so index 0 holds the first PayPal call.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final String clientToken;
    /** When set, the gateway approves a billing agreement and tokenizes the returned account. */
    volatile boolean approve;
    private final HttpServer server;

    PayPalGateway() throws IOException, JSONException {
        // Port 0 lets the system pick a free port, and base is then built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String configuration = new JSONObject()
                .put("clientApiUrl", base).put("environment", "test").put("merchantId", "velledex")
                .put("paypalEnabled", true)
                .put("paypal", new JSONObject().put("displayName", "VelleDex").put("clientId", "client")
                        .put("environment", "offline").put("currencyIsoCode", "USD"))
                .toString();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean config = path.equals("/configuration");
            if (!config) {
                requests.add(path + " " + new String(body, StandardCharsets.UTF_8));
            }
            // The configuration is served whatever approve is, so a decline reaches only the
            // PayPal calls.
            String json = config ? configuration
                    : !approve ? "{\"error\":{\"message\":\"Declined by the test gateway\"}}"
                    : path.endsWith("setup_billing_agreement")
                    ? "{\"agreementSetup\":{\"approvalUrl\":\"https://paypal.test/agreements/approve?ba_token=BA-7\"}}"
                    : ACCOUNT;
            byte[] answer = json.getBytes(StandardCharsets.UTF_8);
            // The status follows the same choice as json: 200 for the configuration or when
            // approved, and 422 otherwise.
            exchange.sendResponseHeaders(config || approve ? 200 : 422, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // This is Base64 of a JSON object whose configUrl is this server, so the SDK fetches its
        // configuration from here.
        clientToken = Base64.encodeToString(("{\"authorizationFingerprint\":\"fingerprint\",\"configUrl\":\""
                + base + "/configuration\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    void stop() {
        server.stop(0);
    }

    /** Lets the SDK's background HTTP calls finish and their answers reach the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 200 rounds of 25 ms, about 5 seconds. On timeout it returns
        // quietly, and the caller's next assertion fails. Each round idles the main looper, which
        // runs whatever the SDK posted there.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
