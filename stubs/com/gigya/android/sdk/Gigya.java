/*
 * Stand-in for the Gigya sign-in SDK (not served by a registry): only the members the app calls.
 * Sign-in services are not rebuilt: a login answers "cancelled", unless a test's own call to
 * answerNextLogin makes the next one sign in an account or answer an error.
 */
package com.gigya.android.sdk;

import com.gigya.android.sdk.account.models.GigyaAccount;
import com.gigya.android.sdk.network.GigyaError;

import java.util.HashMap;
import java.util.Map;

public final class Gigya<T extends GigyaAccount> {
    private static final Map<Class<?>, Gigya<?>> instances = new HashMap<>();
    private T nextAccount;
    private GigyaError nextError;

    private Gigya() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V extends GigyaAccount> Gigya<V> getInstance(Class<V> accountScheme) {
        return (Gigya<V>) instances.computeIfAbsent(accountScheme, c -> new Gigya<V>());
    }

    /** For tests only: the next login signs in this account, or answers this error. */
    public void answerNextLogin(T account, GigyaError error) {
        nextAccount = account;
        nextError = error;
    }

    public void login(String provider, Map<String, Object> params, GigyaLoginCallback<T> callback) {
        T account = nextAccount;
        GigyaError error = nextError;
        nextAccount = null;
        nextError = null;
        if (error != null) {
            callback.onError(error);
        } else if (account != null) {
            callback.onSuccess(account);
        } else {
            callback.onOperationCanceled();
        }
    }
}
