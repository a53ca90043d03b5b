/*
 * Runs the layered search interface for one search task at a time. A session listener attaches the
 * coordinator to each new task. In auto-show mode it also plays a tap animation on a floating
 * thumbnail, then shows a loading or list layer. Task updates go through runAfterDismiss, which
 * waits for the tappable thumbnail or the auto-show loading fragment to finish before showing the
 * outcome: a results list, a web view for a single item, an error layer, or a product preview for
 * proactive 1D searches. Each create*Layer method registers its view model in the shared
 * viewModels collection, and onHide and clearUiDelegate start and stop the session listening.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import it.dralefen.sdk.R;
import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenLegacySearchType;
import it.dralefen.sdk.DralefenOptions;
import it.dralefen.sdk.DralefenSearchResponse;
import it.dralefen.sdk.DralefenSearchResponseUpdate;
import it.dralefen.sdk.DralefenSearchResult;
import it.dralefen.sdk.DralefenSearchTask;
import it.dralefen.sdk.DralefenSearchTaskListener;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenSessionListener;
import it.dralefen.sdk.DralefenSessionListenerAdapter;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.DralefenErrorType;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.config.ConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the presentation controller, delegate, event reporter, theme and viewModels
 * from the base coordinator. This class adds the search-task lifecycle and the layer-building
 * logic on top of them.
 */
public abstract class DralefenSearchTaskLayerCoordinator extends DralefenLayerCoordinatorBase implements DralefenSearchTaskListener {

    /**
     * True when assertions are disabled for this class, so the constructor's null checks run only
     * in builds with assertions enabled.
     */
    private static final boolean assertionsOff = ! DralefenSearchTaskLayerCoordinator.class.desiredAssertionStatus();

    /**
     * The task this coordinator is registered on as a listener. The session listener replaces it,
     * and most layer builders read it, returning null-filled or empty state while it or its
     * response is absent.
     */
    DralefenSearchTask searchTask;

    final BitmapUtils bitmapUtils;

    private final ConfigHelper configHelper;

    private final EllipsisTimer ellipsisTimer;

    private final DralefenSearchResponseHelper responseHelper;

    private final DralefenSession session;

    /**
     * Set when the search was started proactively. It switches failures to proactiveSearchDidFail
     * and 1D results to a product preview instead of normal layers.
     */
    final boolean proactiveSearch;

    private final boolean shouldAutoShowLayer;

    private final DralefenOptions.SearchResultsListType searchResultsListType;

    public final Context context;

    protected final LabsManager labsManager;

    /**
     * The floating thumbnail view, looked up by id in the root view. It is cleared by
     * removeThumbnail, and the list view models built while it is set receive it.
     */
    protected TapAnimationView thumbnail;

    private static final String ERROR_MESSAGE_SINGLE_RESULT_CHECK_INVALID = "Unable to check for single result on failed response object.";

    private final DralefenUISession uiSession;

    /**
     * Written only by setHasUploadedImage. No code here reads it.
     */
    private boolean hasUploadedImage;

    DralefenSearchTaskLayerCoordinator(Context context,
                                    DralefenLayerPresentationController presentationController,
                                    DralefenUIDelegate uiDelegate,
                                    EventReporter eventReporter,
                                    BitmapUtils bitmapUtils,
                                    ConfigHelper configHelper,
                                    DralefenSearchResponseHelper responseHelper,
                                    DralefenSession session,
                                    DralefenSearchHistoryManager searchHistoryManager,
                                    LabsManager labsManager,
                                    boolean shouldAutoShowLayer,
                                    boolean proactiveSearch,
                                    DralefenOptions.SearchResultsListType searchResultsListType) {

        super(presentationController, uiDelegate, eventReporter);

        // These checks throw only when assertions are enabled. With them off, a null argument
        // surfaces later, where it is first used.
        if(!assertionsOff && bitmapUtils == null) {throw new AssertionError();}
        if(!assertionsOff && configHelper == null) {throw new AssertionError();}
        if(!assertionsOff && responseHelper == null) {throw new AssertionError();}
        if(!assertionsOff && context == null) {throw new AssertionError();}

        this.bitmapUtils = bitmapUtils;
        this.configHelper = configHelper;
        this.labsManager = labsManager;
        this.responseHelper = responseHelper;
        this.session = session;
        this.uiSession = new DralefenUISession(session, searchHistoryManager);
        this.shouldAutoShowLayer = shouldAutoShowLayer;
        this.proactiveSearch = proactiveSearch;
        // A null list type falls back to LIST, so createResultsLayer can always call toString on
        // it.
        this.searchResultsListType =
                searchResultsListType == null ?
                    DralefenOptions.SearchResultsListType.LIST :
                    searchResultsListType;

        this.context = context;

        this.ellipsisTimer = new EllipsisTimer();
    }

    /**
     * Returns null while there is no task or no response yet. Otherwise it returns a bundle whose
     * only entry is the response's job id under KEY_JOB_ID.
     */
    private Bundle getJobBundle(){

        DralefenSearch task = searchTask;

        if (task == null){
            return null;
        } else if (task.getResponse() == null){
            return null;
        }

        Bundle jobBundle = new Bundle();
        String jobId = searchTask.getResponse().getJobId();
        jobBundle.putString("KEY_JOB_ID", jobId);

        return jobBundle;
    }

    /**
     * The tappable-thumbnail path is used only when the singleton exists and its static visible
     * flag is set. Both conditions are needed.
     */
    private boolean isTappableThumbnailActive() {

        final DralefenTappableThumbnailCoordinator thumbnailCoordinator = DralefenTappableThumbnailCoordinator.getInstance();

        return thumbnailCoordinator != null && DralefenTappableThumbnailCoordinator.visible;
    }

    private Bitmap getRequestBitmap() {

        DralefenSearch task = searchTask;

        if (task == null) {
            return null;
        } else if (task.getRequest() == null) {
            return null;
        }

        return searchTask.getRequest().getBitmap();
    }

    private List<String> getResponseTags(){

        DralefenSearch task = searchTask;

        if (task == null){
            return null;
        } else if (task.getResponse() == null){
            return null;
        }

        return searchTask.getResponse().getTags();
    }

    /**
     * Drops every list view model, for example when the loading layer is dismissed. Other kinds of
     * view model stay registered.
     */
    private void removeListModels(){

        // Iterating over a copy lets models be removed from viewModels without changing the
        // collection that is being iterated.
        Set<DralefenBaseLayerViewModel> modelsCopy = new HashSet<>(viewModels);

        for (DralefenBaseLayerViewModel model : modelsCopy){
            if (model instanceof DralefenListLayerViewModel){
                viewModels.remove(model);
            }
        }
    }

    /**
     * Builds the layer pushed in non-auto-show mode once the search animation ends. The image and
     * tags are null until the task has a request and a response.
     */
    DralefenLayer createLoadingLayer() {

        final DralefenLoadingLayerViewModel loadingViewModel = new DralefenLoadingLayerViewModel();
        loadingViewModel.getImage().setValue(getRequestBitmap());
        loadingViewModel.getTags().setValue(getResponseTags());
        viewModels.add(loadingViewModel);

        Set<Integer> supportedDrawerStates = new HashSet<>();
        supportedDrawerStates.add(5);
        supportedDrawerStates.add(4);

        DralefenDrawerConfiguration drawerConfiguration = new DralefenDrawerConfiguration(
                supportedDrawerStates,
                4
        );

        final DralefenLayerFragmentStub loadingFragmentStub = new DralefenLayerFragmentStub_Loading(loadingViewModel, this);

        return new DralefenLayer(loadingFragmentStub, drawerConfiguration, false, false);
    }

    /**
     * Returns the mapped item's id, or null when the index is at or beyond the mapped list's size
     * or the item there is null. For example, index 2 with two mapped items gives null.
     */
    protected String getId(int rawItemIndex) {

        String id = null;

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(searchTask);

        if (mappedItems != null && mappedItems.size() > rawItemIndex) {
            final DralefenMappedSearchResultItem item = mappedItems.get(rawItemIndex);
            if (item != null) {
                id = item.getId();
            }
        }

        return id;
    }

    /**
     * Runs when the thumbnail tap animation ends. If a top layer fragment is already showing,
     * nothing is pushed, so a second overlay is not stacked.
     */
    private final SearchAnimationCompletionListener searchAnimationCompletionListener =
            new SearchAnimationCompletionListener() {
                @Override
                public void onSearchAnimationComplete() {
                    if (presentationController.getTopLayerFragment() != null) {
                        return;
                    }
                    // Non-auto-show pushes a loading layer. Auto-show instead presents the list
                    // layer full screen, after looking up the floating thumbnail again.
                    if (!isAutoShow()) {
                        presentationController.pushLayer(createLoadingLayer());
                    } else {
                        // Views, view models and fragments are touched on the main thread only.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (presentationController.getRootView() != null) {
                                    thumbnail = (TapAnimationView) presentationController.getRootView().findViewById(R.id.floating_thumbnail);
                                }
                                presentationController.presentFullscreenLayer(createListLayer());
                            }
                        });
                    }
                }
            };

    @Override
    public SearchAnimationCompletionListener getSearchAnimCompletionListener() {
        return searchAnimationCompletionListener;
    }

    /**
     * Called before the session starts a task. It rebinds the coordinator to that task and may
     * start the thumbnail animation that leads to the first layer.
     */
    DralefenSessionListener sessionListener = new DralefenSessionListenerAdapter() {
        @Override
        public void onSessionWillStartSearchTask(DralefenSession session, DralefenSearchTask task) {
            // The listener moves from the old task to the new one, so updates from an abandoned
            // task no longer reach this coordinator. While an auto-show overlay is up, the current
            // task is kept.
            if (!isAutoShow() || hasNoOverlay()) {
                if (searchTask != null) {
                    searchTask.removeListener(DralefenSearchTaskLayerCoordinator.this);
                }
                DralefenSearchTaskLayerCoordinator.this.searchTask = task;
                task.addListener(DralefenSearchTaskLayerCoordinator.this);
            }
            // Proactive 1D searches skip the thumbnail animation. Their outcome is shown later as
            // a product preview.
            if (task.getRequest().getLegacySearchType() == DralefenLegacySearchType.ONE_D && isProactiveSearch()) {
                return;
            }
            // The animation runs only for auto-show with no overlay and only for 1D or 2D
            // searches. A missing root view or thumbnail ends it silently.
            if (isAutoShow() && hasNoOverlay()) {
                if (task.getRequest().getLegacySearchType() == DralefenLegacySearchType.ONE_D
                        || task.getRequest().getLegacySearchType() == DralefenLegacySearchType.TWO_D
                        ) {
                    final View rootView = presentationController.getRootView();
                    if (rootView == null) {
                        return;
                    }

                    thumbnail = (TapAnimationView) rootView.findViewById(R.id.floating_thumbnail);

                    if (thumbnail == null) {
                        return;
                    }

                    // The density is cast to int before multiplying. For example, a 1080x1920 root
                    // at density 2.625 gives an offset of 2*12=24, so the tap centre is (540,
                    // 936).
                    final float deviceDensity = rootView.getContext().getResources().getDisplayMetrics().density;

                    // When the tap animation completes, the search animation completion listener
                    // runs, which pushes or presents the first layer.
                    thumbnail.prepare(new TapAnimationCompleteListener() {
                        @Override
                        public void onTapAnimationComplete(View child) {
                            searchAnimationCompletionListener.onSearchAnimationComplete();
                        }
                    }, rootView.getWidth() / 2, (rootView.getHeight() / 2) - ((int) deviceDensity * 12));

                    // The tap shows a thumbnail made from the request bitmap.
                    thumbnail.animateTap(bitmapUtils.createThumbnail(task.getRequest().getBitmap()));
                }
            }
        }
    };

    /**
     * True only when neither a top layer fragment nor a full-screen fragment is shown.
     */
    boolean hasNoOverlay() {
        return (presentationController.getTopLayerFragment() == null)
                && (presentationController.getFullScreenFragment() == null);
    }

    boolean isProactiveSearch() {
        return proactiveSearch;
    }

    /**
     * Pops every pushed layer, then dismisses the full-screen layer with animation. Delegates that
     * take over the result use this.
     */
    void resetToRoot() {
        presentationController.popToRoot();
        presentationController.dismissFullScreenLayer(true);
    }

    /**
     * Hides the view and drops the reference. Later code finds the thumbnail again by id in the
     * root view.
     */
    void removeThumbnail() {

        if (thumbnail != null) {
            thumbnail.setVisibility(View.INVISIBLE);
            thumbnail = null;
        }
    }

    boolean isAutoShow() {
        return shouldAutoShowLayer;
    }

    /**
     * Events with no name are ignored. Every named event is tracked before dispatch, including
     * names no case handles.
     */
    @Override
    public void onLayerEvent(DralefenLayerEvent event) {

        if (event == null) {
            return;
        }
        if (event.getName() == null) {
            return;
        }

        // Tracking happens before the switch, so it is recorded even when the handler below pushes
        // or dismisses layers.
        trackLayerTapEvent(event);

        switch (event.getName()) {

            case "dralefen.button.preview.more.info":
                presentationController.dismissPreviewLayer();
                onItemSelected(event);
                break;

            case "dralefen.cell.results":
                onItemSelected(event);
                break;

            case "dralefen.cell.user_feedback":
                showUserFeedback(event);
                break;

            case "dralefen.error.button.ok":
                presentationController.popLayer();
                break;

            // Tears down the loading state: the full-screen layer, the list models and the task
            // listener. Detaching from the task stops later results from pushing layers after the
            // user dismissed.
            case "dralefen.button.loading.dismiss":
                presentationController.dismissFullScreenLayer(true);
                removeListModels();
                if (searchTask != null) {
                    searchTask.removeListener(this);
                }
                // Hides the held thumbnail, or the one found by id if no reference is held.
                if (thumbnail != null) {
                    removeThumbnail();
                } else if (presentationController.getRootView() != null) {
                    final TapAnimationView floatingThumbnail = (TapAnimationView) presentationController.getRootView().findViewById(R.id.floating_thumbnail);
                    if (floatingThumbnail != null) {
                        floatingThumbnail.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "dralefen.button.preview.dismiss":
                presentationController.dismissPreviewLayer();
                break;


        }
    }

    /**
     * The error layer or the proactive failure waits for the thumbnail or the loading fragment to
     * finish, as with results.
     */
    @Override
    public void onDralefenSearchTaskFailed(DralefenSearchTask searchTask, List<DralefenError> errors) {

        runAfterDismiss(new Runnable() {
            @Override
            public void run() {
                removeThumbnail();
                // Proactive searches report failure to the controller instead of showing an error
                // layer.
                if (proactiveSearch) {
                    presentationController.proactiveSearchDidFail();
                } else {
                    presentationController.pushLayer(createErrorLayer(errors));
                }
            }
        }, false);
    }

    @Override
    public void onDralefenSearchTaskFinished(DralefenSearchTask searchTask, DralefenSearchResponse response) {
    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask searchTask, DralefenSearchResponseUpdate.ImageUploaded update) {
    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask searchTask, DralefenSearchResponseUpdate.JobCreated update) {
    }

    /**
     * Exactly one item in total opens that item directly. Any other count, including zero, goes
     * through the results path.
     */
    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask searchTask, DralefenSearchResponseUpdate.ResultsReceived update) {
        if (!hasSingleResult(update.getResponse())) {
            showResults((DralefenSearch) searchTask);
        } else {
            showSingleResult((DralefenSearch) searchTask);
        }

    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask searchTask, DralefenSearchResponseUpdate.TagFound update) {
    }


    /**
     * Only an auto-show loading fragment in the full-screen slot is told about the upload. Any
     * other fragment means no call.
     */
    void notifyImageUploaded() {
        final DralefenBaseLayerFragment topFragment = presentationController.getFullScreenFragment();
        if (!(topFragment instanceof DralefenAutoshowLoadingFragment)) {
            return;
        }
        ((DralefenAutoshowLoadingFragment) topFragment).imageUploaded();
    }

    /**
     * The job id is null when the task has no response yet.
     */
    void trackEjected() {

        String jobId = null;

        if (searchTask.getResponse() != null) {
            jobId = searchTask.getResponse().getJobId();
        }

        trackLayerEjectedEvent(jobId);
    }

    /**
     * Animates a trailing ellipsis on one list model's headline. The timer ticks every 500 ms over
     * 2 s, and onFinish restarts it, so it loops until it is cancelled.
     */
    private final class EllipsisTimer extends CountDownTimer {

        private DralefenListLayerViewModel model;

        private String text;

        private StringBuilder dots = new StringBuilder();

        private int tickCount;

        EllipsisTimer() {

            // The total is 2000 ms with 500 ms between ticks.
            super(2000L,
                    500L);
        }

        /**
         * Cancelling first means only one model is animated at a time. The dot count also restarts
         * from zero.
         */
        void startAnimating(DralefenListLayerViewModel model,
                            String text) {
            cancel();
            tickCount = 0;
            this.model = model;
            this.text = text;
            start();
        }

        /**
         * Restarting with the same model and text keeps the cycle going until cancel is called.
         */
        @Override
        public void onFinish() {
            startAnimating(this.model,
                    this.text);
        }

        /**
         * Each tick appends tickCount dots and rebuilds the full list state from the current task.
         * Starting from zero, successive ticks give "", ".", "..", "..." before the restart.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            for (int i = 0; i < tickCount; i++) {
                dots.append(".");
            }
            model.getState().setValue(
                    new DralefenListLayerState.Builder(text, DralefenSearchTaskImpl.toSearchState(searchTask))
                    .setImage(getRequestBitmap()).setItems(responseHelper.getMappedItems(searchTask)).setTags(getResponseTags()).setEllipsis(dots.toString()).build());
            // A fresh builder keeps dots from piling up across ticks.
            dots = new StringBuilder();
            tickCount++;
        }
    }

    /**
     * Starts listening for new search tasks and starts the UI session. clearUiDelegate undoes
     * both.
     */
    @Override
    void onHide() {
        session.addListener(sessionListener);
        uiSession.start();
    }

    /**
     * Detaches from the session and the current task and stops the ellipsis timer, so no further
     * state reaches the view models.
     */
    @Override
    void clearUiDelegate() {
        session.removeListener(sessionListener);
        uiSession.stop();
        ellipsisTimer.cancel();
        if (searchTask != null) {
            searchTask.removeListener(this);
        }
    }

    /**
     * Builds the full-screen auto-show layer, which shows the "analyzing" headline and whatever
     * items and tags the task already has.
     */
    DralefenLayer createListLayer() {

        final DralefenListLayerViewModel listViewModel = new DralefenListLayerViewModel(thumbnail);
        final String headline = context.getResources().getString(R.string.dralefen_layer_list_analyzing);
        final DralefenListLayerState state = new DralefenListLayerState.Builder(headline, DralefenSearchTaskImpl.toSearchState(searchTask))
                .setImage(getRequestBitmap()).setItems(responseHelper.getMappedItems(searchTask)).setTags(getResponseTags()).build();

        listViewModel.getState().setValue(state);
        viewModels.add(listViewModel);

        final Set<Integer> supportedDrawerStates = new HashSet<>();
        supportedDrawerStates.add(3);

        final DralefenDrawerConfiguration drawerConfiguration = new DralefenDrawerConfiguration(
                supportedDrawerStates,
                3,
                0
        );

        // This layer cannot be dismissed by the user. It leaves through runAfterFullScreenLoading
        // or the loading dismiss event.
        drawerConfiguration.setDismissible(false);

        final DralefenLayerFragmentStub loadingFragment = new DralefenLayerFragmentStub_AutoshowLoading(listViewModel, this);

        return new DralefenLayer(loadingFragment, drawerConfiguration, false, false);
    }

    /**
     * Returns null when there is no task, no response, no results, or zero items. Otherwise it
     * builds the results list under the theme's title.
     */
    DralefenLayer createResultsLayer() {

        DralefenSearch task = searchTask;

        if (task == null) {
            return null;
        }
        if (task.getResponse() == null) {
            return null;
        }
        if (searchTask.getResponse().getResults() == null) {
            return null;
        }
        if (responseHelper.getItemCount(searchTask.getResponse().getResults()) == 0) {
            return null;
        }

        final DralefenListLayerViewModel listViewModel = new DralefenListLayerViewModel(thumbnail);
        listViewModel.getState().setValue(
                new DralefenListLayerState.Builder(theme.getSearchResultsTitle(), DralefenSearchTaskImpl.toSearchState(searchTask))
                .setImage(getRequestBitmap()).setItems(responseHelper.getMappedItems(searchTask)).setTags(getResponseTags()).build()
        );
        viewModels.add(listViewModel);

        final Set<Integer> supportedDrawerStates = new HashSet<>();
        supportedDrawerStates.add(5);
        supportedDrawerStates.add(3);

        final DralefenDrawerConfiguration drawerConfiguration = new DralefenDrawerConfiguration(
                supportedDrawerStates,
                3
        );

        // The job bundle gets the list type as a string, so the list fragment can read both.
        Bundle fragmentBundle = getJobBundle();

        fragmentBundle.putString("KEY_SEARCH_RESULTS_LIST_TYPE",
                searchResultsListType.toString());

        final DralefenLayerFragmentStub listFragmentStub = new DralefenLayerFragmentStub_List(
                listViewModel,
                this,
                fragmentBundle,
                shouldAutoShowLayer
        );

        listFragmentStub.setLabsManager(labsManager);

        //cancel the ellipsis timer
        this.ellipsisTimer.cancel();


        return new DralefenLayer(listFragmentStub, drawerConfiguration, true, true);
    }

    /**
     * The URL is null when the index has no mapped item.
     */
    DralefenLayer createWebViewLayerForItem(int rawItemIndex) {
        return createWebViewLayer(getItemUrl(rawItemIndex));
    }

    /**
     * Registers a web view model holding the URL and passes the job bundle, which is null before a
     * response exists.
     */
    private DralefenLayer createWebViewLayer(String url) {

        final DralefenWebViewLayerViewModel webViewViewModel = new DralefenWebViewLayerViewModel();

        webViewViewModel.getUrl().setValue(url);
        viewModels.add(webViewViewModel);

        final Set<Integer> supportedDrawerStates = new HashSet<>();
        supportedDrawerStates.add(5);
        supportedDrawerStates.add(3);

        final DralefenDrawerConfiguration drawerConfiguration = new DralefenDrawerConfiguration(
                supportedDrawerStates,
                3
        );

        final DralefenLayerFragmentStub webViewFragmentStub = new DralefenLayerFragmentStub_WebView(webViewViewModel, this, getJobBundle());

        return new DralefenLayer(webViewFragmentStub, drawerConfiguration, true, true);
    }

    /**
     * Applies one shared state with the new title to every registered list model. Each model then
     * restarts the single ellipsis timer, so only the last model visited keeps animating.
     */
    void updateListTitle(String title) {

        final DralefenListLayerState state = new DralefenListLayerState.Builder(title, DralefenSearchTaskImpl.toSearchState(searchTask))
                .setImage(getRequestBitmap()).setItems(responseHelper.getMappedItems(searchTask)).setTags(getResponseTags()).build();

        synchronized (this.viewModels) {
            for (DralefenBaseLayerViewModel viewModel : this.viewModels) {
                if (viewModel instanceof DralefenListLayerViewModel) {
                    final DralefenListLayerViewModel listViewModel = (DralefenListLayerViewModel) viewModel;
                    listViewModel.getState().setValue(state);
                    ellipsisTimer.startAnimating(listViewModel, title);
                }
            }
        }
    }

    /**
     * Sums item counts across all results, skipping null results and null item arrays. For
     * example, results with 1 and 0 items give true, and 1 and 1 give false.
     */
    boolean hasSingleResult(DralefenSearchResponse response) {

        if (response.getResults() == null) {
            return false;
        }

        int numItems = 0;
        for (DralefenSearchResult result : response.getResults()) {
            if (result != null) {
                if (result.getItems() != null) {
                    numItems += result.getItems().length();
                }
            }
        }

        return (numItems == 1);
    }

    /**
     * Returns null without a task or response. Otherwise the helper resolves the index within the
     * raw results.
     */
    JSONObject getResultJson(int rawItemIndex) {

        DralefenSearch task = searchTask;

        if (task == null){
            return null;
        } else if (task.getResponse() == null){
            return null;
        }

        return responseHelper
                .getResultItemJson(searchTask.getResponse().getResults(), rawItemIndex);
    }

    /**
     * Reads info.imageUrl, info.productLabel, storeSku.pricing.originalPrice and
     * storeSku.pricing.specialPrice from the item JSON.
     */
    DralefenProductPreviewLayerFragment createProductPreviewFragment(JSONObject productResultJson) {

        try {

            // All four keys are required. If any key is missing, the JSON exception leads to a
            // null return, which callers report as a proactive failure.
            final String imageUrl = productResultJson.getJSONObject("info").getString("imageUrl");
            final String productLabel = productResultJson.getJSONObject("info").getString("productLabel");
            final String originalPrice = productResultJson.getJSONObject("storeSku").getJSONObject("pricing").getString("originalPrice");
            final String specialPrice = productResultJson.getJSONObject("storeSku").getJSONObject("pricing").getString("specialPrice");

            DralefenProductPreviewViewModel previewViewModel = new DralefenProductPreviewViewModel(
                    imageUrl,
                    productLabel,
                    originalPrice,
                    specialPrice
            );

            DralefenProductPreviewLayerFragment previewFragment = new DralefenProductPreviewLayerFragment();

            previewFragment.setViewModel(previewViewModel);
            // The coordinator is set as the preview's event delegate, so it receives the preview's
            // events.
            previewFragment.eventDelegate = this;

            return previewFragment;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * hasBlockingError decides between a system error and an image error. This choice sets the
     * image, subtitle and headline together.
     */
    DralefenLayer createErrorLayer(List<DralefenError> errors) {

        final boolean isSystemError = hasBlockingError(errors);

        DralefenErrorLayerViewModel errorViewModel = new DralefenErrorLayerViewModel();

        errorViewModel.getIsSystemError().setValue(isSystemError);
        // System errors show the theme's system image. Image errors show the user's request
        // bitmap.
        errorViewModel.getImage().setValue(isSystemError ? null : getRequestBitmap());
        errorViewModel.getSystemImage().setValue(isSystemError ? theme.getErrorImageSystemBitmap() : null);
        // The first error's code is used. A null or empty list, or a null first entry, gives the
        // UNKNOWN code.
        errorViewModel.getErrorCode().setValue(
                (errors == null || errors.size() <= 0 ||
                        errors.get(0) == null) ?
                        DralefenErrorType.UNKNOWN.getCode() :
                        errors.get(0).getErrorCode());
        errorViewModel.getSubtitle().setValue(isSystemError ?
                theme.getErrorStringTypeSystemSubtitle() : theme.getErrorStringTypeImageSubtitle());
        errorViewModel.getHeadline().setValue(isSystemError ?
                theme.getErrorStringTypeSystemHeadline() : theme.getErrorStringTypeImageHeadline());
        viewModels.add(errorViewModel);

        Set<Integer> supportedDrawerStates = new HashSet<>();
        supportedDrawerStates.add(5);
        supportedDrawerStates.add(3);

        DralefenDrawerConfiguration drawerConfiguration = new DralefenDrawerConfiguration(
                supportedDrawerStates,
                3
        );

        final DralefenLayerFragmentStub errorLayerFragmentStub =
                new DralefenLayerFragmentStub_Error(errorViewModel, this);

        return new DralefenLayer(errorLayerFragmentStub, drawerConfiguration, true, true);
    }

    /**
     * Returns null when the index is at or beyond the mapped list or the item is null, as getId
     * does.
     */
    private String getItemUrl(int rawItemIndex) {

        String itemUrl = null;

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(searchTask);

        if (mappedItems != null && mappedItems.size() > rawItemIndex) {
            final DralefenMappedSearchResultItem item = mappedItems.get(rawItemIndex);
            if (item != null) {
                itemUrl = item.getUrl();
            }
        }

        return itemUrl;
    }

    /**
     * Uses the same lookup as getItemUrl, but reads the label.
     */
    private String getItemLabel(int rawItemIndex) {

        String itemLabel = null;

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(searchTask);

        if (mappedItems != null && mappedItems.size() > rawItemIndex) {
            final DralefenMappedSearchResultItem item = mappedItems.get(rawItemIndex);
            if (item != null) {
                itemLabel = item.getLabel();
            }
        }

        return itemLabel;
    }

    /**
     * Requires an Integer selected_item_index property. Any other type, or no properties, ignores
     * the event.
     */
    void onItemSelected(DralefenLayerEvent event) {

        if (event.getProperties() == null) {
            return;
        }
        if (!(event.getProperties().get("selected_item_index") instanceof Integer)) {
            return;
        }

        final int rawItemIndex = (int) event.getProperties().get("selected_item_index");

        final DralefenItemDescriptor itemDescriptor = new DralefenItemDescriptor(getId(rawItemIndex), getResultJson(rawItemIndex));

        // A delegate that declines the default detail layer takes over the item, and only the
        // ejection is tracked. With no delegate, the web view is shown.
        if (uiDelegate != null && !uiDelegate.shouldDisplayDefaultItemDetailLayerForItem(itemDescriptor)) {
            trackEjected();
        } else {
            presentationController.pushLayer(createWebViewLayerForItem(rawItemIndex));
        }

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(searchTask);

        trackItemSelected(mappedItems, rawItemIndex);
    }

    /**
     * Skips tracking when the index is out of range or the item is null. Otherwise it reports id,
     * position, URL and the job id, which may be null.
     */
    private void trackItemSelected(List<DralefenMappedSearchResultItem> mappedItems, int rawItemIndex) {

        if (mappedItems == null) {
            return;
        }
        if (rawItemIndex >= mappedItems.size()) {
            return;
        }
        if (mappedItems.get(rawItemIndex) == null) {
            return;
        }

        DralefenMappedSearchResultItem mappedSearchResultItem = mappedItems.get(rawItemIndex);

        HashMap<String, Object> eventProperties = new HashMap<>();

        eventProperties.put("item_id", mappedSearchResultItem.getId());
        eventProperties.put("item_position", rawItemIndex);
        eventProperties.put("item_url", mappedSearchResultItem.getUrl());

        String jobId = null;

        if (searchTask.getResponse() != null) {
            jobId = searchTask.getResponse().getJobId();
        }

        eventReporter.track(LensInteractionDescriptor.itemSelected(), jobId, eventProperties);
    }

    /**
     * Pairs mapped item i with the item JSON at position i, so the helper's two lists must line up
     * and be at least as long as the mapped list.
     */
    void showResults(DralefenSearch task) {

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(task);

        if (mappedItems == null) {
            return;
        }

        final List<?> results = responseHelper.getItemJsonList(task.getResponse());
        ArrayList<DralefenItemDescriptor> itemDescriptorList = new ArrayList<>();

        for (int i = 0; i < mappedItems.size(); i++) {
            final String itemId = mappedItems.get(i).getId();
            final JSONObject itemJson = (JSONObject) results.get(i);

            final DralefenItemDescriptor itemDescriptor = new DralefenItemDescriptor(itemId, itemJson);

            itemDescriptorList.add(itemDescriptor);
        }

        final ArrayList<DralefenItemDescriptor> itemDescriptors = itemDescriptorList;

        // The delegate can veto the default list. The UI then resets to root and the ejection is
        // tracked.
        runAfterDismiss(new Runnable() {
            @Override
            public void run() {
                if (uiDelegate != null && !uiDelegate.shouldDisplayDefaultListLayerForItems(itemDescriptors)) {
                    resetToRoot();
                    trackEjected();
                } else {
                    // A proactive 1D search shows a preview of the first result instead of the
                    // results list. A missing or incomplete first result counts as a proactive
                    // failure.
                    if (isProactiveSearch() && task.getRequest().getLegacySearchType() == DralefenLegacySearchType.ONE_D) {
                        DralefenProductPreviewLayerFragment preview = results.size() > 0 && results.get(0) != null
                                ? createProductPreviewFragment((JSONObject) results.get(0)) : null;
                        if (preview != null) {
                            presentationController.showPreviewLayer(preview);
                        } else {
                            presentationController.proactiveSearchDidFail();
                        }
                    } else {
                        presentationController.pushLayer(createResultsLayer());
                    }
                }
            }
        }, false);
    }

    /**
     * Opens the item at index 0, which the caller has confirmed is the only one.
     */
    void showSingleResult(final DralefenSearch task) {

        final List<DralefenMappedSearchResultItem> mappedItems = responseHelper.getMappedItems(task);

        if (mappedItems == null) {
            return;
        }

        final String itemId = mappedItems.get(0).getId();
        final JSONObject itemJson = responseHelper.getItemJson(task.getResponse(), 0);

        // The thumbnail is removed before the branch, so no path leaves it on screen.
        runAfterDismiss(new Runnable() {
            @Override
            public void run() {
                removeThumbnail();
                if (uiDelegate != null && !uiDelegate.shouldDisplayDefaultItemDetailLayerForItem(new DralefenItemDescriptor(itemId, itemJson))) {
                    resetToRoot();
                    trackEjected();
                } else {
                    if (isProactiveSearch() && task.getRequest().getLegacySearchType() == DralefenLegacySearchType.ONE_D) {
                        DralefenProductPreviewLayerFragment preview = itemJson != null ? createProductPreviewFragment(itemJson) : null;
                        if (preview != null) {
                            presentationController.showPreviewLayer(preview);
                        } else {
                            presentationController.proactiveSearchDidFail();
                        }
                    } else {
                        presentationController.pushLayer(createWebViewLayerForItem(0));
                    }
                }
            }
        }, false);
    }

    // ensure that dismiss runs after loading
    private void runAfterFullScreenLoading(final Runnable action, final boolean hasAnimation) {
        // Without an auto-show loading fragment, the action runs at once and no full-screen layer
        // is dismissed. With one, the dismissal and the action wait for the fragment's loading
        // callback, in that order.
        final DralefenBaseLayerFragment fragment = presentationController.getFullScreenFragment();
        if (!(fragment instanceof DralefenAutoshowLoadingFragment)) {
            if (action != null) {
                action.run();
            }
            return;
        }
        ((DralefenAutoshowLoadingFragment) fragment).runAfterLoading(new Runnable() {
            @Override
            public void run() {
                presentationController.dismissFullScreenLayer(hasAnimation);
                if (action != null) {
                    action.run();
                }
            }
        });

    }

    /**
     * Picks the wait to use: the tappable thumbnail's dismissal when it is active, otherwise the
     * auto-show loading fragment.
     */
    private void runAfterDismiss(Runnable action, boolean animated) {
        // Here the action is deferred to the thumbnail dismiss callback, while the full-screen
        // layer and the floating thumbnail are cleared right away.
        if (isTappableThumbnailActive()) {
            runWithThumbnail(action);
            presentationController.dismissFullScreenLayer(animated);
            removeThumbnail();
        } else {
            runAfterFullScreenLoading(action, animated);
        }
    }

    /**
     * Only list view models are updated. The headline switches to "searching", the tags become a
     * copy of the update's tags, and the ellipsis animation restarts on that model.
     */
    void updateSearchingTags(DralefenBaseLayerFragment layerFragment, DralefenSearchResponseUpdate.TagFound update) {

        final DralefenBaseLayerViewModel viewModel = layerFragment.viewModel;

        if (viewModel instanceof DralefenListLayerViewModel) {

            ((DralefenListLayerViewModel) viewModel).getState().setValue(
                    new DralefenListLayerState.Builder(context.getResources().getString(R.string.dralefen_layer_list_searching), DralefenSearchTaskImpl.toSearchState(searchTask))
                            .setImage(getRequestBitmap()).setItems(responseHelper.getMappedItems(searchTask)).setTags(getResponseTags()).build());

            ((DralefenListLayerViewModel) layerFragment.viewModel).getTags()
                    .setValue(new ArrayList<>(update.getResponse().getTags()));

            ellipsisTimer.startAnimating((DralefenListLayerViewModel) layerFragment.viewModel, context.getResources().getString(R.string.dralefen_layer_list_searching));
        }
    }

    /**
     * Uses the same selected_item_index rule as onItemSelected. The overlay receives the request
     * image and the response's dataset, image and job ids for that item.
     */
    private void showUserFeedback(DralefenLayerEvent event) {
        if (event.getProperties() == null) {
            return;
        }
        if (!(event.getProperties().get("selected_item_index") instanceof Integer)) {
            return;
        }

        final int rawItemIndex = (int) event.getProperties().get("selected_item_index");

        // The session is cast to DralefenSessionInternal to obtain its context.
        DralefenUserFeedbackViewModel viewModel = new DralefenUserFeedbackViewModel(
                getRequestBitmap(),
                rawItemIndex,
                searchTask.getResponse().getDatasetId(),
                searchTask.getResponse().getImageId(),
                searchTask.getResponse().getJobId(),
                getId(rawItemIndex),
                getItemLabel(rawItemIndex),
                responseHelper.getResultTypeForRawItemIndex(searchTask.getResponse(), rawItemIndex),
                ((DralefenSessionInternal) session).getDralefenContext()
        );

        presentationController.displayOverlay(viewModel);
    }

    /**
     * Only a true value notifies the loading fragment. Setting false just stores the flag.
     */
    void setHasUploadedImage(boolean hasUploadedImage) {
        this.hasUploadedImage = hasUploadedImage;
        if (hasUploadedImage) {
            notifyImageUploaded();
        }
    }

    /**
     * When no thumbnail coordinator instance exists, the action is not run.
     */
    private void runWithThumbnail(final Runnable action) {
        if (DralefenTappableThumbnailCoordinator.getInstance() == null) {
            return;
        }
        // The coordinator is reset before the action runs, inside the dismiss callback.
        DralefenTappableThumbnailCoordinator.getInstance().dismiss(new Runnable() {
            @Override
            public void run() {
                DralefenTappableThumbnailCoordinator.getInstance().reset();
                if (action == null) {
                    return;
                }
                action.run();
            }
        });
    }

}
