/*
 * Tests GoogleNativeAdModule.getAdUrls under Robolectric, with AdLoader.serveNextLoad choosing the
 * ad the next load gets and getLastRequest exposing the request sent. The load answers on the main
 * thread from another thread, so the helper polls while idling the looper. With no ad served the
 * load fails with "No fill.". A custom-format ad records an impression and resolves its image
 * size, uri and scale, with type defaulting to "template". A native ad resolves its texts and
 * first image. The nonPersonalized flag shows up as the rdp network extra, 1 or 0.
 */
package com.selnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.velledex.MainActivity;
import com.velledex.host.JsHost;
import com.velledex.host.TestPromise;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleNativeAdModuleTest {

    private static GoogleNativeAdModule moduleOnMainActivity() {
        // Setting up MainActivity gives the shared context a current activity, which getAdUrls
        // needs.
        Robolectric.buildActivity(MainActivity.class).setup();
        return (GoogleNativeAdModule) new GoogleNativeAdPackage().getModule("SelneVo", JsHost.context());
    }

    /** The load runs on its own thread and answers on the main thread. */
    private static TestPromise load(GoogleNativeAdModule module, boolean nonPersonalized) throws InterruptedException {
        TestPromise promise = new TestPromise();
        // Ad unit path and custom template id; the test ad below uses the same template id
        // "12387226".
        module.getAdUrls("/6499/example/native", "12387226", nonPersonalized, promise);
        // Polls up to 200 times at 10 ms each, about 2 seconds, idling the main looper each round
        // so the answer posted there is delivered.
        for (int i = 0; i < 200 && !promise.settled; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return promise;
    }

    private static NativeAd.Image image(String uri) {
        // A 300 by 250 bitmap, which is where the width and height asserted later come from.
        Bitmap bitmap = Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888);
        return new NativeAd.Image(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap), Uri.parse(uri), 1.0);
    }

    @Test
    public void withoutAnActivityItRejects() throws Exception {
        GoogleNativeAdModule module = (GoogleNativeAdModule) new GoogleNativeAdPackage()
                .getModule("SelneVo", JsHost.newContext(RuntimeEnvironment.getApplication()));
        // A context with no current activity rejects with ACTIVITY_ERROR.
        assertEquals("ACTIVITY_ERROR", load(module, false).code);
    }

    @Test
    public void aFailedLoadRejectsWithItsMessage() throws Exception {
        TestPromise promise = load(moduleOnMainActivity(), true);
        assertEquals("AD_LOAD_ERROR", promise.code);
        assertEquals("No fill.", promise.message);
        // nonPersonalized true is sent as the AdMob network extra rdp equal to 1.
        assertEquals(1, AdLoader.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getInt("rdp"));
    }

    @Test
    public void aCustomFormatAdRecordsItsImpressionAndResolvesItsAssets() throws Exception {
        Map<String, CharSequence> texts = new HashMap<>();
        texts.put("AppUrl", "velledex://deals/spring");
        NativeCustomFormatAd ad = new NativeCustomFormatAd("12387226", texts,
                Collections.singletonMap("Image_Mobile", image("https://ads.test/spring.png")));
        AdLoader.serveNextLoad(ad);
        GoogleNativeAdModule module = moduleOnMainActivity();
        JavaOnlyMap result = (JavaOnlyMap) load(module, false).value;

        // Loading the ad records exactly one impression, without any click.
        assertEquals(1, ad.getImpressionCount());
        JavaOnlyMap image = (JavaOnlyMap) result.getMap("Image_Mobile");
        assertEquals(300, image.getInt("width"));
        assertEquals(250, image.getInt("height"));
        assertEquals("https://ads.test/spring.png", image.getString("uri"));
        assertEquals(1.0, image.getDouble("scale"), 0);
        assertEquals("velledex://deals/spring", result.getString("AppUrl"));
        // The texts have no "type" entry here, so the result's type is "template".
        assertEquals("template", result.getString("type"));
        assertEquals("12387226", result.getString("templateID"));
        // nonPersonalized false is sent as rdp 0.
        assertEquals(0, AdLoader.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getInt("rdp"));

        module.onAdCustomClick();
        // A custom click after a load reports the AppUrl asset of the last ad as clicked.
        assertEquals(Collections.singletonList("AppUrl"), ad.getClickedAssets());
    }

    @Test
    public void aCustomFormatAdWithoutImageResolvesAnEmptyImageUrl() throws Exception {
        Map<String, CharSequence> texts = new HashMap<>();
        texts.put("type", "banner");
        AdLoader.serveNextLoad(new NativeCustomFormatAd("12387226", texts, Collections.emptyMap()));
        JavaOnlyMap result = (JavaOnlyMap) load(moduleOnMainActivity(), false).value;
        // Without an image, imageUrl and a missing AppUrl both come back as empty strings, while a
        // "type" entry in the texts replaces the default.
        assertEquals("", result.getString("imageUrl"));
        assertEquals("", result.getString("AppUrl"));
        assertEquals("banner", result.getString("type"));
    }

    @Test
    public void aNativeAdResolvesItsTextsAndFirstImage() throws Exception {
        AdLoader.serveNextLoad(new NativeAd("Spring sale", "Save on boots", "Shop now",
                Collections.singletonList(image("https://ads.test/boots.png"))));
        GoogleNativeAdModule module = moduleOnMainActivity();
        JavaOnlyMap result = (JavaOnlyMap) load(module, false).value;
        assertEquals("Spring sale", result.getString("headline"));
        assertEquals("Save on boots", result.getString("body"));
        assertEquals("Shop now", result.getString("callToAction"));
        assertEquals("https://ads.test/boots.png", result.getString("imageUrl"));

        AdLoader.serveNextLoad(new NativeAd("h", "b", "c", Collections.emptyList()));
        // A native ad with no images gives an empty imageUrl rather than failing.
        assertEquals("", ((JavaOnlyMap) load(module, false).value).getString("imageUrl"));
    }

    @Test
    public void aCustomClickBeforeAnyAdDoesNothing() {
        moduleOnMainActivity().onAdCustomClick();
        // A click before any ad has loaded emits no events.
        assertTrue(JsHost.events.isEmpty());
    }
}
