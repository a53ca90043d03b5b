/*
 * Turns browser Custom Tab callbacks into one CustomTabsState, while the logging superclass still
 * receives every event. Callers also move it to LAUNCHED or DISCONNECTED through the two adjust
 * methods.
 */
package com.klarna.mobile.sdk.core.natives.browser.customtabs.callback

import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback

import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsState

internal class CustomTabsStateCallback : CustomTabsLoggingCallback() {

    var state: CustomTabsState = CustomTabsState.PREPARED
        private set

    override fun onWarmupCompleted(extras: Bundle) {
        super.onWarmupCompleted(extras)
        state = CustomTabsState.WARMED_UP
    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)
        // Any other navigation event, such as a page load, leaves the state unchanged.
        when (navigationEvent) {
            CustomTabsCallback.TAB_SHOWN -> {
                state = CustomTabsState.SHOWN
            }

            CustomTabsCallback.TAB_HIDDEN -> {
                state = CustomTabsState.HIDDEN
            }

            else -> Unit
        }
    }

    override fun onMinimized(extras: Bundle) {
        super.onMinimized(extras)
        state = CustomTabsState.MINIMIZED
    }

    override fun onUnminimized(extras: Bundle) {
        super.onUnminimized(extras)
        // Restoring a minimized tab counts as SHOWN again.
        state = CustomTabsState.SHOWN
    }

    fun adjustStateToLaunched() {
        // Only PREPARED or WARMED_UP can move to LAUNCHED, so a late call never overwrites SHOWN,
        // HIDDEN or MINIMIZED from the browser.
        if (state == CustomTabsState.PREPARED || state == CustomTabsState.WARMED_UP) {
            state = CustomTabsState.LAUNCHED
        }
    }
    fun adjustStateToDisconnected() {
        state = CustomTabsState.DISCONNECTED
    }
}
