package it.dralefen.sdk.internal.config.network;

import it.dralefen.sdk.DralefenServerConfig;
import it.dralefen.sdk.internal.BaseNetworkDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * A Config NetworkDescriptor knows how to retrieve Config information from the server.
 */
public abstract class ConfigNetworkDescriptor extends BaseNetworkDescriptor {

    /**
     * accountId is required, while spaceId may be null.
     */
    final protected DralefenServerConfig serverConfig;
    protected final String accountId;
    protected final String spaceId;

    public ConfigNetworkDescriptor(DralefenServerConfig serverConfig, String accountId, @Nullable String spaceId) {
        // These checks only run when assertions are enabled. They otherwise let null values
        // through to subclasses building the URL.
        assert serverConfig != null;
        assert accountId != null;

        this.serverConfig = serverConfig;
        this.accountId = accountId;
        this.spaceId = spaceId;
    }

    /**
     * The URL used to query the endpoint
     *
     * @return The URL
     * @throws MalformedURLException if the variables used to create the endpoint don't resolve to a valid URL
     */
    public abstract URL getConfigUrl() throws MalformedURLException;
}
