/*
 * Implements the GDPR operations: it stores the consent and compliance-required flags in
 * DralefenUserPreferences, passes user ids to FingerprintManager, and deletes server-side data
 * through DralefenGDPRForgerUserTask. The two deletion calls check their handler and that a config
 * is loaded, then start the task on the thread pool. The task's result is routed to a success or
 * failure method, which changes local state and informs the caller. Forgetting the user also
 * closes the UI and drops consent, while removing server data only renews the fingerprint. Country
 * and language codes live only in this instance's fields.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import it.dralefen.sdk.DralefenCompletionHandler;
import it.dralefen.sdk.DralefenPrivacyPolicy;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.internal.config.Config;
import it.dralefen.sdk.internal.config.ConfigManager;

/**
 * GDPR consent handling. Consent flags live in DralefenUserPreferences, identity goes through
 * FingerprintManager, and server-side deletion runs through DralefenGDPRForgerUserTask.
 */
public class DralefenGDPRComplianceManagerImpl implements DralefenGDPRComplianceManagerInternal {

    //region Attributes

    private final Context context;
    private final ConfigManager configManager;
    private final FingerprintManager fingerprintManager;
    private final DralefenUserPreferences userPreferences;
    private final FingerprintNetworkClient fingerprintNetworkClient;

    //endregion


    //region Constructors

    public DralefenGDPRComplianceManagerImpl(Context context, ConfigManager configManager, FingerprintManager fingerprintManager, DralefenUserPreferences userPreferences, FingerprintNetworkClient fingerprintNetworkClient) {
        // These asserts run only when assertions are enabled, so on a normal runtime null
        // arguments pass through to later calls.
        assert context != null;
        assert configManager != null;
        assert fingerprintManager != null;
        assert userPreferences != null;
        assert fingerprintNetworkClient != null;

        this.context = context;
        this.configManager = configManager;
        this.fingerprintManager = fingerprintManager;
        this.userPreferences = userPreferences;
        this.fingerprintNetworkClient = fingerprintNetworkClient;
    }

    //endregion


    //region Private

    synchronized void clearGDPRConsent() {
        // Synchronized like the other flag getters and setters, so reads and writes of the flags
        // on this object do not interleave.
        userPreferences.setGDPRUserConsented(false);
    }

    //endregion


    //region Attributes

    private String countryCode;

    private String languageCode;

    //endregion


    //region Getter & Setter

    @Override
    public String getCountryCode() {
        // Null until setCountryCode is called, and held only in memory, so a new instance starts
        // without it.
        return countryCode;
    }

    @Override
    public String getLanguageCode() {
        return languageCode;
    }


    @Override
    public DralefenPrivacyPolicy getPrivacyPolicy() throws DralefenNotOpenedException {
        Config config = configManager.getConfig();
        // A null config means the SDK has not been opened, which the public methods here report as
        // DralefenNotOpenedException.
        if(config == null) {
            throw new DralefenNotOpenedException();
        }
        return config.getPrivacyPolicy();
    }

    //endregion


    //region Public

    public void onForgetUserSuccess(DralefenCompletionHandler completionHandler) {
        // Order: close the open Dralefen UI, replace the fingerprint, drop consent, then report
        // success. After this, isGDPRCompliant is false for a user who requires compliance.
        context.sendBroadcast(new Intent("it.dralefen.sdk.internal.DralefenInternalImpl.ACTION_CLOSE_DRALEFEN"));
        fingerprintManager.resetFingerprint();
        this.clearGDPRConsent();
        // A null error tells the caller the operation succeeded.
        completionHandler.onCompletion(null);
    }

    public void onForgetUserFailure(DralefenError err, DralefenCompletionHandler completionHandler) {
        // On failure, local state is left untouched and the task's error goes straight to the
        // caller.
        completionHandler.onCompletion(err);
    }

    /**
     * Unlike forgetting the user, consent is kept and Dralefen stays open. Only the fingerprint is
     * reset and read again.
     */
    public void onRemoveServerDataSuccess(DralefenCompletionHandler completionHandler) {
        fingerprintManager.resetFingerprint();
        fingerprintManager.getFingerprint();
        completionHandler.onCompletion(null);
    }

    public void onRemoveServerDataFailure(DralefenError err, DralefenCompletionHandler completionHandler) {
        completionHandler.onCompletion(err);
    }

    //endregion


    //region @Override DralefenGDPRComplianceManager


    @Override
    public void optOutAndForgetUser(final DralefenCompletionHandler completionHandler) throws DralefenNotOpenedException {
        // The handler is checked before the config, so a null handler throws NullPointerException
        // even when the SDK is not opened.
        if(completionHandler == null) {
            throw new NullPointerException("completionHandler cannot be null");
        } else if(configManager.getConfig() == null) {
            throw new DralefenNotOpenedException();
        }

        // The fingerprint is read now, on the calling thread, and the task deletes data for that
        // value even if it changes before the request runs.
        DralefenGDPRForgerUserTask task = new DralefenGDPRForgerUserTask(fingerprintManager.getFingerprint(),fingerprintNetworkClient, new DralefenCompletionHandler() {
            @Override
            public void onCompletion(DralefenError err) {
                if(err == null) {
                    onForgetUserSuccess(completionHandler);
                } else {
                    onForgetUserFailure(err, completionHandler);
                }
            }
        });
        // The thread pool executor lets this task run alongside other tasks instead of queueing
        // behind them on the serial default. The callback then arrives on the main thread through
        // onPostExecute.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void removeServerData(final DralefenCompletionHandler completionHandler) throws DralefenNotOpenedException {
        if(completionHandler == null) {
            throw new NullPointerException("completionHandler cannot be null");
        } else if(configManager.getConfig() == null) {
            throw new DralefenNotOpenedException();
        }

        // This is the same request as optOutAndForgetUser, and only the success handling differs.
        DralefenGDPRForgerUserTask task = new DralefenGDPRForgerUserTask(fingerprintManager.getFingerprint(), fingerprintNetworkClient, new DralefenCompletionHandler() {
            @Override
            public void onCompletion(DralefenError err) {
                if(err == null) {
                    onRemoveServerDataSuccess(completionHandler);
                } else {
                    onRemoveServerDataFailure(err, completionHandler);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isGDPRCompliant() {
        boolean isCompliant = true;
        // Non-compliant only when compliance is required and consent is missing. Required true
        // with consent false gives false, and required false gives true whatever the consent.
        if(getUserRequiresGDPRCompliance() && !getUserConsented()) {
            isCompliant = false;
        }

        return isCompliant;
    }

    @Override
    public synchronized void setUserDidConsent(DralefenPrivacyPolicy privacyPolicy) throws DralefenNotOpenedException {
        if(privacyPolicy == null) {
            throw new NullPointerException("privacyPolicy cannot be null");
        } else if(configManager.getConfig() == null) {
            throw new DralefenNotOpenedException();
        }

        // Only the policy's presence is checked, and the stored consent is a single flag that is
        // not tied to this policy.
        this.userPreferences.setGDPRUserConsented(true);
    }

    @Override
    public void setCountryCode(String countryCode) {

        this.countryCode = countryCode;
    }

    @Override
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public synchronized void setUserId(String userId) {
        if(userId == null) {
            throw new NullPointerException("userId cannot be null");
        }
        // The id goes to the fingerprint manager and is not kept here.
        fingerprintManager.setUserId(userId);
    }

    @Override
    public synchronized boolean getUserRequiresGDPRCompliance() {
        return this.userPreferences.getUserRequiresGDPRCompliance();
    }

    @Override
    public synchronized void setUserRequiresGDPRCompliance(boolean userRequiresGDPRCompliance) {
        this.userPreferences.setUserRequiresGDPRCompliance(userRequiresGDPRCompliance);
    }

    @Override
    public synchronized boolean getUserConsented() {
        return this.userPreferences.getGDPRUserConsented();
    }

    //endregion
}
