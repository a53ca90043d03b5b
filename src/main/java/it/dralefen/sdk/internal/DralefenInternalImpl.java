/*
 * Runs the SDK lifecycle around a DralefenContext that the constructor builds and uses to inject
 * this object's collaborators. open() compares the requested credentials with what configManager
 * already reports. It then fails, succeeds at once, or queues the listener behind a single pending
 * task, and that task calls back into this object. isOpen gates createSession, getEventTracker and
 * getTheme. close() stops event reporting, broadcasts a close to sessions, cancels any task and
 * resets configManager.
 */
package it.dralefen.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.dralefen.sdk.DralefenCredentials;
import it.dralefen.sdk.DralefenEventTracker;
import it.dralefen.sdk.DralefenGDPRComplianceManager;
import it.dralefen.sdk.DralefenSearchParameters;
import it.dralefen.sdk.DralefenServerConfig;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenTheme;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.DralefenErrorType;
import it.dralefen.sdk.exception.initialization.DralefenMissingGDPRComplianceException;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.internal.analytics.AnalyticsStorageManager;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.config.Config;
import it.dralefen.sdk.internal.config.ConfigHelper;
import it.dralefen.sdk.internal.config.ConfigManager;
import it.dralefen.sdk.internal.config.network.ConfigNetworkDescriptor;
import it.dralefen.sdk.internal.config.network.ForgeConfigNetworkDescriptor;
import it.dralefen.sdk.internal.di.DralefenInject;
import it.dralefen.sdk.internal.modules.DefaultModule;
import it.dralefen.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Open lifecycle: open() stores credentials and starts at most one initialization task. The task's
 * callbacks set isOpen, notify every listener queued meanwhile, then empty the queue. close() is
 * also triggered by the ACTION_CLOSE_DRALEFEN broadcast.
 */
public class DralefenInternalImpl implements DralefenInternal {
	private static final String TAG = "Dralefen";
	/**
	 * Listeners waiting on the pending initialization. Each outcome callback notifies them in the
	 * order they were added and then empties the list, so a later open() starts with an empty
	 * list.
	 */
	List<DralefenOpenListener> openListeners;
	private final Context context;
	private final DralefenContext dralefenContext;

	@DralefenInject public CatalogSynchronizer catalogSynchronizer;
	@DralefenInject public ConfigManager configManager;
	@DralefenInject public DralefenGDPRComplianceManagerInternal gdprComplianceManager;
	@DralefenInject public EventReporter eventReporter;
	@DralefenInject public FingerprintManager fingerprintManager;
	@DralefenInject public DralefenEventTracker dralefenEventTracker;
	@DralefenInject public AnalyticsStorageManager storageManager;
	@DralefenInject public DralefenScannerFactory dralefenScannerFactory;
	@DralefenInject public DralefenUserPreferences userPreferences;
	@DralefenInject public DralefenTheme theme;

	/**
	 * Set to true only in onDralefenInitialized; onDralefenInitializationFailed and close() set it
	 * back to false.
	 */
	boolean isOpen;

	// Contains the user defined SearchParameters.
	private DralefenSearchParameters defaultSearchParameters;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action must match the IntentFilter string used at registration exactly; changing
			// one without the other stops the broadcast from closing the SDK.
			if ("it.dralefen.sdk.internal.DralefenInternalImpl.ACTION_CLOSE_DRALEFEN".equals(intent.getAction())) {
				DralefenInternalImpl.this.close();
			}
		}

	};

	/**
	 * open() builds every task through this provider instead of constructing one directly. The
	 * default provider passes in the injected managers.
	 */
	DralefenInitializationTask.Provider initializationTaskProvider;
	private DralefenInitializationTask initializationTask;

	public DralefenInternalImpl(Context context, DralefenServerConfig serverConfig) {
		assert (context != null);
		this.context = context.getApplicationContext();
		assert (this.context != null);

		DefaultModule defaultModule = new DefaultModule(context, serverConfig);
		dralefenContext = new DralefenContext(defaultModule);
		DralefenContext.setShared(dralefenContext);
		// The context is initialized with the server config before the injector taken from it
		// fills the @DralefenInject fields on the next lines. Those fields are null until
		// injection runs.
		dralefenContext.initialize(serverConfig);

		//Dralefen inject
		dralefenContext.getInjector().inject(this);

		//DralefenContext inject
		dralefenContext.getInjector().inject(dralefenContext);

		// These checks run only with assertions enabled. gdprComplianceManager,
		// dralefenScannerFactory and theme are not checked.
		assert (this.userPreferences != null);
		assert (this.catalogSynchronizer != null);
		assert (this.configManager != null);
		assert (this.storageManager != null);
		assert (this.dralefenEventTracker != null);
		assert (this.eventReporter != null);
		assert (this.fingerprintManager != null);

		// Registered on the application, which outlives any Activity passed in as context.
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter("it.dralefen.sdk.internal.DralefenInternalImpl.ACTION_CLOSE_DRALEFEN"));



		initializationTaskProvider = new DralefenInitializationTask.Provider() {
			@Override
			public DralefenInitializationTask create(ConfigNetworkDescriptor configNetworkDescriptor, Context context, DralefenInitializationListener dralefenInitializationListener) {
				// Reads the injected fields when create() is called, not when the provider is
				// built, so it relies on injection having already run in this constructor.
				return new DralefenInitializationTaskImpl(configNetworkDescriptor, configManager, gdprComplianceManager, fingerprintManager, context, dralefenInitializationListener);
			}
		};

		//Creating the open listeners storage.
		openListeners = new ArrayList<DralefenOpenListener>(2);

	}

	/**
	 * Passing true stops a running task; the outcome callbacks pass false because the task has
	 * already finished. Either way the field becomes null, which lets the next open() start a
	 * fresh task.
	 */
	private void cancelInitializationTask(boolean cancel){
		if(initializationTask != null){
			if(cancel) initializationTask.cancel(true);
			initializationTask = null;
		}
	}


	/**
	 * isOpen is cleared first so that gated getters throw from then on. The order matters: any
	 * pending task is cancelled before configManager is reset, so the task can no longer report
	 * back into the SDK.
	 */
	@Override
	public synchronized void close() {
		isOpen = false;

		//Stop the event reporter.
		eventReporter.stop();
		// Only the concrete DralefenEventTrackerImpl has a close(); any other tracker type is left
		// running.
		if(dralefenEventTracker instanceof DralefenEventTrackerImpl) {
			((DralefenEventTrackerImpl) dralefenEventTracker).close();
		}
		// Sessions are closed through a broadcast because this object keeps no list of the
		// sessions it has created.
		context.sendBroadcast(new Intent("it.dralefen.sdk.internal.DralefenSessionImpl.ACTION_CLOSE"));

		cancelInitializationTask(true);

		configManager.reset();
	}

	/**
	 * Example: calling this before open() has succeeded throws DralefenNotOpenedException. Calling
	 * it once open but without GDPR compliance throws DralefenMissingGDPRComplianceException. Each
	 * successful call creates a new ConfigHelper and passes in defaultSearchParameters as stored,
	 * which is null until a setter call.
	 */
	@Override
	public DralefenSession createSession() throws DralefenMissingGDPRComplianceException, DralefenNotOpenedException {
		if (!isOpen) {
			throw new DralefenNotOpenedException();
		}

		if (!gdprComplianceManager.isGDPRCompliant()) {
			throw new DralefenMissingGDPRComplianceException();
		}

		// Lite builds skip catalog synchronization; otherwise every new session starts an
		// asynchronous sync of all catalogs.
		if (!Helpers.DRALEFEN_IS_LITE) {
			// Synchronize the catalogs for this session
			catalogSynchronizer.syncAllCatalogsAsynchronously();
		}

		ConfigHelper configHelper = new ConfigHelper(configManager);


		return new DralefenSessionImpl(context, dralefenContext, this.configManager, configHelper, this.dralefenScannerFactory, this.fingerprintManager, eventReporter,
				defaultSearchParameters);
	}

	/**
	 * Builds a new DralefenSearchParameters from the stored value on every call.
	 */
	@Override
	public DralefenSearchParameters getDefaultSearchParameters() {
		return new DralefenSearchParameters(defaultSearchParameters);
	}

	@Override
	public DralefenEventTracker getEventTracker() throws DralefenNotOpenedException {
		if (!isOpen) throw new DralefenNotOpenedException();

		return this.dralefenEventTracker;
	}

	@Override
	public DralefenGDPRComplianceManager getGDPRComplianceManager() {
		return  this.gdprComplianceManager;
	}

	@Override
	public DralefenServerConfig getServerConfig() {
		return dralefenContext.serverConfig;
	}

	/**
	 * Returns null unless configManager reports both an account and a space. A successful open()
	 * with a null spaceId therefore still yields null here.
	 */
	@Override
	public DralefenCredentials getDralefenCredentials() {
		String account = (configManager != null) ? configManager.getAccountId() : null;
		String space = (configManager != null) ? configManager.getSpaceId() : null;

		DralefenCredentials dralefenCredentials = null;
		if (account != null && space != null) {
			dralefenCredentials = new DralefenCredentials(account, space);
		}

		return dralefenCredentials;
	}

	@Override
	public DralefenTheme getTheme() throws DralefenNotOpenedException {
		if (!isOpen) throw new DralefenNotOpenedException();

		return this.theme;
	}

	@Override
	public boolean isAnalyticsEnabled() {
		// Returns false when configManager is null instead of throwing.
		return configManager != null && configManager.isAnalyticsEnabled();
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public void onDralefenInitializationFailed(DralefenError error) {
		Logging.getInstance().d(TAG, "onDralefenInitializationFailed");
		// The task has already finished, so it is only dropped, not cancelled. Dropping it lets a
		// retry of open() start a new task.
		cancelInitializationTask(false);
		// Clears the client credentials that open() set on the context before the task started.
		dralefenContext.initClientCredentials(null, null, null);
		isOpen = false;
		for(DralefenOpenListener listener: openListeners){
			listener.onDralefenOpenFailed(error);
		}

		openListeners.clear();
		Logging.getInstance().d(TAG, "'Dralefen Initialize - fail' event is disabled!");
	}

	@Override
	public void onDralefenInitialized(Config config) {
		Logging.getInstance().d(TAG, "onDralefenInitialized");
		cancelInitializationTask(false);
		isOpen = true;
		dralefenContext.initClientConfig(config);

		for(DralefenOpenListener listener: openListeners){
			listener.onDralefenOpenSuccess();
		}
		openListeners.clear();

		Logging.getInstance().d(TAG, "'Dralefen Initialize - success' event is disabled!");
	}

	/**
	 * Synchronized, so concurrent calls cannot both find initializationTask null and start two
	 * tasks.
	 */
	@Override
	public synchronized void open(String accountId, String applicationId, String spaceId, DralefenOpenListener dralefenOpenListener) {
		Logging.getInstance().d(TAG, "open: " + accountId);

		// First of all check the parameter sanity, meaning accountId, applicationId shall not be null.
		if (accountId == null || applicationId == null) {
			// The listener must be non-null: every branch here calls it directly, and a null
			// listener throws NullPointerException.
			dralefenOpenListener.onDralefenOpenFailed(new DralefenError(DralefenErrorType.BAD_CREDENTIALS));
			return;
		}

		// Retrieve the account, space and application IDs and determine if we already have a matching
		// set of credentials from a previous call to `open`.
		String currentAccountId = configManager.getAccountId();
		// configManager stands for the credentials of an earlier open(); the application id is
		// compared against its API key.
		String currentSpaceId = configManager.getSpaceId();
		String currentApiKey = configManager.getApiKey();

		// Earlier credentials are detected by the API key alone. Example: if configManager holds
		// ("acc", "key", null) and the call passes ("acc", "key", "sp"), the spaces differ and the
		// listener gets CREDENTIAL_MISMATCH.
		boolean hasPreviousCredentials = (currentApiKey != null);
		boolean isSameCredentials = hasPreviousCredentials && currentAccountId.equals(accountId) && currentApiKey.equals(applicationId)
				&& (currentSpaceId == null ? spaceId == null : currentSpaceId.equals(spaceId));

		// First case.
		// The open method has already been called at least once and the credentials do not match with
		// the new ones passed here.
		if (hasPreviousCredentials && !isSameCredentials) {
			// Credentials are not replaced here; the earlier ones stay in place.
			dralefenOpenListener.onDralefenOpenFailed(new DralefenError(DralefenErrorType.CREDENTIAL_MISMATCH));
			return;
		}
		else if(hasPreviousCredentials && isSameCredentials && isOpen())
		{
			//SDK already opened, with same credentials.
			dralefenOpenListener.onDralefenOpenSuccess();
			return;
		} else {
			//Register the listener.
			openListeners.add(dralefenOpenListener);
			// The listener was queued before this check, so repeated calls while a task is pending
			// each get notified when that single task reports. A call after a failure finds the
			// task null and starts a new one.
			if(initializationTask == null)
			{
				//First open, no previous credentials, will download the config and set credential

				//Initialize the credentials at the DralefenContext level. So their retrieval will be immediate.
				dralefenContext.initClientCredentials(accountId, applicationId, spaceId);

				// The descriptor is built from the server config held by dralefenContext together
				// with the requested account and space; the application id is not part of it.
				ConfigNetworkDescriptor configNetworkDescriptor = new ForgeConfigNetworkDescriptor(
						getServerConfig(),
						accountId,
						spaceId);

				//Creating the initialization task.
				initializationTask = initializationTaskProvider.create(configNetworkDescriptor,
						context,
						this);
				//Execute it.
				initializationTask.start();
			}
			//NOTE couple calls to open will have no effect.
		}
	}

	@Override
	public void setAnalyticsEnabled(boolean analyticsEnabled) {
		// Disabling analytics also deletes every stored event; enabling it again does not restore
		// them.
		dralefenContext.setAnalyticsEnabled(analyticsEnabled);

		if (!analyticsEnabled) {
			storageManager.deleteAllEvents();
		}
	}

	@Override
	public void setDefaultSearchParameters(DralefenSearchParameters defaultSearchParameters) {
		// Stores a new instance built from the argument rather than the argument itself.
		this.defaultSearchParameters = new DralefenSearchParameters(defaultSearchParameters);
	}

}
