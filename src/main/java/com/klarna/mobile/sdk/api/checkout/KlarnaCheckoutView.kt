/*
 * Provides a FrameLayout that hosts the checkout flow and forwards its configuration and commands
 * into a per-view dependency container. Most properties read and write that container's config
 * manager, passing the analytics delegate on writes. The constructor creates the
 * CheckoutSDKController, logs an initialization event, then applies XML attributes and constructor
 * arguments. resume, setSnippet and suspend reach the controller only when it exists and the SDK
 * status is not disabled; otherwise they report SdkNotAvailable. Attach and detach are logged as
 * analytics events keyed by this view's instance id.
 */
package com.klarna.mobile.sdk.api.checkout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.klarna.mobile.KlarnaWebViewConfig
import com.klarna.mobile.R
import com.klarna.mobile.sdk.api.KlarnaEnvironment
import com.klarna.mobile.sdk.api.KlarnaEventHandler
import com.klarna.mobile.sdk.api.KlarnaLoggingLevel
import com.klarna.mobile.sdk.api.KlarnaProduct
import com.klarna.mobile.sdk.api.KlarnaRegion
import com.klarna.mobile.sdk.api.KlarnaResourceEndpoint
import com.klarna.mobile.sdk.api.KlarnaTheme
import com.klarna.mobile.sdk.api.component.KlarnaSingleComponent
import com.klarna.mobile.sdk.api.component.KlarnaStandaloneComponent
import com.klarna.mobile.sdk.api.options.KlarnaCheckoutOptions
import com.klarna.mobile.sdk.bridge.KlarnaCheckoutAPI
import com.klarna.mobile.sdk.core.analytics.Analytics
import com.klarna.mobile.sdk.core.analytics.extensions.createAnalyticsEvent
import com.klarna.mobile.sdk.core.analytics.model.payload.checkout.CheckoutViewAttachedPayload
import com.klarna.mobile.sdk.core.analytics.model.payload.checkout.CheckoutViewDetachedPayload
import com.klarna.mobile.sdk.core.analytics.model.payload.checkout.CheckoutViewInitializedPayload
import com.klarna.mobile.sdk.core.checkout.CheckoutSDKController
import com.klarna.mobile.sdk.core.checkout.di.CheckoutDependencyContainer
import com.klarna.mobile.sdk.core.checkout.di.CheckoutDependencyContainerFactory
import com.klarna.mobile.sdk.core.integration.Integration
import com.klarna.mobile.sdk.core.integration.IntegrationIdentifiers
import com.klarna.mobile.sdk.core.log.logError
import com.klarna.mobile.sdk.core.util.instanceId
import com.klarna.mobile.sdk.core.util.platform.getKlarnaEnvironment
import com.klarna.mobile.sdk.core.util.platform.getKlarnaRegion
import com.klarna.mobile.sdk.core.util.platform.getKlarnaResourceEndpoint
import com.klarna.mobile.sdk.core.util.platform.getKlarnaTheme
import com.klarna.mobile.sdk.core.util.platform.getStringOrNull
import com.klarna.mobile.sdk.core.webview.FlagSecureListener

/**
 * The [KlarnaCheckoutView] class provides a completely configurable view for Klarna Checkout.
 *
 * This [FrameLayout] serves as a container for the checkout view.
 */
open class KlarnaCheckoutView : FrameLayout, KlarnaCheckoutAPI, KlarnaSingleComponent,
    KlarnaStandaloneComponent {

    /**
     * Created during property initialization, before the constructor body runs, so the config
     * manager already exists when the constructor assigns properties.
     */
    private val dependencyContainer: CheckoutDependencyContainer =
        CheckoutDependencyContainerFactory.create(
            Integration.Checkout(false),
            IntegrationIdentifiers.create(),
            this,
        )
    /**
     * Registered in the constructor as an attach-state listener. Its flag comes from the global
     * web view configuration.
     */
    private val flagSecureListener = FlagSecureListener(KlarnaWebViewConfig.flagSecureEnabled())
    /**
     * Stays null when its construction throws. Every public action then reports SdkNotAvailable
     * with sdkDisabled false.
     */
    internal var checkoutController: CheckoutSDKController? = null

    /**
     * Unlike the other setters, the logging level is written directly, without passing the
     * analytics delegate.
     */
    override var loggingLevel: KlarnaLoggingLevel
        get() = dependencyContainer.configManager().loggingLevel
        set(value) {
            dependencyContainer.configManager().loggingLevel = value
        }

    override var eventHandler: KlarnaEventHandler?
        get() = dependencyContainer.configManager().eventHandler
        set(value) = dependencyContainer.configManager().updateEventHandler(this, value, dependencyContainer.analyticsLoggerDelegate())

    override val checkoutOptions: KlarnaCheckoutOptions
        get() = dependencyContainer.configManager().productOptions.checkoutOptions

    override val products: Set<KlarnaProduct>
        get() = dependencyContainer.configManager().products

    override var environment: KlarnaEnvironment?
        get() = dependencyContainer.configManager().environment
        set(value) = dependencyContainer.configManager().updateEnvironment(value, dependencyContainer.analyticsLoggerDelegate())

    override var region: KlarnaRegion?
        get() = dependencyContainer.configManager().region
        set(value) = dependencyContainer.configManager().updateRegion(value, dependencyContainer.analyticsLoggerDelegate())

    override var theme: KlarnaTheme
        get() = dependencyContainer.configManager().theme
        set(value) = dependencyContainer.configManager().updateTheme(value, dependencyContainer.analyticsLoggerDelegate())

    override var resourceEndpoint: KlarnaResourceEndpoint
        get() = dependencyContainer.configManager().resourceEndpoint
        set(value) = dependencyContainer.configManager().updateResourceEndpoint(value, dependencyContainer.analyticsLoggerDelegate())

    override var returnURL: String?
        get() = dependencyContainer.configManager().returnURL
        set(value) {
            val delegate = dependencyContainer.analyticsLoggerDelegate()
            // Only non-null values are validated. Null skips validation and clears the stored URL.
            // When the controller is null, validation yields no error and the value is stored as
            // given.
            value?.let { returnURL ->
                // Sync validation of returnURL
                val error = checkoutController?.validateReturnURL(returnURL)

                // An invalid URL is not stored, so the previous returnURL stays in place. The
                // merchant gets a non-fatal InvalidReturnUrlError tagged with the current session
                // id.
                if (error != null) {
                    val errorDescription = error.message
                        ?: "Invalid returnURL value: $returnURL"

                    logError(errorDescription)
                    // Notify the merchant about the error,
                    // please note that this can interfere with other errors/notices
                    dependencyContainer.configManager().notifyError(
                        KlarnaCheckoutSDKError(
                            "InvalidReturnUrlError", errorDescription, false,
                            dependencyContainer.configManager()
                                .sessionId(),
                        ),
                        delegate,
                    )
                } else {
                    dependencyContainer.configManager().updateReturnURL(returnURL, delegate)
                }
            } ?: dependencyContainer.configManager().updateReturnURL(null, delegate)
        }

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        eventHandler: KlarnaEventHandler? = null,
        environment: KlarnaEnvironment? = null,
        region: KlarnaRegion? = null,
        theme: KlarnaTheme? = null,
        resourceEndpoint: KlarnaResourceEndpoint? = null,
        returnURL: String? = null,
    ) :
        super(context, attrs, defStyleAttr) {
        // Flag secure to not take screenshot of KlarnaCheckoutView
        addOnAttachStateChangeListener(flagSecureListener)

        // Only a non-null handler goes through the setter, so an absent argument does not clear a
        // handler the config manager already holds.
        eventHandler?.let {
            this.eventHandler = it
        }
        // The controller must exist before setProperties runs, because the returnURL setter
        // validates through it.
        try {
            checkoutController =
                CheckoutSDKController(
                    this,
                    dependencyContainer,
                )
        } catch (error: Throwable) {
            sdkNotAvailableError(sdkDisabled = false, action = "instantiate", message = error.message)
        }

        // The payload takes the raw returnURL argument and the resourceEndpoint the config manager
        // holds now. setProperties has not applied attributes yet, so the resourceEndpoint may
        // differ from the final value.
        dependencyContainer.analyticsManager().logEvent(
            createAnalyticsEvent(Analytics.Event.KCO_VIEW_INITIALIZED).addPayload(
                CheckoutViewInitializedPayload(
                    returnURL,
                    this.resourceEndpoint,
                    instanceId(this),
                ),
            ),
        )

        setProperties(
            attrs = attrs,
            environment = environment,
            region = region,
            theme = theme,
            resourceEndpoint = resourceEndpoint,
            returnURL = returnURL,
        )

        // Checked last, so a disabled SDK still has its configuration stored before the error is
        // reported. If controller creation also failed, two notifications are sent.
        if (dependencyContainer.sdkStatus().isDisabled()) {
            sdkNotAvailableError(sdkDisabled = true, action = "instantiate")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the same instanceId as the initialization and detach events, so all three can be
        // tied to this view.
        dependencyContainer.analyticsManager().logEvent(
            createAnalyticsEvent(Analytics.Event.KCO_VIEW_ATTACHED).addPayload(
                CheckoutViewAttachedPayload(
                    instanceId(this),
                ),
            ),
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        dependencyContainer.analyticsManager().logEvent(
            createAnalyticsEvent(Analytics.Event.KCO_VIEW_DETACHED).addPayload(
                CheckoutViewDetachedPayload(
                    instanceId(this),
                ),
            ),
        )
    }

    private fun setProperties(
        attrs: AttributeSet?,
        environment: KlarnaEnvironment? = null,
        region: KlarnaRegion? = null,
        theme: KlarnaTheme? = null,
        resourceEndpoint: KlarnaResourceEndpoint? = null,
        returnURL: String? = null,
    ) {
        // For each value the XML attribute wins over the constructor argument. theme and
        // resourceEndpoint then fall back to defaults, while environment, region and returnURL may
        // end up null. Example: with no klarnaTheme attribute and a null theme argument, the theme
        // becomes KlarnaTheme.getDefault().
        val attributesArray = context.obtainStyledAttributes(attrs, R.styleable.KlarnaCheckoutView)
        this.environment = attributesArray.getKlarnaEnvironment(R.styleable.KlarnaCheckoutView_klarnaEnvironment)
            ?: environment

        this.region = attributesArray.getKlarnaRegion(R.styleable.KlarnaCheckoutView_klarnaRegion)
            ?: region

        this.theme = attributesArray.getKlarnaTheme(R.styleable.KlarnaCheckoutView_klarnaTheme)
            ?: theme
            ?: KlarnaTheme.getDefault()

        this.resourceEndpoint =
            attributesArray.getKlarnaResourceEndpoint(R.styleable.KlarnaCheckoutView_klarnaResourceEndpoint)
                ?: resourceEndpoint
                ?: KlarnaResourceEndpoint.getDefault()

        // Assigns through the validating returnURL setter, so an invalid URL from XML or the
        // constructor is reported rather than stored.
        this.returnURL = attributesArray.getStringOrNull(R.styleable.KlarnaCheckoutView_klarnaReturnUrl)
            ?: returnURL

        // The TypedArray must not be read after recycle, which is why every attribute is read
        // above.
        attributesArray.recycle()
    }

    /**
     * Resumes checkout by resuming previously suspended tasks associated with the current view.
     *
     * @see suspend
     * @see setSnippet
     */
    override fun resume() {
        // The return inside let exits resume itself, so a disabled SDK is reported once and never
        // reaches the elvis branch. A null controller goes straight to the elvis branch.
        checkoutController?.let { controller ->
            if (dependencyContainer.sdkStatus().isDisabled()) {
                sdkNotAvailableError(sdkDisabled = true, action = "resume")
                return
            }
            controller.resume()
        } ?: sdkNotAvailableError(sdkDisabled = false, action = "resume")
    }

    /**
     * Sets up and loads the Klarna Checkout snippet into the current view.
     *
     * @param snippet The checkout snippet string.
     */
    override fun setSnippet(snippet: String) {
        // Follows the same guard order as resume: missing controller first, then disabled status,
        // then loadSnippet.
        checkoutController?.let { controller ->
            if (dependencyContainer.sdkStatus().isDisabled()) {
                sdkNotAvailableError(sdkDisabled = true, action = "setSnippet")
                return
            }
            controller.loadSnippet(snippet)
        } ?: sdkNotAvailableError(sdkDisabled = false, action = "setSnippet")
    }

    /**
     * Suspends checkout by suspending currently executing tasks associated with the current
     * view.
     *
     * @see resume
     * @see setSnippet
     */
    override fun suspend() {
        // Uses the same guards as resume, reported with the action suspend.
        checkoutController?.let { controller ->
            if (dependencyContainer.sdkStatus().isDisabled()) {
                sdkNotAvailableError(sdkDisabled = true, action = "suspend")
                return
            }
            controller.suspend()
        } ?: sdkNotAvailableError(sdkDisabled = false, action = "suspend")
    }

    /**
     * Always builds a fatal error with the same fixed user-facing message. The action and any
     * underlying message go to notifySdkNotAvailable separately, along with sdkDisabled, which
     * tells a disabled SDK apart from a missing controller.
     */
    private fun sdkNotAvailableError(sdkDisabled: Boolean, action: String? = null, message: String? = null) {
        val checkoutError = KlarnaCheckoutSDKError(
            errorCode = "SdkNotAvailable",
            errorMessage = "Klarna SDK is not available at this moment. Please try again later.",
            isFatal = true,
            identifier = dependencyContainer.configManager().sessionId(),
        )
        dependencyContainer.configManager().notifySdkNotAvailable(
            error = checkoutError,
            sdkDisabled = sdkDisabled,
            action = action,
            message = message,
            delegate = dependencyContainer.analyticsLoggerDelegate(),
        )
    }


}
