/*
 * Stand-in for play-services-wallet (not served by a registry): only the members the app calls.
 * Billing is not rebuilt: see PaymentsClient.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
