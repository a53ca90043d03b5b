package com.klarna.mobile.sdk.core.natives.browser.customtabs.launcher

import android.app.Activity

import androidx.browser.customtabs.CustomTabsIntent

import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsLaunchMode
import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsState
import com.klarna.mobile.sdk.core.natives.browser.customtabs.service.CustomTabsServiceManager

/**
 * Service-connection based implementation of [CustomTabsLauncher].
 *
 * Delegates launching and state tracking to a [CustomTabsServiceManager].
 *
 * @property customTabsServiceManager Manager handling binding and session creation.
 * @property customTabsIntent Pre-configured [CustomTabsIntent].
 */
internal class ServiceConnectionCustomTabsLauncher(
    private val customTabsServiceManager: CustomTabsServiceManager,
    override val customTabsIntent: CustomTabsIntent
) : CustomTabsLauncher {

    override val customTabsLaunchMode: CustomTabsLaunchMode = CustomTabsLaunchMode.SERVICE_CONNECTION

    /**
     * Read live from the manager on every access. Once the manager's cleanup drops its callback,
     * this reports PREPARED again.
     */
    override val customTabsState: CustomTabsState
        get() = customTabsServiceManager.customTabState

    /**
     * Launches the Custom Tabs on the given activity via the service manager.
     *
     * @param activity The Activity context used to launch the Custom Tab.
     */
    override fun launch(activity: Activity) {
        // The manager is shared, so this opens the URI of its current binding. If the manager has
        // been destroyed, it only logs and does nothing.
        customTabsServiceManager.launch(activity)
    }
}
