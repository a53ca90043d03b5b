package com.klarna.mobile.sdk.core.natives.browser.customtabs.launcher

import android.app.Activity
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsLaunchMode
import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsState
import com.klarna.mobile.sdk.core.util.platform.CustomTabsUtil

/**
 * Intent-based implementation of [CustomTabsLauncher].
 *
 * No pre-connection.
 *
 * @property uri The URI to launch in the Custom Tab.
 */
internal class DirectIntentCustomTabsLauncher(
    val uri: Uri
) : CustomTabsLauncher {

    /**
     * No callback is attached, so this only ever moves from PREPARED to LAUNCHED.
     */
    override var customTabsState: CustomTabsState = CustomTabsState.PREPARED
        private set

    override val customTabsIntent: CustomTabsIntent = CustomTabsUtil.createIntent(uri)

    override val customTabsLaunchMode: CustomTabsLaunchMode = CustomTabsLaunchMode.DIRECT_INTENT

    /**
     * Launches the Custom Tabs on the given activity.
     *
     * Calls [CustomTabsIntent.launchUrl] and updates [customTabsState] accordingly.
     *
     * @param activity The Activity context used to launch the Custom Tab.
     */
    override fun launch(activity: Activity) {
        // no service connection needed, just fire off the intent
        customTabsIntent.launchUrl(activity, uri)
        // Set after launchUrl returns. If launching throws, the state stays PREPARED.
        customTabsState = CustomTabsState.LAUNCHED
    }
}
