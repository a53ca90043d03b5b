/*
 * Hosts a WebView that loads the URL given in the "url" intent extra, but only if it passes an
 * allow-list check. onCreate creates the WebView, turns on JavaScript, turns off file and content
 * access, and exposes an OtpJavascriptBridge to page scripts under the name "Android". The URL
 * must start with the widget prefix, contain no "javascript:" substring, and pass isAllowedUrl;
 * otherwise about:blank is loaded instead.
 */
package com.fenbenor.android_sdk.otp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class WebViewActivity extends Activity {

    /**
     * Only the host part is compared, so the scheme, port and path of inputUrl do not matter here.
     * A malformed input, such as one with no protocol, throws MalformedURLException, which is
     * printed, and the method returns false.
     */
    public final boolean isAllowedUrl(String inputUrl) {
        HashSet<String> allowedUrls = new HashSet<>(Arrays.asList("https://otp-widget-app.fenbenor.com",
                "https://otp-widget-app-sandbox.fenbenor.com",
                "https://otp-widget-app.staging.riskxint.com"));

        try {
            URL inputURL = new URL(inputUrl);
            String inputHost = inputURL.getHost();

            // Check if inputHost matches any host of allowed URLs
            for (String allowedUrlStr : allowedUrls) {
                URL allowedUrl = new URL(allowedUrlStr);
                String allowedHost = allowedUrl.getHost();
                if (inputHost.equals(allowedHost)) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Declares no methods; the empty anonymous instance below exists only to be passed to the
     * OtpJavascriptBridge constructor.
     */
    public interface BridgeCallback {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getApplicationContext());
        setContentView(webView);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the WebView stays blank.
        if (extras != null) {
            String url = extras.getString("url");
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(false);
            OtpJavascriptBridge otpJavascriptBridge = new OtpJavascriptBridge(new BridgeCallback() {

            });
            webView.addJavascriptInterface(otpJavascriptBridge, "Android");

            // If the "url" extra is missing, url is null, so startsWith throws and the catch below
            // prints it; nothing is loaded.
            try {
                // Check if the URL is allowed
                if ((!url.startsWith("https://otp-widget-app") ||( url.indexOf("javascript:") != -1) || !isAllowedUrl(url))) {
                    Log.e("WebViewError", "Attempted to load unauthorized URL.");
                    url = "about:blank"; // Default safe URL
                }

                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
