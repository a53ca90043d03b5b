/*
 * Checks the JSON that PaymentsUtil builds for Google Pay, taking its input from
 * GooglePayModuleTest.paymentData with single keys overridden. The readiness request keeps the
 * order of the card networks and renames auth methods to allowedAuthMethods. In the payment
 * request, gateway keys appear only for gateway tokenization, and nested stripe settings come out
 * under "stripe:" names. shippingAddressRequired is read from text.
 */
package com.elrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentsUtilTest {

    /**
     * Swaps in the given tokenization spec, then reads the tokenizationSpecification of the first
     * allowed payment method.
     */
    private static JSONObject tokenization(JavaOnlyMap spec) throws Exception {
        JavaOnlyMap data = GooglePayModuleTest.paymentData();
        ((JavaOnlyMap) data.getMap("cardPaymentMethod")).putMap("tokenizationSpecification", spec);
        return PaymentsUtil.getPaymentDataRequest(data).getJSONArray("allowedPaymentMethods").getJSONObject(0)
                .getJSONObject("tokenizationSpecification");
    }

    @Test
    public void isReadyToPayRequestCarriesTheCardNetworksAndAuthMethods() throws Exception {
        JSONObject request = PaymentsUtil.getIsReadyToPayRequest(new ArrayList<>(Arrays.asList("VISA", "AMEX")),
                new ArrayList<>(Arrays.asList("CRYPTOGRAM_3DS")));
        // The request always declares API version 2, whatever the input.
        assertEquals(2, request.getInt("apiVersion"));
        JSONObject parameters = request.getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("parameters");
        // Index 1 is AMEX, so the input order of the networks is kept.
        assertEquals("AMEX", parameters.getJSONArray("allowedCardNetworks").getString(1));
        // The auth methods are sent under the key allowedAuthMethods.
        assertEquals("CRYPTOGRAM_3DS", parameters.getJSONArray("allowedAuthMethods").getString(0));
        // A billing address is asked for even though no such input was given.
        assertTrue(parameters.getBoolean("billingAddressRequired"));
    }

    @Test
    public void gatewayKeysAreSentOnlyWhenPresent() throws Exception {
        JSONObject gateway = tokenization(JavaOnlyMap.of("type", "PAYMENT_GATEWAY", "gateway", "example",
                "gatewayMerchantId", "velledex")).getJSONObject("parameters");
        assertEquals("example", gateway.getString("gateway"));
        assertEquals("velledex", gateway.getString("gatewayMerchantId"));

        // DIRECT tokenization: the gateway keys are left out, and protocolVersion ECv2 is added
        // next to the public key.
        JSONObject direct = tokenization(JavaOnlyMap.of("type", "DIRECT", "publicKey", "BASE64KEY"));
        assertEquals("DIRECT", direct.getString("type"));
        JSONObject parameters = direct.getJSONObject("parameters");
        assertFalse(parameters.has("gateway"));
        assertFalse(parameters.has("gatewayMerchantId"));
        assertEquals("ECv2", parameters.getString("protocolVersion"));
        assertEquals("BASE64KEY", parameters.getString("publicKey"));
    }

    @Test
    public void stripeKeysAreSentUnderStripeNames() throws Exception {
        // The nested stripe map is flattened into parameters whose names carry the "stripe:"
        // prefix.
        JSONObject parameters = tokenization(JavaOnlyMap.of("type", "PAYMENT_GATEWAY", "gateway", "stripe",
                "stripe", JavaOnlyMap.of("publishableKey", "pk_test_1", "version", "2020-08-27"))).getJSONObject("parameters");
        assertEquals("pk_test_1", parameters.getString("stripe:publishableKey"));
        assertEquals("2020-08-27", parameters.getString("stripe:version"));
    }

    @Test
    public void shippingAddressRequiredIsReadAsText() throws Exception {
        JavaOnlyMap data = GooglePayModuleTest.paymentData();
        // The uppercase text "TRUE" still counts as true.
        data.putString("shippingAddressRequired", "TRUE");
        JSONObject request = PaymentsUtil.getPaymentDataRequest(data);
        assertTrue(request.getBoolean("shippingAddressRequired"));
        // The shipping countries, price and merchant name are copied into their nested request
        // objects.
        assertEquals("US", request.getJSONObject("shippingAddressParameters").getJSONArray("allowedCountryCodes").getString(0));
        assertEquals("42.50", request.getJSONObject("transactionInfo").getString("totalPrice"));
        assertEquals("VelleDex", request.getJSONObject("merchantInfo").getString("merchantName"));

        data.putString("shippingAddressRequired", "yes");
        // The text "yes" counts as false, so only the word true, in any letter case, enables
        // shipping.
        assertFalse(PaymentsUtil.getPaymentDataRequest(data).getBoolean("shippingAddressRequired"));
    }
}
