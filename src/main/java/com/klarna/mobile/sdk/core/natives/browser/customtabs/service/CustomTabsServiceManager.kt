package com.klarna.mobile.sdk.core.natives.browser.customtabs.service

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import com.klarna.mobile.sdk.core.log.logError
import com.klarna.mobile.sdk.core.natives.browser.customtabs.CustomTabsState
import com.klarna.mobile.sdk.core.natives.browser.customtabs.callback.CustomTabsStateCallback
import com.klarna.mobile.sdk.core.util.platform.CustomTabsUtil

/**
 * Manager to bind to a Custom Tabs service and to prepare a session for later display.
 *
 * @property client The [CustomTabsClient] when connected to the service
 * @property connection The [CustomTabsServiceConnection] callup connect and disconnect
 * @property customTabsSession The [CustomTabsSession] created when client is ready
 * @property customTabsIntent The [CustomTabsIntent] used when launching the Custom Tabs
 * @property callback The [CustomTabsStateCallback] used to track state changes
 * @property customTabState The current state of the Custom Tabs
 */
internal class CustomTabsServiceManager {
    private var client: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    private var customTabsIntent: CustomTabsIntent? = null
    private var connection: CustomTabsServiceConnection? = null
    private var callback: CustomTabsStateCallback? = null

    /**
     * Non-null from prepare until cleanup. While it is set, prepare refuses and completes with
     * false.
     */
    var customTabsServiceBinding: CustomTabsServiceBinding? = null
        private set

    /**
     * Get current state of the Custom Tabs.
     *
     * Defaults to [CustomTabsState.PREPARED] if not set.
     */
    val customTabState: CustomTabsState
        get() = callback?.state ?: CustomTabsState.PREPARED

    /**
     * Get the current [CustomTabsIntent] used by this manager.
     *
     * Can be called when client is connected and session is created.
     * See [bindCustomTabsService]
     */
    fun getIntent(): CustomTabsIntent? {
        return customTabsIntent
    }

    /**
     * Prepare a [CustomTabsIntent] for later display.
     *
     * @param context The Activity context used for binding
     * @param uri The URI to be opened
     * @param completion The completion handler invoked when the service is bound
     * @see [destroy]
     */
    fun prepare(context: Context, uri: Uri, completion: (Boolean) -> Unit) {
        if (customTabsServiceBinding != null) {
            logError("CustomTabsServiceBinding is already set, cannot prepare")
            completion(false)
            return
        }

        // Stored before binding so createIntentIfReady can read the URI when the connection
        // arrives, and so destroy can unbind with the same context. It stays set even if binding
        // fails.
        customTabsServiceBinding = CustomTabsServiceBinding(
            context = context,
            uri = uri
        )

        bindCustomTabsService(context, completion)
    }

    /**
     * Launch the Custom Tabs.
     *
     * @param activity The Context context used for launching
     * @see [prepare]
     */
    fun launch(activity: Activity) {
        val uri = customTabsServiceBinding?.uri
        if (uri == null) {
            logError("Uri is null, cannot show")
            return
        }
        val intent = customTabsIntent
        if (intent == null) {
            logError("CustomTabsIntent is null, cannot show")
            return
        }
        // Marks LAUNCHED before starting the activity. Only PREPARED or WARMED_UP are advanced.
        callback?.adjustStateToLaunched()
        intent.launchUrl(activity, uri)
    }

    /**
     * Stop the connection to the Custom Tabs service.
     */
    fun destroy() {
        unbindCustomTabsService(customTabsServiceBinding?.context)
    }

    /**
     * Bind to the Custom Tabs service.
     *
     * @param context The Activity context used for binding
     * @see [destroy]
     */
    fun bindCustomTabsService(context: Context, completion: (Boolean) -> Unit) {
        // A live client means a binding already exists, so this reports failure rather than
        // binding twice.
        if (client != null) {
            completion(false)
            return
        }

        val serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // Qualified so it assigns the field, not the parameter of the same name.
                this@CustomTabsServiceManager.client = client
                createIntentIfReady()
                // Reports success even when createIntentIfReady could not build an intent, so
                // callers must check getIntent.
                completion(true)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                cleanup()
                // no completion call, if the service is disconnected
            }
            override fun onBindingDied(name: ComponentName) {
                super.onBindingDied(name)
            }

            override fun onNullBinding(name: ComponentName) {
                super.onNullBinding(name)
            }
        }

        // Returns null when no installed package provides a Custom Tabs service.
        val packageName = CustomTabsClient.getPackageName(context, null)
        if (packageName == null) {
            logError("No CustomTabsService found")
            completion(false)
            return
        }

        // True only means the bind request was accepted. The client arrives later in
        // onCustomTabsServiceConnected.
        val bound = CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection)
        if (!bound) {
            completion(false)
        }
        // Kept only when bound, since unbinding a connection that was never registered throws.
        connection = if (bound) serviceConnection else null
    }

    /**
     * Stop the connection to the Custom Tabs service.
     *
     * @param context The Activity context used for binding
     * @see [bindCustomTabsService]
     */
    private fun unbindCustomTabsService(context: Context?) {
        if (connection != null && context != null) {
            // Must be the same context the service was bound with.
            context.unbindService(connection!!)
            // Unbinding the same connection again would throw.
            connection = null
        }
        cleanup()

        // no completion call to the completion handler given to bindCustomTabsService
    }

    /**
     * (Pre-)creates the [CustomTabsIntent] when [CustomTabsClient] is ready.
     */
    private fun createIntentIfReady() {
        val session = getSession() ?: run {
            logError("CustomTabsSession is null, cannot create intent")
            return
        }
        val uri = customTabsServiceBinding?.uri ?: run {
            logError("CustomTabsServiceBinding is null, cannot create intent")
            return
        }
        customTabsIntent = createIntent(session, uri)
    }

    /**
     * Creates a [CustomTabsIntent] from the given [session] and [uri].
     *
     * @param session The [CustomTabsSession] to use
     * @param uri The URI to be opened
     */
    private fun createIntent(session: CustomTabsSession, uri: Uri): CustomTabsIntent {
        val intentBuilder = CustomTabsUtil.createBuilder()
        intentBuilder.setSession(session)

        val customTabsIntent = intentBuilder.build()
        customTabsIntent.intent.data = uri

        return customTabsIntent
    }

    /**
     * Cleanup the references to the Custom Tabs service.
     *
     * Set client, session and intent to null and callback to disconnected.
     *
     * This method is called when the service is disconnected or when the client is unbound.
     */
    private fun cleanup() {
        client = null
        customTabsSession = null
        customTabsIntent = null
        // Moves the callback to DISCONNECTED before it is dropped.
        callback?.adjustStateToDisconnected()
        callback = null
        customTabsServiceBinding = null
    }

    /**
     * Get the current [CustomTabsSession] used by this manager.
     *
     * Created when client is connected and session is not already set.
     *
     * @see [bindCustomTabsService]
     */
    private fun getSession(): CustomTabsSession? {
        customTabsSession?.let { return it }

        customTabsSession = client?.let { client ->
            callback = CustomTabsStateCallback()
            client.newSession(callback!!)
        }

        return customTabsSession
    }
}
