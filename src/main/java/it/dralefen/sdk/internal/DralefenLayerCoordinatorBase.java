/*
 * Shared base for the layer coordinators. It holds the presentation controller, the theme
 * singleton, a replaceable UI delegate and the event reporter. It also provides a blocking-error
 * check and helpers that report layer tap and eject events with the layer id attached.
 */
package it.dralefen.sdk.internal;

import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.internal.analytics.EventReporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class DralefenLayerCoordinatorBase implements DralefenLayerEventDelegate {

    final DralefenLayerPresentationController presentationController;
    /**
     * Starts empty on construction; no method here adds to it.
     */
    final Set<DralefenBaseLayerViewModel> viewModels;
    @SuppressWarnings("WeakerAccess")
    protected final DralefenThemeImpl theme;
    @SuppressWarnings("WeakerAccess")
    protected DralefenUIDelegate uiDelegate;
    @SuppressWarnings("WeakerAccess")
    protected final EventReporter eventReporter;

    DralefenLayerCoordinatorBase(DralefenLayerPresentationController presentationController,
                              DralefenUIDelegate uiDelegate,
                              EventReporter eventReporter) {
        // The theme singleton is read once at construction, so a coordinator keeps that instance
        // even if the singleton changes later.
        theme = DralefenThemeImpl.getInstance();

        this.presentationController = presentationController;
        this.uiDelegate = uiDelegate;
        this.eventReporter = eventReporter;
        this.viewModels = new HashSet<>();
    }

    // Lifecycle
    // ---------

    void onHide() {
        // no-op
    }

    // Properties
    // ----------

    public SearchAnimationCompletionListener getSearchAnimCompletionListener() {
        // Defaults to no listener; subclasses can override this getter.
        return null;
    }

    // Helpers
    // -------

    boolean hasBlockingError(List<DralefenError> errors) {
        // Scans until the first non-null error whose type is WEB_SOCKET_CONNECTION,
        // IMAGE_PROCESSING or WORKFLOW_OPERATION_FAILED and returns true at once. A null list, an
        // empty list, or one holding only null entries gives false.
        boolean result = false;

        if (errors != null) {
            Iterator<DralefenError> iterator = errors.iterator();

            while (!result && iterator.hasNext()) {
                DralefenError error = iterator.next();

                if (error != null) {
                    switch (error.getType()) {
                        case WEB_SOCKET_CONNECTION:
                        case IMAGE_PROCESSING:
                        case WORKFLOW_OPERATION_FAILED:
                            return true;
                        default:
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * After this, uiDelegate is null, and subclass code that uses it must allow for that.
     */
    void clearUiDelegate() {
        uiDelegate = null;
    }

    /**
     * layer_id is put as null when the controller has no top fragment, so the event is still
     * reported.
     */
    protected void trackLayerEjectedEvent(String eventType) {
        DralefenBaseLayerFragment fragment = presentationController.getTopLayerFragment();
        Map<String, Object> dict = new HashMap<>();
        dict.put("layer_id", fragment != null ? fragment.getLayerId() : null);
        eventReporter.track(LayerDescriptor.layerEjected(), eventType, dict);
    }

    /**
     * The layer id comes from the event's own fragment rather than the controller's top layer, and
     * is null when the event has no fragment.
     */
    protected void trackLayerTapEvent(DralefenLayerEvent layerEvent) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("control_id", layerEvent.getControlId());
        dict.put("layer_id", layerEvent.getLayerFragment() != null ? layerEvent.getLayerFragment().getLayerId() : null);
        eventReporter.track(LayerDescriptor.layerTap(), dict);
    }

}
