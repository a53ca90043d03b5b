/*
 * Drives the visual-search bridge the way the React host does. Each test boots MainActivity and
 * takes the bridge from the app's DralefenBridgePackage. It then calls initBridge and
 * getImageCameraSearch and reads what JsHost recorded under "DralefenResponseEvent". A finished
 * search reaches JS as one string of parent SKUs and also lands as a list in MainApplication,
 * while a failed search emits "Error". The last two tests call the SDK's item callbacks directly
 * on the package and on CustomSearchDetailActivity.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.velledex.host.JsHost;

import it.dralefen.sdk.Dralefen;
import it.dralefen.sdk.DralefenHeaderStyleCenter;
import it.dralefen.sdk.DralefenHeaderStyleRight;
import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenTheme;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Native graphics, so that bytes which are no image decode to no bitmap, as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DralefenBridgeTest {
    /**
     * The success tests use this workflow name; the failure test passes "no-such-workflow" instead
     * and expects "Error".
     */
    static final String WORKFLOW = "velledex-visual-search";
    private DralefenBridge bridge;

    @Before
    public void startApp() {
        // a new process: the SDK's shared instance is not open yet
        ReflectionHelpers.setStaticField(Dralefen.class, "instance", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The bridge is created from the package that is actually registered with the React
        // instance manager, on JsHost's context, so its emits are recorded by JsHost; if no such
        // package is registered, bridge stays null and every test fails on first use.
        for (ReactPackage p : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (p instanceof DralefenBridgePackage) {
                bridge = (DralefenBridge) p.createNativeModules(JsHost.context()).get(0);
            }
        }
    }

    /**
     * A valid 8x8 PNG, Base64-encoded with DEFAULT flags; only its decodability matters, not its
     * pixels.
     */
    static String photo() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the theme from the SDK's shared instance, which is the one initBridge opens.
     */
    private static DralefenTheme theme() throws Exception {
        return Dralefen.getInstance(RuntimeEnvironment.getApplication()).getTheme();
    }

    @Test
    public void initBridgeOpensTheSdkAndHidesTheHeaderParts() throws Exception {
        bridge.initBridge("app-key", "app-secret", WORKFLOW, "sdk-key");
        assertEquals(DralefenHeaderStyleCenter.HIDDEN, theme().getAppearanceStyle("appearance_headerStyle_center"));
        assertEquals(DralefenHeaderStyleRight.HIDDEN, theme().getAppearanceStyle("appearance_headerStyle_right"));
    }

    @Test
    public void aFinishedSearchEmitsTheParentSkusJoined() {
        bridge.initBridge("app-key", "app-secret", WORKFLOW, "sdk-key");
        bridge.getImageCameraSearch(photo());
        // "%7C" is the percent-encoded "|", so the three SKUs 100234, 100871 and 101402 arrive in
        // JS as one string; the same three are kept unencoded as a list on MainApplication.
        assertEquals(Collections.singletonList("100234%7C100871%7C101402"), JsHost.emitted("DralefenResponseEvent"));
        assertEquals(Arrays.asList("100234", "100871", "101402"), MainApplication.getParentskuList());
    }

    @Test
    public void aFailedSearchEmitsError() {
        bridge.initBridge("app-key", "app-secret", "no-such-workflow", "sdk-key");
        bridge.getImageCameraSearch(photo());
        assertEquals(Collections.singletonList("Error"), JsHost.emitted("DralefenResponseEvent"));
    }

    @Test
    public void aSearchBeforeTheSdkOpensEmitsError() {
        // With an empty SDK key the SDK never opens, and the search must report "Error" rather
        // than throw.
        bridge.initBridge("app-key", "app-secret", WORKFLOW, "");
        bridge.getImageCameraSearch(photo());
        assertEquals(Collections.singletonList("Error"), JsHost.emitted("DralefenResponseEvent"));
    }

    @Test
    public void anImageThatDoesNotDecodeIsCaught() {
        bridge.initBridge("app-key", "app-secret", WORKFLOW, "sdk-key");
        // The bytes are valid Base64 but no image, so under native graphics they decode to no
        // bitmap; the bridge catches this and emits nothing, not even "Error".
        bridge.getImageCameraSearch(Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT));
        assertTrue(JsHost.emitted("DralefenResponseEvent").isEmpty());
    }

    /**
     * Each descriptor carries only a "parentsku" field, which is all the joining code needs.
     */
    private static List<DralefenItemDescriptor> items(String... skus) throws Exception {
        DralefenItemDescriptor[] items = new DralefenItemDescriptor[skus.length];
        for (int i = 0; i < skus.length; i++) {
            items[i] = new DralefenItemDescriptor(new JSONObject().put("parentsku", skus[i]));
        }
        return Arrays.asList(items);
    }

    @Test
    public void theBridgePackageAsCustomActivityKeepsTheDefaultList() throws Exception {
        // Used as the SDK's custom activity, the package keeps the default list layer and sends
        // nothing to JS.
        assertTrue(new DralefenBridgePackage().shouldDisplayDefaultListLayerForItems(items("A1")));
        assertTrue(JsHost.emitted("DralefenResponseEvent").isEmpty());
    }

    @Test
    public void customSearchDetailActivitySendsTheItemsToJs() throws Exception {
        CustomSearchDetailActivity activity = Robolectric.buildActivity(CustomSearchDetailActivity.class).setup().get();
        // The activity both sends the joined SKUs ("A1%7CB2") and still asks for the default list;
        // for a single item it declines the default detail layer.
        assertTrue(activity.shouldDisplayDefaultListLayerForItems(items("A1", "B2")));
        assertEquals(Collections.singletonList("A1%7CB2"), JsHost.emitted("DralefenResponseEvent"));
        assertFalse(activity.shouldDisplayDefaultItemDetailLayerForItem(items("A1").get(0)));
    }
}
