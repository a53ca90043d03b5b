/*
 * Stand-in for the Gigya sign-in SDK (not served by a registry): only the members the app calls.
 * Sign-in is not rebuilt: see Gigya.
 */
package com.gigya.android.sdk.network;

public class GigyaError {
    private final int errorCode;
    private final String localizedMessage;

    public GigyaError(int errorCode, String localizedMessage) {
        this.errorCode = errorCode;
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String toString() {
        return "GigyaError " + errorCode + ": " + localizedMessage;
    }
}
