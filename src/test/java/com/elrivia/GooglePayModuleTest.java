/*
 * Exercises GooglePayModule under Robolectric through its package name "ElriVia". Here
 * PaymentsClient offers answerForTests, which sets the wallet's readiness and payment data, and
 * lastCreated, which reports the environment of the newest client; the @After hook restores the
 * answer after each test. Completion listeners and activity results are delivered only when the
 * main looper is idled, so most tests idle it before asserting. Tests that need a current activity
 * set MainActivity up first, while the no-activity test builds a bare context.
 */
package com.elrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.WalletConstants;
import com.velledex.MainActivity;
import com.velledex.host.JsHost;
import com.velledex.host.TestPromise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {

    /**
     * Builds a complete payment request map in the shape JS sends; PaymentsUtilTest reuses it and
     * edits single keys. shippingAddressRequired is passed as text, not as a boolean.
     */
    static JavaOnlyMap paymentData() {
        return JavaOnlyMap.of(
                "cardPaymentMethod", JavaOnlyMap.of(
                        "allowedCardNetworks", JavaOnlyArray.of("VISA", "MASTERCARD"),
                        "allowedCardAuthMethods", JavaOnlyArray.of("PAN_ONLY"),
                        "tokenizationSpecification", JavaOnlyMap.of("type", "PAYMENT_GATEWAY",
                                "gateway", "example", "gatewayMerchantId", "velledex")),
                "transaction", JavaOnlyMap.of("totalPrice", "42.50", "totalPriceStatus", "FINAL", "currencyCode", "USD",
                        "countryCode", "US", "totalPriceLabel", "Total", "checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE"),
                "merchantName", "VelleDex",
                "shippingAddressRequired", "true",
                "shippingSupportedCountries", JavaOnlyArray.of("US"));
    }

    private static GooglePayModule module(ReactApplicationContext context) {
        // Gets the module the way React Native would, by name from the package.
        return (GooglePayModule) new GooglePayPackage().getModule("ElriVia", context);
    }

    /** The module on the running app, whose current activity is MainActivity. */
    private static GooglePayModule moduleOnMainActivity() {
        // Setting up MainActivity is what gives JsHost.context() a current activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        return module(JsHost.context());
    }

    @After
    public void resetWallet() {
        // Resets the wallet to "not ready, no payment data" so an answer set in one test cannot
        // leak into the next.
        PaymentsClient.answerForTests(false, null);
    }

    @Test
    public void setEnvironmentChoosesTheWalletEnvironment() {
        GooglePayModule module = moduleOnMainActivity();
        // The first call runs before setEnvironment, so the client is created with the production
        // default.
        module.isReadyToPay(JavaOnlyArray.of("VISA"), JavaOnlyArray.of("PAN_ONLY"), new TestPromise());
        assertEquals(WalletConstants.ENVIRONMENT_PRODUCTION, PaymentsClient.lastCreated().getEnvironment());
        module.setEnvironment(true);
        module.isReadyToPay(JavaOnlyArray.of("VISA"), JavaOnlyArray.of("PAN_ONLY"), new TestPromise());
        assertEquals(WalletConstants.ENVIRONMENT_TEST, PaymentsClient.lastCreated().getEnvironment());
    }

    @Test
    public void isReadyToPayAnswersTheWallet() {
        GooglePayModule module = moduleOnMainActivity();
        TestPromise notReady = new TestPromise();
        // Issued before the answer changes, so this call sees the reset answer of false.
        module.isReadyToPay(JavaOnlyArray.of("VISA"), JavaOnlyArray.of("PAN_ONLY"), notReady);
        // Affects only calls made after this point; the earlier call already holds its answer.
        PaymentsClient.answerForTests(true, null);
        TestPromise ready = new TestPromise();
        module.isReadyToPay(JavaOnlyArray.of("VISA"), JavaOnlyArray.of("PAN_ONLY"), ready);
        // Runs both completion listeners; the promises are still unsettled until this line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, notReady.value);
        assertEquals(true, ready.value);
    }

    @Test
    public void withoutAnActivityBothCallsReject() {
        // A fresh context with no current activity, so both calls reject at once without creating
        // a client.
        GooglePayModule module = module(JsHost.newContext(RuntimeEnvironment.getApplication()));
        TestPromise ready = new TestPromise();
        module.isReadyToPay(JavaOnlyArray.of("VISA"), JavaOnlyArray.of("PAN_ONLY"), ready);
        TestPromise payment = new TestPromise();
        module.requestPayment(paymentData(), payment);
        assertEquals("NO_ACTIVITY", ready.code);
        assertEquals("NO_ACTIVITY", payment.code);
    }

    @Test
    public void requestPaymentResolvesThePaymentDataFromTheActivityResult() {
        GooglePayModule module = moduleOnMainActivity();
        // Ready, with this JSON as the payment data the sheet returns.
        PaymentsClient.answerForTests(true, "{\"paymentMethodData\":{\"type\":\"CARD\"}}");
        TestPromise promise = new TestPromise();
        module.requestPayment(paymentData(), promise);
        shadowOf(Looper.getMainLooper()).idle();
        // The promise resolves with the payment data's JSON text, unchanged.
        assertEquals("{\"paymentMethodData\":{\"type\":\"CARD\"}}", promise.value);
    }

    @Test
    public void aCancelledPaymentSheetRejects() {
        GooglePayModule module = moduleOnMainActivity();
        TestPromise promise = new TestPromise();
        // The reset answer carries no payment data, and the test expects the result to end as
        // PAYMENT_CANCELLED.
        module.requestPayment(paymentData(), promise);
        shadowOf(Looper.getMainLooper()).idle();
        // Checked first, so a promise that never settles fails here rather than on the code.
        assertTrue(promise.settled);
        assertEquals("PAYMENT_CANCELLED", promise.code);
    }
}
