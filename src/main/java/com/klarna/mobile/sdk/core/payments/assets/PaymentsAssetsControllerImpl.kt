/*
 * Extends the WebView assets controller with a wrapper manager for payments. It uses the
 * KpWrapperManager passed in, or else one obtained from the dependency container. It adds a
 * wrapper fetch to each asset refresh and sends asset loads to that manager.
 */
package com.klarna.mobile.sdk.core.payments.assets

import com.klarna.mobile.sdk.core.di.DependencyContainer
import com.klarna.mobile.sdk.core.io.assets.manager.config.ConfigManager
import com.klarna.mobile.sdk.core.io.assets.manager.initscript.InitScriptManager
import com.klarna.mobile.sdk.core.io.assets.manager.messagebridge.KpMessageBridgeManager
import com.klarna.mobile.sdk.core.io.assets.manager.wrapper.index.KpWrapperManager
import com.klarna.mobile.sdk.core.webview.assets.WebViewAssetsControllerImpl

/**
 * Base implementation of payments assets management.
 */
internal open class PaymentsAssetsControllerImpl(
    dependencyContainer: DependencyContainer,
    configManager: ConfigManager? = null,
    initScriptManager: InitScriptManager? = null,
    messageBridgeManager: KpMessageBridgeManager? = null,
    kpWrapperManager: KpWrapperManager? = null
) : WebViewAssetsControllerImpl(dependencyContainer, configManager, initScriptManager, messageBridgeManager),
    PaymentsAssetsController {
    /**
     * A manager passed to the constructor wins; KpWrapperManager.getInstance is called only when
     * that argument is null.
     */
    override val wrapperManager: KpWrapperManager =
        kpWrapperManager ?: KpWrapperManager.getInstance(dependencyContainer)

    /**
     * The base refresh runs first, then the wrapper fetch.
     */
    override fun refreshAssets() {
        super.refreshAssets()
        wrapperManager.fetch()
    }

    override fun loadAsset(
        url: String,
        onComplete: () -> Unit
    ) {
        // The parent is not called here; the url and onComplete are handed unchanged to the
        // wrapper manager.
        wrapperManager.loadAsset(url, onComplete)
    }
}
