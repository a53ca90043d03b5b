/*
 * Front end through which SDK code reports events: each track overload converts a descriptor into
 * an AnalyticsEvent and hands it to the AnalyticsCoordinator. App launch successes go straight to
 * the coordinator's launch path, while other events pass through reportEvent, which forwards only
 * when the config manager says analytics are enabled and, if debug toasts are on, shows the event
 * on screen. stop cancels the coordinator.
 */
package it.dralefen.sdk.internal.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.dralefen.sdk.internal.DralefenDebug;
import it.dralefen.sdk.internal.config.ConfigManager;

import java.util.Map;

import org.json.JSONException;

public class EventReporterImpl implements EventReporter {

    private static final boolean assertionsDisabled = !EventReporterImpl.class.desiredAssertionStatus();
    private final Context context;
    private final ConfigManager configManager;
    private final AnalyticsCoordinator coordinator;

    public EventReporterImpl(Context context, ConfigManager configManager, AnalyticsCoordinator coordinator) {

        if (!assertionsDisabled) {
            if (context == null) {
                throw new AssertionError();
            }
        }

        if (!assertionsDisabled) {
            if (configManager == null) {
                throw new AssertionError();
            }
        }

        if (!assertionsDisabled) {
            if (coordinator == null) {
                throw new AssertionError();
            }
        }

        this.context = context;
        this.configManager = configManager;
        this.coordinator = coordinator;
    }

    @Override
    public void stop() {
        coordinator.cancel();
    }

    @Override
    public void track(BaseEventDescriptor event) {
        // Only this no-meta overload checks for the launch action; launch events here skip the
        // analytics-enabled check and the debug toast, while the job-id and meta overloads send
        // even launch events through reportEvent.
        if ("App Launch - success".equals(event.getAction())) {
            AnalyticsEvent analyticsEvent = AnalyticsEvent.initWithDescriptor(event);
            coordinator.trackLaunchEvent(analyticsEvent, null);
        } else {
            AnalyticsEvent analyticsEvent = AnalyticsEvent.initWithDescriptor(event);
            reportEvent(analyticsEvent, null);
        }
    }

    private void reportEvent(AnalyticsEvent analyticsEvent, Map<String, Object> meta) {
        if (configManager != null) {
            // Events are dropped silently when analytics are disabled or the event is null; meta
            // is passed to the coordinator unchanged.
            if (configManager.isAnalyticsEnabled()
                    && analyticsEvent != null) {
                coordinator.trackEvent(analyticsEvent, meta);

                DralefenDebug dralefenDebugPreferences = DralefenDebug.getInstance();
                if (dralefenDebugPreferences.areDebugToastsEnabled()) {
                    showDebugToast(analyticsEvent);
                }
            }
        }
    }

    private void showDebugToast(final AnalyticsEvent event) {

        if (context != null) {
            // Toasts must be shown on the main thread, so posting to the main looper lets this run
            // from a background caller.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Indented four spaces; a serialization error just suppresses the toast.
                        String toastMsg = event.toString(4);
                        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void track(BaseEventDescriptor event, String jobId, Map<String, Object> meta) {
        AnalyticsEvent analyticsEvent = AnalyticsEvent.initWithDescriptor(event);
        // The job id is set before reporting so it travels with the event to the coordinator.
        analyticsEvent.setJobId(jobId);
        reportEvent(analyticsEvent, meta);
    }

    @Override
    public void track(BaseEventDescriptor event, Map<String, Object> meta) {
        AnalyticsEvent analyticsEvent = AnalyticsEvent.initWithDescriptor(event);
        reportEvent(analyticsEvent, meta);
    }
}
