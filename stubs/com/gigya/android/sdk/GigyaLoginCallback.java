/*
 * Stand-in for the Gigya sign-in SDK (not served by a registry): only the members the app calls.
 * Sign-in is not rebuilt: see Gigya.
 */
package com.gigya.android.sdk;

import com.gigya.android.sdk.network.GigyaError;

public abstract class GigyaLoginCallback<T> {
    public abstract void onSuccess(T obj);

    public abstract void onError(GigyaError error);

    public void onOperationCanceled() {
    }
}
