/*
 * Stand-in for the one class that Braintree 3.15 (BraintreeFragment, used by PaypalBridge) and
 * Braintree 4.50 (BraintreeClient, used by PayPalBridgeActivity) both ship under this name with
 * different members; one class path can hold only one. It serves both callers: it installs itself
 * as the uncaught-exception handler and hands every crash on to the handler it replaced. Reporting
 * crashes to Braintree's analytics service is not rebuilt.
 */
package com.braintreepayments.api;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    public CrashReporter(BraintreeClient braintreeClient) {
    }

    private CrashReporter() {
    }

    /** Braintree 3: installed when a BraintreeFragment is created. */
    static CrashReporter setup(BraintreeFragment fragment) {
        CrashReporter reporter = new CrashReporter();
        reporter.start();
        return reporter;
    }

    /** Braintree 4: installed when a BraintreeClient is created. */
    public void start() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** Braintree 3: removed when its BraintreeFragment is destroyed. */
    void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if (previous != null) {
            previous.uncaughtException(thread, exception);
        }
    }
}
