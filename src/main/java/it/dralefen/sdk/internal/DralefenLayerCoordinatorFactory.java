/*
 * Creates the layer coordinator that matches a lens name and its capture mode. It hands each one
 * the shared context, labs manager, bitmap utils, config helper, response helper, event reporter
 * and search-history manager factory. createCoordinator checks for batch mode first, then picks a
 * coordinator by exact lens name. Batch and search-history coordinators also have their own
 * creation methods.
 */
package it.dralefen.sdk.internal;

import android.content.Context;

import it.dralefen.sdk.DralefenOptions;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.lens.DralefenInvalidLensException;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.config.ConfigHelper;
import it.dralefen.sdk.ui.DralefenUIParams;

import java.util.HashMap;

public class DralefenLayerCoordinatorFactory {

    private final static String ERROR_MESSAGE_INVALID_PRESENTATION_CONTROLLER =
        "Layer presentation controller cannot be null.";

    private final DralefenSearchHistoryManagerFactory dralefenSearchHistoryManagerFactory;
    private final DralefenSearchResponseHelper responseHelper;
    private final EventReporter eventReporter;
    private final BitmapUtils bitmapUtils;
    private final LabsManager labsManager;
    private final ConfigHelper configHelper;
    private final Context context;
    /**
     * Null until setOptions() is called; only the batch-mode check reads it.
     */
    private HashMap<String, Object> options;

    /**
     * The null checks run only when assertions are enabled; otherwise a null collaborator is
     * stored as it is.
     */
    public DralefenLayerCoordinatorFactory(Context context,
                                        LabsManager labsManager,
                                        BitmapUtils bitmapUtils,
                                        ConfigHelper configHelper,
                                        DralefenSearchResponseHelper responseHelper,
                                        DralefenSearchHistoryManagerFactory dralefenSearchHistoryManagerFactory,
                                        EventReporter eventReporter) {
        assert (null != context);
        assert (null != labsManager);
        assert (null != bitmapUtils);
        assert (null != configHelper);
        assert (null != responseHelper);
        assert (null != dralefenSearchHistoryManagerFactory);
        assert (null != eventReporter);

        this.context = context;
        this.labsManager = labsManager;
        this.bitmapUtils = bitmapUtils;
        this.configHelper = configHelper;
        this.responseHelper = responseHelper;
        this.dralefenSearchHistoryManagerFactory = dralefenSearchHistoryManagerFactory;
        this.eventReporter = eventReporter;
    }

    private DralefenLayerCoordinatorFactory() {
        this.context = null;
        this.labsManager = null;
        this.bitmapUtils = null;
        this.configHelper = null;
        this.responseHelper = null;
        this.dralefenSearchHistoryManagerFactory = null;
        this.eventReporter = null;
    }

    DralefenBatchCaptureLayerCoordinator createBatchCaptureCoordinator(
        DralefenLayerPresentationController presentationController,
        DralefenUIDelegate uiDelegate,
        DralefenSession session) {
        // Unlike the constructor's asserts, this check always runs and throws NullPointerException
        // with a fixed message.
        if (presentationController == null)
            throw new NullPointerException(ERROR_MESSAGE_INVALID_PRESENTATION_CONTROLLER);

        // Gets its storage from createBatchCaptureStorageManager rather than create(), and takes
        // no bitmap utils, config helper or response helper.
        DralefenBatchCaptureLayerCoordinator coordinator = new DralefenBatchCaptureLayerCoordinator(
            presentationController,
            uiDelegate,
            this.eventReporter,
            this.context,
            session,
            this.dralefenSearchHistoryManagerFactory.createBatchCaptureStorageManager(this.context),
            this.labsManager
        );

        return coordinator;
    }

    DralefenSearchHistoryLayerCoordinator createSearchHistoryCoordinator(
        DralefenLayerPresentationController presentationController,
        DralefenUIDelegate uiDelegate,
        DralefenSession session) {
        if (presentationController == null)
            throw new NullPointerException(ERROR_MESSAGE_INVALID_PRESENTATION_CONTROLLER);

        // Receives a history manager from create() and the list type from the theme singleton, but
        // no capture-mode flags.
        DralefenSearchHistoryLayerCoordinator coordinator = new DralefenSearchHistoryLayerCoordinator(
            this.context,
            presentationController,
            this.dralefenSearchHistoryManagerFactory.create(this.context),
            uiDelegate,
            this.eventReporter,
            session,
            this.bitmapUtils,
            this.responseHelper,
            this.labsManager,
            getSearchResultsListType()
        );

        return coordinator;
    }

    /*package*/ DralefenLayerCoordinatorBase createCoordinator(
        DralefenLayerPresentationController presentationController,
        DralefenUIDelegate uiDelegate,
        String lens,
        DralefenSession session,
        HashMap<String, Object> extraParams) throws DralefenInvalidLensException {
        // The same null check guards every path, including the batch one.
        if (presentationController == null)
            throw new NullPointerException(ERROR_MESSAGE_INVALID_PRESENTATION_CONTROLLER);

        assert (null != lens);

        // Batch mode is checked before the lens name is matched, using the options from
        // setOptions() rather than extraParams. A lens whose capture mode there is BATCH gets a
        // batch coordinator even if its name matches no case below.
        if (this.isBatchLens(lens)) {
            return createBatchCaptureCoordinator(presentationController, uiDelegate, session);
        }

        // Determine if we are in single capture mode.
        boolean singleCapture =
            DralefenOptions.LensCaptureMode.SINGLE.equals(DralefenUIParams.getCaptureModeForLens(lens, extraParams));
        // Reads a labs flag that defaults to false when unset. A null labsManager also gives false
        // instead of throwing.
        boolean proactiveSearch = labsManager != null && labsManager.preferences.getBoolean("DralefenLabsProactiveSearchEnabled", false);

        // Lens names must match exactly and case-sensitively; any other name throws
        // DralefenInvalidLensException. All four lenses take the same arguments and ask the history
        // factory for a manager on every call.
        switch (lens) {
            // The list type is read again from the theme singleton for each coordinator, so a
            // change to the theme affects coordinators created afterward.
            case "dralefen.1D":
                return new DralefenBarcodeLayerCoordinator(
                    this.context,
                    presentationController,
                    uiDelegate,
                    this.eventReporter,
                    this.bitmapUtils,
                    this.configHelper,
                    this.responseHelper,
                    session,
                    this.dralefenSearchHistoryManagerFactory.create(this.context),
                    this.labsManager,
                    singleCapture,
                    proactiveSearch,
                    getSearchResultsListType());
            case "dralefen.2D":
                return new DralefenImageMatchLayerCoordinator(
                    this.context,
                    presentationController,
                    uiDelegate,
                    this.eventReporter,
                    this.bitmapUtils,
                    this.configHelper,
                    this.responseHelper,
                    session,
                    this.dralefenSearchHistoryManagerFactory.create(this.context),
                    this.labsManager,
                    singleCapture,
                    proactiveSearch,
                    getSearchResultsListType());
            case "dralefen.3D":
                return new DralefenVisualSearchLayerCoordinator(
                    this.context,
                    presentationController,
                    uiDelegate,
                    this.eventReporter,
                    this.bitmapUtils,
                    this.configHelper,
                    this.responseHelper,
                    session,
                    this.dralefenSearchHistoryManagerFactory.create(this.context),
                    this.labsManager,
                    singleCapture,
                    proactiveSearch,
                    getSearchResultsListType());
            case "dralefen.universal":
                return new DralefenUniversalLayerCoordinator(
                    this.context,
                    presentationController,
                    uiDelegate,
                    this.eventReporter,
                    this.bitmapUtils,
                    this.configHelper,
                    this.responseHelper,
                    session,
                    this.dralefenSearchHistoryManagerFactory.create(this.context),
                    this.labsManager,
                    singleCapture,
                    proactiveSearch,
                    getSearchResultsListType());
            default:
                throw new DralefenInvalidLensException();
        }
    }

    /**
     * Stores the map reference, so later changes the caller makes to the same map are seen by the
     * next batch check.
     */
    void setOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    private boolean isBatchLens(String lens) {
        return DralefenOptions.LensCaptureMode.BATCH.equals(DralefenUIParams.getCaptureModeForLens(lens, this.options));
    }

    /**
     * Reads the theme singleton at each call instead of caching it in the factory.
     */
    private DralefenOptions.SearchResultsListType getSearchResultsListType() {
        return DralefenThemeImpl.getInstance().getSearchResultsListType();
    }
}
