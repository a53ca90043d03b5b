/*
 * Abstract base for network clients that send an AnalyticsMessage; subclasses implement
 * postEventMessage and can use formatMessage to render a message for logging, headed by a success
 * or failure prefix chosen by the post result.
 */
package it.dralefen.sdk.internal.analytics;

import it.dralefen.sdk.internal.BaseNetworkClient;
import it.dralefen.sdk.internal.LegacyNetworkDescriptor;
import it.dralefen.sdk.internal.config.ConfigManager;

import org.json.JSONException;

public abstract class BaseEventPublisher extends BaseNetworkClient {

    /**
     * True when assertions are disabled, so the descriptor null check runs only with assertions
     * enabled.
     */
    static final boolean assertionsDisabled = !BaseEventPublisher.class.desiredAssertionStatus();
    protected static final String PREFIX_FAILURE = "FAILURE:\n\n";
    protected static final String PREFIX_SUCCESS = "SUCCESS:\n\n";
    private final LegacyNetworkDescriptor descriptor;

    protected BaseEventPublisher(LegacyNetworkDescriptor descriptor, ConfigManager configManager) {
        super(configManager);

        if (!assertionsDisabled) {
            if (descriptor == null){
                throw new AssertionError();
            }
        }

        this.descriptor = descriptor;
    }

    String formatMessage(AnalyticsMessage message, boolean posted) {
        String prefix = posted ? PREFIX_SUCCESS : PREFIX_FAILURE;
        String res = null;

        try {
            // Pretty-prints with two-space indentation, falling back to the compact form if that
            // throws, so a posted message renders as "SUCCESS:", a blank line, then the indented
            // JSON.
            res = prefix + message.toString(2);
        } catch (JSONException e) {
            res = prefix + message.toString();
        }

        return res;
    }

    public abstract boolean postEventMessage(AnalyticsMessage message);
}
