/*
 * Stand-in for play-services-wallet (not served by a registry): only the members the app calls.
 * Billing is not rebuilt: the wallet answers "not ready" and every payment sheet is cancelled,
 * unless a test's own call to answerForTests says otherwise.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay;
    private static String paymentDataJson;
    private static PaymentsClient lastCreated;
    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
        lastCreated = this;
    }

    /** The client created last, for tests. */
    public static PaymentsClient lastCreated() {
        return lastCreated;
    }

    /** For tests only: whether the wallet is ready, and the payment data the next sheet returns. */
    public static void answerForTests(boolean ready, String nextPaymentDataJson) {
        readyToPay = ready;
        paymentDataJson = nextPaymentDataJson;
    }

    public int getEnvironment() {
        return environment;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        String json = paymentDataJson;
        paymentDataJson = null;
        return json == null ? Tasks.forCanceled() : Tasks.forResult(PaymentData.fromJson(json));
    }
}
