/*
 * Stand-in for play-services-wallet (not served by a registry): only the members the app calls.
 * Billing is not rebuilt: see PaymentsClient.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
