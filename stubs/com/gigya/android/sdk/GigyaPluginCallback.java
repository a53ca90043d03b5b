/*
 * Stand-in for the Gigya sign-in SDK (not served by a registry): only the members the app calls.
 * Sign-in is not rebuilt: see Gigya.
 */
package com.gigya.android.sdk;

import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;

/** Screen-set events; every callback does nothing unless overridden. */
public class GigyaPluginCallback<T> {
    public void onError(GigyaPluginEvent event) {
    }

    public void onCanceled() {
    }

    public void onBeforeValidation(GigyaPluginEvent event) {
    }

    public void onAfterValidation(GigyaPluginEvent event) {
    }

    public void onBeforeSubmit(GigyaPluginEvent event) {
    }

    public void onSubmit(GigyaPluginEvent event) {
    }

    public void onAfterSubmit(GigyaPluginEvent event) {
    }

    public void onBeforeScreenLoad(GigyaPluginEvent event) {
    }

    public void onAfterScreenLoad(GigyaPluginEvent event) {
    }

    public void onFieldChanged(GigyaPluginEvent event) {
    }

    public void onHide(GigyaPluginEvent event, String reason) {
    }

    public void onLogin(T account) {
    }

    public void onLogout() {
    }

    public void onConnectionAdded() {
    }

    public void onConnectionRemoved() {
    }
}
