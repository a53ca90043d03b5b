package com.klarna.mobile.sdk.core.natives.browser.customtabs.manager

import android.content.Context
import android.net.Uri

import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsLaunchMode
import com.klarna.mobile.sdk.core.natives.browser.customtabs.launcher.CustomTabsLauncher
import com.klarna.mobile.sdk.core.natives.browser.customtabs.launcher.DirectIntentCustomTabsLauncher
import com.klarna.mobile.sdk.core.natives.browser.customtabs.launcher.ServiceConnectionCustomTabsLauncher
import com.klarna.mobile.sdk.core.natives.browser.customtabs.service.CustomTabsServiceManager

/**
 * Manager responsible for preparing and destroying [CustomTabsLauncher] instances.
 *
 * Supports two modes:
 * - [CustomTabsLaunchMode.SERVICE_CONNECTION]: uses [CustomTabsServiceManager] to bind to the service.
 * - [CustomTabsLaunchMode.DIRECT_INTENT]: no service connection needed.
 *
 * @property customTabsLaunchMode The mode used for preparing Custom Tabs. Defaults to [SERVICE_CONNECTION].
 */
internal class CustomTabsManager {

    /**
     * One service manager is shared by every CustomTabsManager instance and is created on first
     * use. A destroy or prepare on any instance affects the binding of all of them.
     */
    companion object {
        internal val customTabsServiceManager: CustomTabsServiceManager by lazy {
            CustomTabsServiceManager()
        }
    }

    /**
     * Configure whether to use service connection or direct-intent mode.
     */
    var customTabsLaunchMode = CustomTabsLaunchMode.SERVICE_CONNECTION
        private set

    /**
     * Prepares a [DirectIntentCustomTabsLauncher] for the given [uri].
     *
     * @param uri The URI to launch in the Custom Tab.
     * @param completion Lambda invoked with the prepared [CustomTabsLauncher].
     */
    private fun prepareDirectIntent(uri: Uri, completion: (CustomTabsLauncher) -> Unit) {
        // Completes synchronously on the calling thread.
        completion(DirectIntentCustomTabsLauncher(uri))
    }

    /**
     * Prepares a [ServiceConnectionCustomTabsLauncher] for the given [uri].
     *
     * First destroys any existing service binding, then uses [CustomTabsServiceManager] to bind
     * and create a session. Falls back to a direct intent if the service cannot be used.
     *
     * @param context Context used for binding to the Custom Tabs service.
     * @param uri The URI to launch in the Custom Tab.
     * @param completion Lambda invoked with the prepared [CustomTabsLauncher].
     */
    private fun prepareServiceConnection(context: Context, uri: Uri, completion: (CustomTabsLauncher) -> Unit) {
        // destroy any existing service binding before preparing a new one
        customTabsServiceManager.destroy()
        // The service manager refuses to prepare while a binding is set, even one left behind by a
        // failed bind. Without the destroy above, every later call would fall back to a direct
        // intent.
        customTabsServiceManager.prepare(context, uri) { success ->
            val intent = customTabsServiceManager.getIntent()
            // Success can still come with a null intent when session creation failed. The
            // completion runs synchronously on early failures and later from the service
            // connection otherwise. If the binding dies or is null before connecting, it never
            // runs.
            if (success && intent != null) {
                completion(ServiceConnectionCustomTabsLauncher(customTabsServiceManager, intent))
            } else {
                prepareDirectIntent(uri, completion)
            }
        }
    }

    /**
     * Destroys any existing Custom Tabs service connection and cleans up state.
     */
    fun destroy() {
        customTabsServiceManager.destroy()
    }

    /**
     * Prepares a [CustomTabsLauncher] for the given [uri], based on the current [customTabsLaunchMode].
     *
     * @param context Context used for binding if in service-connection mode.
     * @param uri The URI to launch in the Custom Tab.
     * @param completion Lambda invoked with the prepared [CustomTabsLauncher].
     *
     * @see SERVICE_CONNECTION mode uses [CustomTabsServiceManager].
     * @see DIRECT_INTENT mode uses a simple intent without any service binding.
     */
    fun prepare(context: Context, uri: Uri, completion: (CustomTabsLauncher) -> Unit) {
        when (customTabsLaunchMode) {
            CustomTabsLaunchMode.SERVICE_CONNECTION -> prepareServiceConnection(context, uri, completion)
            CustomTabsLaunchMode.DIRECT_INTENT -> prepareDirectIntent(uri, completion)
            else -> Unit
        }
    }
}
