/*
 * Tests the login bridge: setProviderSelectionScreen runs a Gigya login whose outcome each test
 * primes with answerNextLogin. The bridge turns a signed-in account into a provider-named success
 * event, a cancel into a failure event with an empty map, and a login error into a failure event
 * with error "true". Events are read from JsHost.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.gigya.android.sdk.Gigya;
import com.gigya.android.sdk.account.models.Profile;
import com.gigya.android.sdk.network.GigyaError;
import com.velledex.GigyaModules.GigyaBridge;
import com.velledex.host.JsHost;
import com.velledex.model.MyAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GigyaBridgeTest {
    private GigyaBridge bridge;

    @Before
    public void createBridge() {
        // The bridge is taken from VelleDexPackage's modules, built on a new JsHost context, so
        // its emits are recorded there.
        for (NativeModule m : new VelleDexPackage().createNativeModules(JsHost.newContext(RuntimeEnvironment.getApplication()))) {
            if (m instanceof GigyaBridge) {
                bridge = (GigyaBridge) m;
            }
        }
    }

    /**
     * Every field set here shows up as a key in the success event map.
     */
    private static MyAccount account() {
        Profile profile = new Profile();
        profile.setEmail("ann@example.com");
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        MyAccount account = new MyAccount();
        account.setUID("uid-1");
        account.setProfile(profile);
        account.setSignatureTimestamp(1765000000L);
        account.setUIDSignature("sig");
        return account;
    }

    /**
     * Primes exactly one login answer, then starts the login that consumes it.
     */
    private void signIn(String provider) {
        Gigya.getInstance(MyAccount.class).answerNextLogin(account(), null);
        bridge.setProviderSelectionScreen(provider);
    }

    @Test
    public void aSignedInAccountEmitsTheProvidersSuccessEvent() {
        signIn("facebook");
        signIn("google");
        signIn("apple");
        JavaOnlyMap facebook = (JavaOnlyMap) JsHost.emitted("onFaceBookLoginSuccess").get(0);
        assertEquals("uid-1", facebook.getString("uId"));
        assertEquals("ann@example.com", facebook.getString("email"));
        assertEquals("Ann", facebook.getString("firstName"));
        assertEquals("Lee", facebook.getString("lastName"));
        // Values arrive as strings, so the timestamp reads "1765000000" and isSiteUID reads
        // "false".
        assertEquals("1765000000", facebook.getString("signatureTimestamp"));
        assertEquals("sig", facebook.getString("uIdSignature"));
        assertEquals("false", facebook.getString("isSiteUID"));
        assertEquals(1, JsHost.emitted("onGoogleLoginSuccess").size());
        assertEquals(1, JsHost.emitted("onAppleLoginSuccess").size());
    }

    @Test
    public void anotherProviderSignsInWithoutASuccessEvent() {
        // "twitter" signs in but has no success event of its own, so nothing is emitted at all.
        signIn("twitter");
        assertTrue(JsHost.events.isEmpty());
    }

    @Test
    public void aCancelEmitsTheProvidersFailureWithAnEmptyMap() {
        // With no primed answer, the login counts as cancelled.
        bridge.setProviderSelectionScreen("apple");
        bridge.setProviderSelectionScreen("facebook");
        assertEquals(0, ((JavaOnlyMap) JsHost.emitted("onAppleLoginFailure").get(0)).toHashMap().size());
        assertEquals(1, JsHost.emitted("onFaceBookLoginFailure").size());
    }

    @Test
    public void anErrorEmitsTheGoogleFailureForEveryProviderButFacebook() {
        for (String provider : new String[]{"apple", "facebook"}) {
            // The same error code and message are sent for each provider in turn.
            Gigya.getInstance(MyAccount.class).answerNextLogin(null, new GigyaError(403042, "Invalid login"));
            bridge.setProviderSelectionScreen(provider);
        }
        assertEquals("true", ((JavaOnlyMap) JsHost.emitted("onGoogleLoginFailure").get(0)).getString("error"));
        assertEquals("true", ((JavaOnlyMap) JsHost.emitted("onFaceBookLoginFailure").get(0)).getString("error"));
        // On an error, "apple" reports through the Google failure event, so no Apple failure is
        // emitted.
        assertTrue(JsHost.emitted("onAppleLoginFailure").isEmpty());
    }

    @Test
    public void initBridgeEmitsNothing() {
        // initBridge sets up only and emits no event.
        bridge.initBridge();
        assertTrue(JsHost.events.isEmpty());
    }
}
