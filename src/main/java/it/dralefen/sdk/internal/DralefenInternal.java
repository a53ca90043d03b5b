/*
 * Declares the internal SDK contract that DralefenInternalImpl fulfils. open() starts
 * initialization and reports the result through its listener, and close() tears the SDK down.
 * createSession(), getEventTracker() and getTheme() throw DralefenNotOpenedException until
 * initialization succeeds. Credentials, server config, analytics and default search parameters are
 * reached through plain getters and setters.
 */
package it.dralefen.sdk.internal;

import it.dralefen.sdk.DralefenCredentials;
import it.dralefen.sdk.DralefenEventTracker;
import it.dralefen.sdk.DralefenGDPRComplianceManager;
import it.dralefen.sdk.DralefenSearchParameters;
import it.dralefen.sdk.DralefenServerConfig;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenTheme;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.initialization.DralefenMissingGDPRComplianceException;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.internal.config.Config;

/**
 * Internal SDK contract. It is also its own initialization listener: the implementation hands
 * itself to the initialization task, so the outcome of open() comes back through
 * onDralefenInitialized or onDralefenInitializationFailed.
 */
public interface DralefenInternal extends DralefenInitializationListener {
	void close();
	/**
	 * In the implementation the not-opened check runs before the GDPR check, so an unopened SDK
	 * reports not-opened even when consent is also missing.
	 */
	DralefenSession createSession() throws DralefenMissingGDPRComplianceException, DralefenNotOpenedException;
	DralefenSearchParameters getDefaultSearchParameters();
	DralefenEventTracker getEventTracker() throws DralefenNotOpenedException;
	DralefenGDPRComplianceManager getGDPRComplianceManager();
	DralefenServerConfig getServerConfig();
	DralefenCredentials getDralefenCredentials();
	DralefenTheme getTheme() throws DralefenNotOpenedException;
	boolean isAnalyticsEnabled();
	boolean isOpen();
	@Override
	void onDralefenInitializationFailed(DralefenError error);
	@Override
	void onDralefenInitialized(Config config);
	/**
	 * accountId and applicationId must be non-null or the listener gets BAD_CREDENTIALS; spaceId
	 * may be null and is compared null-safely.
	 */
	void open(String accountId, String applicationId, String spaceId, DralefenOpenListener dralefenOpenListener);
	void setAnalyticsEnabled(boolean analyticsEnabled);
	void setDefaultSearchParameters(DralefenSearchParameters defaultSearchParameters);
}
