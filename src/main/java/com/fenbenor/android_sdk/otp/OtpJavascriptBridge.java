package com.fenbenor.android_sdk.otp;

/**
 * The object the OTP page reaches as "Android"; it hands the page's calls to its BridgeCallback.
 */
public class OtpJavascriptBridge {
    private final WebViewActivity.BridgeCallback callback;

    public OtpJavascriptBridge(WebViewActivity.BridgeCallback callback) {
        this.callback = callback;
    }
}
