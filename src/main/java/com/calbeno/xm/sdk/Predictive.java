/*
 * Exposes a static API for the predictive survey feature and implements the product lifecycle that
 * sets it up. Static calls read the shared `instance` facade. Most wrap their work in a Runnable
 * handed to submitRunnableOrAddToQueueIfSdkNotStarted, and some then move onto the current
 * activity's UI thread. The three contact getters instead read synchronously and return null until
 * isCoreStarted. Lifecycle overrides assign `instance`: prepareProduct creates the real facade and
 * initStubInstance a stub. completeProductInitialization then updates TrackingContext with
 * measures converted to the predictive type.
 */
package com.calbeno.xm.sdk;

import android.app.Application;
import android.text.TextUtils;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.Configuration;
import com.calbeno.xm.sdk.common.configuration.ConfigurationStub;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.configuration.SurveyType;
import com.calbeno.xm.sdk.common.configuration.e;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.FeatureEvent;
import com.calbeno.xm.sdk.common.product.Product;
import com.calbeno.xm.sdk.internal.BaseProduct;
import com.calbeno.xm.sdk.internal.PredictiveFacade;
import com.calbeno.xm.sdk.internal.PredictiveFacadeStub;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.configuration.b;
import com.calbeno.xm.sdk.predictive.tracker.listeners.BaseInviteListener;
import com.calbeno.xm.sdk.predictive.tracker.network.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Predictive extends BaseProduct implements Product {
    /**
     * Assigned here by prepareProduct or initStubInstance. The Runnables read it when they run,
     * not when they are built, so queued work uses whatever facade is set at run time.
     */
    protected static PredictiveFacade instance;

    public static void cancelPendingInvites() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                // getCurrentActivity is read when the outer Runnable runs, and runOnUiThread moves
                // the tracker call onto the main thread. A non-null current activity is needed at
                // that moment.
                instance.getTracker().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Predictive.instance.getTracker().cancelPendingInvites();
                    }
                });
            }
        });
    }

    public static void checkIfEligibleForSurvey() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().checkState();
            }
        });
    }

    public static void customInviteAccepted() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().customInviteAccepted();
            }
        });
    }

    public static void customInviteDeclined() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                // The decline is logged before the tracker acts on it, so the event is recorded
                // even if declineInvitation throws.
                EventLogger.logEvent(new Event(Event.a.CustomInviteDeclined));
                instance.getTracker().declineInvitation();
            }
        });
    }

    public static Map<ContactType, String> getAllContactDetails() {
        // A getter must return a value and cannot be deferred, so before the core starts it
        // returns null instead of waiting.
        if (!isCoreStarted()) {
            return null;
        }
        return instance.getTracker().getCurrentConfiguration().getAllContactDetails();
    }

    public static String getContactDetails(ContactType contactType) {
        if (!isCoreStarted()) {
            return null;
        }

        return instance.getTracker().getCurrentConfiguration().getContactDetails(contactType);
    }

    public static ContactType getPreferredContactType() {
        if (!isCoreStarted()) {
            return null;
        }

        return instance.getTracker().getCurrentConfiguration().getPreferredContactType();
    }

    public static String getVersion() {
        // Unlike the contact getters, this has no started check and reads straight from the
        // environment.
        return Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_VERSION);
    }

    public static void incrementPageViews() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().incrementPageViews();
            }
        });
    }

    public static void incrementSignificantEventCountWithKey(final String key) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().incrementSignificantEventsCountWithKey(key);
            }
        });
    }

    public static void refreshPendingInvites() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread by the same two-step hop as cancelPendingInvites.
                instance.getTracker().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Predictive.instance.getTracker().refreshPendingInvites();
                    }
                });
            }
        });
    }

    public static void resetSignificantEventCount(final String key) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().resetSignificantEventCount(key);
            }
        });
    }

    public static void resetSignificantEvents() {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().resetSignificantEvents();
            }
        });
    }

    /**
     * Builds one InviteStyle event and logs it on every call. A non-null getInvite() selects
     * modern mode with three flags; otherwise legacy mode with one flag. Example: an invite whose
     * d() is non-empty, a() is null and c() is empty yields fs_mode=modern,
     * fs_customLogoPresent=true, fs_customColorPresent=false, fs_customBannerPresent=false.
     */
    private static void sendInviteStyleEventIfNecessary(IConfiguration iConfiguration) {
        BaseEvent event = new Event(Event.a.InviteStyle);
        e invite = iConfiguration.getInvite();
        String presentKey = "fs_customLogoPresent";
        BaseEvent styledEvent;
        boolean empty;
        if (invite != null) {
            // Modern invite: report logo, color and banner customization
            styledEvent = event.addProperty("fs_mode", "modern")
                    .addProperty("fs_customLogoPresent", !TextUtils.isEmpty(invite.d()))
                    .addProperty("fs_customColorPresent", invite.a() != null);
            empty = TextUtils.isEmpty(invite.c());
            // The final flag's key is switched here, so the shared addProperty below writes the
            // banner flag for modern invites while legacy keeps the default logo key.
            presentKey = "fs_customBannerPresent";
        } else {
            styledEvent = event.addProperty("fs_mode", "legacy");
            // Legacy mode takes logo presence from the configuration's logo path instead of from
            // an invite.
            empty = TextUtils.isEmpty(iConfiguration.getCustomLogoPath());
        }
        styledEvent.addProperty(presentKey, !empty);
        // The event passed on is the original `event` object; the properties were added through
        // the chain returned by addProperty.
        EventLogger.logEvent(event);
    }

    public static void setContactDetails(final ContactType contactType, final String details) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                EventLogger.logEvent(new Event(Event.a.SetContactDetails));
                // Logs first, then writes into the tracker's current configuration, which
                // getContactDetails reads. The value appears there only after this Runnable has
                // run.
                instance.getTracker().getCurrentConfiguration().setContactDetails(contactType, details);
            }
        });
    }

    public static void setInviteListener(final BaseInviteListener baseInviteListener) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().setInviteListener(baseInviteListener);
            }
        });
    }

    public static void setPreferredContactType(final ContactType contactType) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().getCurrentConfiguration().setPreferredContactType(contactType);
            }
        });
    }

    public static void setSignificantEventCount(final String key, final int count) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().setSignificantEventCount(key, count);
            }
        });
    }

    public static void showInviteForSurveyID(final String surveyId) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the invite for the given survey id, using the UI-thread hop shared
                        // with the other invite calls.
                        Predictive.instance.getTracker().triggerInvitation(surveyId);
                    }
                });
            }
        });
    }

    public static void showSurveyForSurveyID(final String surveyId) {
        submitRunnableOrAddToQueueIfSdkNotStarted(new Runnable() {
            @Override
            public void run() {
                instance.getTracker().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same pattern as showInviteForSurveyID, but triggerSurvey opens the
                        // survey directly.
                        Predictive.instance.getTracker().triggerSurvey(surveyId);
                    }
                });
            }
        });
    }

    @Override
    public void completeProductInitialization(Application application, IConfiguration iConfiguration, IConfiguration iConfiguration2) {
        // A stub first configuration makes TrackingContext.start run before update. Otherwise only
        // update runs, on whatever getInstance returns.
        if (iConfiguration instanceof ConfigurationStub) {
            TrackingContext.start(application);
        }
        // Only the second configuration is converted and passed on, and predictiveConfigFromConfig
        // changes it in place.
        TrackingContext.getInstance().update(application, predictiveConfigFromConfig(iConfiguration2));
    }

    @Override
    public boolean getIsStarted() {
        PredictiveFacade predictiveFacade = instance;
        // Counts as started only with a real facade that has a tracker: null, a
        // PredictiveFacadeStub or a null tracker each give false.
        return predictiveFacade != null && !(predictiveFacade instanceof PredictiveFacadeStub) && predictiveFacade.getTracker() != null;
    }

    @Override
    public void initStubInstance() {
        // The stub keeps instance non-null while getIsStarted still reports false.
        instance = new PredictiveFacadeStub();
    }

    @Override
    public void logFeatures(Application application, IConfiguration iConfiguration) {
        // The invite-style event is logged before feature logging, which goes through `a` with a
        // new FeatureEvent.
        sendInviteStyleEventIfNecessary(iConfiguration);
        new a(new FeatureEvent()).logFeaturesIfNecessary(application, iConfiguration);
    }

    /**
     * Rebuilds every measure as a `b` with type PREDICTIVE and returns the same configuration
     * object. Example: three measures are copied, cleared, then re-added as three `b` entries in
     * their original order. An empty list leaves the configuration with no measures.
     */
    IConfiguration predictiveConfigFromConfig(IConfiguration iConfiguration) {
        // Copied before clearMeasures so the loop does not walk a list that clearing may empty.
        ArrayList arrayList = new ArrayList(iConfiguration.getMeasureConfigs());
        iConfiguration.clearMeasures();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            // Each entry must be a MeasureConfigurationInternal; any other type throws
            // ClassCastException.
            MeasureConfigurationInternal measureConfigurationInternal = (MeasureConfigurationInternal) it.next();
            // Set before serializing so the JSON handed to fromJson carries the PREDICTIVE type.
            measureConfigurationInternal.setType(SurveyType.PREDICTIVE);
            // Round-trip through JSON to convert into the predictive measure type
            iConfiguration.addMeasure((b) Configuration.O.fromJson(Configuration.O.toJson(measureConfigurationInternal), b.class));
        }
        return iConfiguration;
    }

    @Override
    public boolean prepareProduct(Application application, IConfiguration iConfiguration) {
        // prepare runs before the facade is built. The facade is created even when prepare returns
        // false, and that result is simply passed back.
        boolean prepare = TrackingContext.prepare(application, iConfiguration);
        instance = new PredictiveFacade(application, TrackingContext.getInstance());
        return prepare;
    }

    @Override
    public void resetProductState() {
        // Assumes prepareProduct or initStubInstance has already set instance; the whole reset is
        // left to the tracker.
        instance.getTracker().resetAll();
    }

    @Override
    public void stopProduct() {
        // Facade cleanUp runs before the base class's own stop handling.
        instance.cleanUp();
        super.stopProduct();
    }

    @Override
    public boolean validateConfig(String json) {
        // A new validator is created on each call, so no validation state carries over.
        com.calbeno.xm.sdk.predictive.tracker.configuration.a validator = new com.calbeno.xm.sdk.predictive.tracker.configuration.a();
        boolean validate = validator.validate(json);
        // A failed check only logs a warning; the caller still gets false.
        if (!validate) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.SDK_LIB, "JSON string contains some errors in the settings.");
        }
        return validate;
    }
}
