/*
 * Builds and wires up one post-purchase WebView. The constructor creates the web view, registers
 * it and starts asset setup, then registers feature controllers and native delegates with a
 * CommonSDKController. It then loads the local wrapper page with query parameters, publishes the
 * view and logs an init analytics event. The public initialize, renderOperation and
 * authorizationRequest calls are forwarded to the PostPurchaseDelegate, while sendMessage goes
 * through the common controller. The container and integrator SDK are held weakly, so later reads
 * can yield null; the init block reads the strongly held constructor parameter instead.
 */
package com.klarna.mobile.sdk.core.postpurchase

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.klarna.mobile.sdk.api.KlarnaEnvironment
import com.klarna.mobile.sdk.api.KlarnaMobileSDKCommon
import com.klarna.mobile.sdk.api.KlarnaRegion
import com.klarna.mobile.sdk.api.postpurchase.KlarnaPostPurchaseSDK
import com.klarna.mobile.sdk.api.postpurchase.KlarnaPostPurchaseSDKCallback
import com.klarna.mobile.sdk.core.CommonSDKController
import com.klarna.mobile.sdk.core.analytics.Analytics
import com.klarna.mobile.sdk.core.analytics.extensions.createEvent
import com.klarna.mobile.sdk.core.analytics.model.payload.postpurchase.PostPurchaseControllerInitPayload
import com.klarna.mobile.sdk.core.communication.WebViewMessage
import com.klarna.mobile.sdk.core.feature.FeatureActionController
import com.klarna.mobile.sdk.core.io.assets.manager.postpurchase.PostPurchaseWrapperManager
import com.klarna.mobile.sdk.core.log.logError
import com.klarna.mobile.sdk.core.log.logWarning
import com.klarna.mobile.sdk.core.natives.NativeFunctionsDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ApiFeaturesDelegate
import com.klarna.mobile.sdk.core.natives.delegates.AuthenticationBrowserDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ComponentStatusDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ExperimentsDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ExternalAppDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ExternalBrowserDelegate
import com.klarna.mobile.sdk.core.natives.delegates.HandshakeDelegate
import com.klarna.mobile.sdk.core.natives.delegates.HttpRequestDelegate
import com.klarna.mobile.sdk.core.natives.delegates.InternalBrowserDelegate
import com.klarna.mobile.sdk.core.natives.delegates.LoggingDelegate
import com.klarna.mobile.sdk.core.natives.delegates.MerchantEventDelegate
import com.klarna.mobile.sdk.core.natives.delegates.PostPurchaseDelegate
import com.klarna.mobile.sdk.core.natives.delegates.SandboxInternalBrowserDelegate
import com.klarna.mobile.sdk.core.natives.delegates.ShareDelegate
import com.klarna.mobile.sdk.core.natives.fullscreen.SeparateFullscreenController
import com.klarna.mobile.sdk.core.natives.persistence.NativePersistenceController
import com.klarna.mobile.sdk.core.postpurchase.di.PostPurchaseDependencyContainer
import com.klarna.mobile.sdk.core.util.WeakReferenceDelegate
import com.klarna.mobile.sdk.core.webview.KlarnaWebView
import com.klarna.mobile.sdk.core.webview.clients.postpurchase.PostPurchaseWebViewClient

/**
 * Handles a Klarna Post Purchase WebView
 *
 * @property dependencyContainer - The dependency container that provides access to all the other components
 */
internal class PostPurchaseSDKController(
    klarnaPostPurchaseSDK: KlarnaPostPurchaseSDK,
    hostActivity: Activity,
    dependencyContainer: PostPurchaseDependencyContainer
) {

    /**
     * [PostPurchaseDependencyContainer] that provides accessor to all the dependencies.
     */
    private val dependencyContainer: PostPurchaseDependencyContainer? by WeakReferenceDelegate(dependencyContainer)

    /**
     * Provides access to the common communication controller
     */
    val commonSdkController: CommonSDKController = CommonSDKController(this.dependencyContainer)

    /**
     * [KlarnaPostPurchaseSDK] instance of the integrator.
     */
    internal var sdk: KlarnaPostPurchaseSDK? by WeakReferenceDelegate(klarnaPostPurchaseSDK)

    /**
     * Read through the weak sdk reference on every access, so it is null once that SDK is gone or
     * has no callback.
     */
    internal val callback: KlarnaPostPurchaseSDKCallback? get() = sdk?.callback

    /**
     * Acts as a FeatureActionController; its action messenger is registered in registerDelegates.
     */
    private val persistenceController: NativePersistenceController =
        NativePersistenceController(application = dependencyContainer.application)

    /**
     * Built from commonSdkController.parentComponent, so commonSdkController must stay declared
     * above this line, because Kotlin runs property initializers in declaration order.
     */
    private val fullscreenController =
        SeparateFullscreenController(commonSdkController.parentComponent, dependencyContainer)

    /**
     * Receives this controller and is the target of the public initialize, renderOperation and
     * authorizationRequest forwards.
     */
    private val postPurchaseDelegate: PostPurchaseDelegate = PostPurchaseDelegate(this, dependencyContainer)
    /**
     * These delegates are only constructed here; none is used until registerDelegates hands it to
     * commonSdkController during init.
     */
    private val handshakeDelegate: HandshakeDelegate = HandshakeDelegate(dependencyContainer)
    private val externalAppDelegate: ExternalAppDelegate =
        ExternalAppDelegate(application = dependencyContainer.application)
    private var shareDelegate: ShareDelegate = ShareDelegate(application = dependencyContainer.application)
    private val internalBrowserDelegate: InternalBrowserDelegate = InternalBrowserDelegate(dependencyContainer)
    private var sandboxBrowserDelegate: SandboxInternalBrowserDelegate =
        SandboxInternalBrowserDelegate(dependencyContainer)
    private val externalBrowserDelegate: ExternalBrowserDelegate = ExternalBrowserDelegate()
    private val experimentsDelegate: ExperimentsDelegate = ExperimentsDelegate(dependencyContainer)
    private val apiFeaturesDelegate: ApiFeaturesDelegate = ApiFeaturesDelegate(dependencyContainer)
    private val componentStatusDelegate: ComponentStatusDelegate =
        ComponentStatusDelegate(application = dependencyContainer.application)
    private val merchantEventDelegate: MerchantEventDelegate = MerchantEventDelegate(dependencyContainer)
    private val loggingDelegate: LoggingDelegate = LoggingDelegate()
    private val httpRequestDelegate = HttpRequestDelegate(dependencyContainer)
    private val authenticationBrowserDelegate = AuthenticationBrowserDelegate(dependencyContainer)

    /**
     * [WebView] for this controller to handle. See [KlarnaWebView].
     */
    val webView: WebView

    /**
     * Steps run in a fixed order: webView is assigned first because registration, wrapper loading,
     * the view holder and the analytics event all use it.
     */
    init {
        /**
         * Every controller is related to a [WebView].
         * So, we set webView property to a [KlarnaWebView] and inject it using dependencyContainer.
         */
        val context: Context = hostActivity

        // Read once from the integration controller and fixed into the KlarnaWebView at
        // construction.
        val shouldDisablePayOption =
            dependencyContainer.integrationController.disablePayOption
        webView = KlarnaWebView(context, shouldDisablePayOption)

        /**
         * Each SDK controller starts loading assets as soon as there is an application context.
         */
        KlarnaMobileSDKCommon.application?.applicationContext?.let {
            // Reached only when KlarnaMobileSDKCommon.application has an application context;
            // otherwise the elvis branch throws NullPointerException and no controller is built.
            commonSdkController.registerWebView(webView, null)
            try {
                // Failures are logged, not rethrown, so construction carries on and the wrapper is
                // still loaded.
                dependencyContainer.assetsController.initializeAssets()
            } catch (error: Throwable) {
                logError("Failed to initialize assets, error: ${error.message}")
            }
        } ?: throw NullPointerException("Failed to retrieve application context")

        // Messengers and delegates are registered before the wrapper page starts loading.
        registerDelegates()

        loadPostPurchaseWrapper()

        // Publishes the web view through the container's integration view holder.
        dependencyContainer.integrationViewHolder.setIntegrationView(webView)

        // Environment and region fall back to their defaults here without the warnings that
        // loadPostPurchaseWrapper logs; resourceEndpoint is passed as is and may be null.
        dependencyContainer.analyticsManager.logEvent(
            Analytics.Event.POSTPURCHASE_CONTROLLER_INIT.createEvent().addPayload(
                PostPurchaseControllerInitPayload.create(
                    environment = dependencyContainer.integrationController.environment
                        ?: KlarnaEnvironment.default,
                    region = dependencyContainer.integrationController.region ?: KlarnaRegion.default,
                    resourceEndpoint = dependencyContainer.integrationController.resourceEndpoint
                )
            ).addWebView(webView)
        )
    }

    private fun registerDelegates() {

        // Feature controllers contribute action messengers rather than delegates, but both end up
        // registered on the same commonSdkController.
        val contractControllers = listOf<FeatureActionController>(persistenceController, fullscreenController)
        contractControllers.forEach { contractController ->
            commonSdkController.registerMessenger(contractController.provideActionMessenger())
        }

        // All fourteen delegates are registered in this order; a delegate built above but left out
        // of this list would not be registered.
        val nativeFunctionsDelegates = listOf<NativeFunctionsDelegate>(
            postPurchaseDelegate,
            handshakeDelegate,
            externalAppDelegate,
            shareDelegate,
            internalBrowserDelegate,
            sandboxBrowserDelegate,
            externalBrowserDelegate,
            experimentsDelegate,
            apiFeaturesDelegate,
            componentStatusDelegate,
            httpRequestDelegate,
            merchantEventDelegate,
            loggingDelegate,
            authenticationBrowserDelegate
        )
        nativeFunctionsDelegates.forEach { delegate ->
            commonSdkController.registerDelegate(delegate)
        }
    }

    /**
     * Start loading the Wrapper with the Post Purchase components
     */
    private fun loadPostPurchaseWrapper() {
        // The client is set before loadUrl so it is in place for the first page load. If
        // getWrapperPath returns null, nothing is loaded and only an error is logged.
        webView.webViewClient = PostPurchaseWebViewClient(
            dependencyContainer = dependencyContainer,
            hybridSdkController = commonSdkController
        )

        // Get Post Purchase Wrapper file from the Post Purchase file system and load it
        PostPurchaseWrapperManager.getWrapperPath()?.let {
            // For example, the wrapper path gets
            // ?storeall=true&loglevel=0&analyticslevel=info&environment=<env>&region=<region>&endpoint=<name>
            // appended, in this order.
            val builder = Uri.parse(it).buildUpon()
            // Parameters are appended after any query the wrapper path already carries.
            builder.appendQueryParameter("storeall", "true")
            builder.appendQueryParameter("loglevel", "0")
            builder.appendQueryParameter("analyticslevel", "info")
            // A missing environment logs a warning and uses KlarnaEnvironment.default; the sent
            // value is value?.configName, which can itself be null.
            builder.appendQueryParameter(
                "environment",
                (dependencyContainer?.integrationController?.environment ?: run {
                    logWarning(
                        "You have not set the environment parameter for KlarnaPostPurchaseSDK. " +
                            "Using default value... ${KlarnaEnvironment.default.name}"
                    )
                    KlarnaEnvironment.default
                }).value?.configName
            )

            // Append the region query params to the wrapper
            builder.appendQueryParameter(
                "region",
                (dependencyContainer?.integrationController?.region ?: run {
                    // Same fallback as for environment, but here value is read without a null
                    // check before taking configName.
                    logWarning(
                        "You have not set the region parameter for KlarnaPostPurchaseSDK. Using default value... ${KlarnaRegion.default.name}"
                    )
                    KlarnaRegion.default
                }).value.configName
            )

            // Append the endpoint query params to the wrapper
            builder.appendQueryParameter(
                "endpoint",
                dependencyContainer?.integrationController?.resourceEndpoint?.alternative?.wrapperName
            )

            // Just above, endpoint is set to the resource endpoint's alternative wrapperName, or
            // null when any link in that chain is null. File access is enabled right before
            // loading the wrapper path; any load error is logged and swallowed.
            try {
                webView.settings.allowFileAccess = true
                webView.loadUrl(builder.build().toString())
            } catch (error: Throwable) {
                logError("Failed to load url, exception: ${error.message}")
            }
        } ?: logError("Failed to get post purchase wrapper path, unable to initialize Klarna Post Purchase. This is a fatal error.")
    }

    /**
     * Initiate the operation rendering on the Post Purchase wrapper
     */
    fun renderOperation(operationToken: String, locale: String? = null, redirectUri: String? = null) {
        // Pure forward; locale and redirectUri stay null unless the caller supplies them.
        postPurchaseDelegate.renderOperation(
            operationToken, locale, redirectUri
        )
    }

    /**
     * Initialize the post-purchase wrapper with [locale], [purchaseCountry] and an optional [design]
     */
    fun initialize(locale: String, purchaseCountry: String, design: String? = null) {
        // Pure forward to PostPurchaseDelegate; design stays null unless given.
        postPurchaseDelegate.initialize(locale, purchaseCountry, design)
    }

    /**
     * Sends an authorization request to the Post Purchase wrapper.
     */
    fun authorizationRequest(
        clientId: String,
        scope: String,
        redirectUri: String,
        locale: String? = null,
        state: String? = null,
        loginHint: String? = null,
        responseType: String? = null
    ) {
        // All seven arguments go to PostPurchaseDelegate in the same order, and the four optional
        // ones default to null.
        postPurchaseDelegate.authorizationRequest(clientId, scope, redirectUri, locale, state, loginHint, responseType)
    }

    /**
     * Send message from native to WebView through the common SDK controller.
     *
     * @param webViewMessage the outgoing message.
     */
    fun sendMessage(webViewMessage: WebViewMessage) {
        // Unlike the methods above, this skips PostPurchaseDelegate and goes straight to the
        // common controller.
        commonSdkController.sendMessage(webViewMessage)
    }
}
