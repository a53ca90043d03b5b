/*
 * Stand-in for the Gigya sign-in SDK (not served by a registry): only the members the app calls.
 * Sign-in is not rebuilt: see Gigya.
 */
package com.gigya.android.sdk;

public abstract class GigyaLoginCallback<T> extends GigyaCallback<T> {
}
