/*
 * Checks which URL WebViewActivity loads from its "url" extra. Only https URLs on the two OTP
 * hosts load as given; any other host, a javascript fragment or plain http results in about:blank,
 * and a missing extra loads nothing at all.
 */
package com.fenbenor.android_sdk.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static String loaded(Intent intent) {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String loaded(String url) {
        return loaded(new Intent().putExtra("url", url));
    }

    @Test
    public void onlyHttpsUrlsOnTheOtpHostsLoad() {
        assertEquals("https://otp-widget-app.fenbenor.com/verify?id=7", loaded("https://otp-widget-app.fenbenor.com/verify?id=7"));
        assertEquals("https://otp-widget-app-sandbox.fenbenor.com/", loaded("https://otp-widget-app-sandbox.fenbenor.com/"));
        // A look-alike host that shares the prefix but has a different domain is replaced by
        // about:blank.
        assertEquals("about:blank", loaded("https://otp-widget-app.evil.example/verify"));
        // The right host still fails when the fragment holds a javascript: URL.
        assertEquals("about:blank", loaded("https://otp-widget-app.fenbenor.com/#javascript:alert(1)"));
        // The right host over http instead of https is also refused.
        assertEquals("about:blank", loaded("http://otp-widget-app.fenbenor.com/verify"));
        // With no "url" extra nothing is loaded, so the last loaded URL is null.
        assertNull(loaded(new Intent()));
    }
}
