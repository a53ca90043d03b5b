/*
 * Runs the search history screen: onHide registers a receiver for history-change broadcasts,
 * pushes an empty history layer and starts a background loader. The loader merges running search
 * tasks with stored records, sorts them newest first, inserts a date header at each day change and
 * hands the list back through onSearchHistoryItemsLoaded. Layer taps come in through onLayerEvent
 * and are routed by view id. Opening a history record stores it in selectedRecord, and the error,
 * results, item-detail and feedback paths all read that field. Every built layer adds its view
 * model to the shared viewModels collection, and clearUiDelegate closes the history manager and
 * unregisters the receiver.
 */
package it.dralefen.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;

import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenOptions;
import it.dralefen.sdk.DralefenSearchResponse;
import it.dralefen.sdk.DralefenSearchTask;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.DralefenErrorType;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.config.ConfigHelper;
import it.dralefen.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the loader's listener, so each finished load comes back into onSearchHistoryItemsLoaded
 * on the main thread through AsyncTask.onPostExecute.
 */
public class DralefenSearchHistoryLayerCoordinator extends DralefenLayerCoordinatorBase implements SearchHistoryLoadingListener {

    private final Context context;
    private final DralefenSession session;
    private final BitmapUtils bitmapUtils;
    private final DralefenSearchHistoryManager searchHistoryManager;
    private final DralefenSearchResponseHelper responseHelper;
    private final LabsManager labsManager;
    private final DralefenOptions.SearchResultsListType searchResultsListType;

    /**
     * At most one loader is tracked at a time. Each new load first goes through cancelLoader, so
     * only the newest load can report a result.
     */
    private SearchHistoryLoader searchHistoryLoader;

    /**
     * Set only by openHistoryRecord, to the first record found for the tapped id, and stays null
     * until a record is opened. The other tap paths read it, so they act on whichever record was
     * opened last.
     */
    private DralefenSearch selectedRecord;

    /**
     * The null checks are plain asserts and run only when assertions are enabled. labsManager is
     * not checked at all, and a null list type falls back to LIST.
     */
    DralefenSearchHistoryLayerCoordinator(Context context, DralefenLayerPresentationController presentationController, DralefenSearchHistoryManager searchHistoryManager, DralefenUIDelegate delegate, EventReporter eventReporter, DralefenSession session, BitmapUtils bitmapUtils, DralefenSearchResponseHelper responseHelper, LabsManager labsManager, DralefenOptions.SearchResultsListType searchResultsListType) {
        super(presentationController, delegate, eventReporter);

        assert context != null;
        assert searchHistoryManager != null;
        assert session != null;
        assert bitmapUtils != null;
        assert responseHelper != null;

        this.context = context;
        this.searchHistoryManager = searchHistoryManager;
        this.session = session;
        this.bitmapUtils = bitmapUtils;
        this.responseHelper = responseHelper;
        this.labsManager = labsManager;
        this.searchResultsListType = searchResultsListType == null ? DralefenOptions.SearchResultsListType.LIST : searchResultsListType;

    }

    /**
     * Returns the first error's code. It falls back to UNKNOWN's code when there is no record, no
     * error list, an empty list or a null first entry, and any later errors are ignored.
     */
    private int getSelectedErrorCode() {

        if (selectedRecord == null) {
            return DralefenErrorType.UNKNOWN.getCode();
        }

        if (selectedRecord.getErrors() == null) {
            return DralefenErrorType.UNKNOWN.getCode();
        }

        if (selectedRecord.getErrors().isEmpty()) return DralefenErrorType.UNKNOWN.getCode();

        if (selectedRecord.getErrors().get(0) == null) return DralefenErrorType.UNKNOWN.getCode();

        return selectedRecord.getErrors().get(0).getErrorCode();
    }

    /**
     * Uses the same guards as getSelectedErrorCode but answers false in every missing case. Only
     * the first error counts, and only the image-processing, web-socket and workflow-failure codes
     * are treated as recoverable.
     */
    private boolean isRecoverableError() {
        if (selectedRecord == null) {
            return false;
        }

        if (selectedRecord.getErrors() == null) {
            return false;
        }

        if (selectedRecord.getErrors().isEmpty()) return false;

        if (selectedRecord.getErrors().get(0) == null) return false;

        int code = selectedRecord.getErrors().get(0).getErrorCode();

        return  (code == DralefenErrorType.IMAGE_PROCESSING.getCode() ||
                code == DralefenErrorType.WEB_SOCKET_CONNECTION.getCode() ||
                code == DralefenErrorType.WORKFLOW_OPERATION_FAILED.getCode());
    }

    /**
     * Nothing on screen changes here. The list is reloaded only when updateReceiver gets one of
     * the broadcasts registered in onHide.
     */
    void clearHistory() {
        searchHistoryManager.clearHistory();
    }

    @Override
    public void onLayerEvent(DralefenLayerEvent event) {
        // A null event or a missing view id returns before tracking, so such events are neither
        // reported nor handled.
        if (event == null) {
            return;
        }

        if (event.getViewId() == null) {
            return;
        }

        // Any event that has a view id is tracked, including ids that match no case below and
        // therefore do nothing.
        trackLayerTapEvent(event);

        switch (event.getViewId()) {
            /** tapping on the ok button of the error layer */
            case "dralefen.error.button.ok":
                presentationController.popLayer();
                break;
            /** tapping on a result */
            case "dralefen.cell.results":
                openResultItem(event);
                break;
            /** tapping on a history record */
            case "dralefen.cell.history":
                openHistoryRecord(event);
                break;
            /** tapping on the clear all button in the searc history layer */
            case "dralefen.history.clear":
                clearHistory();
                break;
            // Opens the feedback overlay for one result of the currently selected record.
            case "dralefen.cell.user_feedback":
                showFeedbackOverlay(event);
                break;
            // Removes the stored record and cancels a running task with the same id, if the
            // session has one.
            case "dralefen.cell.delete_item":
                deleteHistoryItem(event);
                break;

        }


    }

    @Override
    public void onSearchHistoryItemsLoaded(List<DralefenSearchHistoryModel_Base> items) {

        // Iterates viewModels while holding its lock. Only history view models are touched, and
        // each one present gets the same state and item list.
        synchronized (viewModels) {
            for (DralefenBaseLayerViewModel viewModel : viewModels) {
                if (viewModel instanceof DralefenSearchHistoryLayerViewModel) {

                    DralefenViewModelObservableProperty<Integer> property = ((DralefenSearchHistoryLayerViewModel)viewModel).getLoadingState();

                    // 0 when there are items to show, 1 when the history is empty
                    if (items == null || items.isEmpty()) {
                        property.setValue(1);
                    } else {
                        property.setValue(0);
                    }

                    ((DralefenSearchHistoryLayerViewModel) viewModel).getItems().setValue(items);

                }
            }
        }
    }

    /**
     * Expects selectedRecord to have a non-empty error list, which openHistoryRecord checks before
     * calling this. A recoverable error gets the system strings and the system error image; any
     * other error gets the image strings and shows the search image in place of an error image.
     */
    private DralefenLayer buildErrorLayer() {

        final boolean isRecoverable = isRecoverableError();
        final DralefenErrorLayerViewModel viewModel = new DralefenErrorLayerViewModel();
        viewModel.getIsRecoverable().setValue(isRecoverable);

        viewModel.getErrorCode().setValue(getSelectedErrorCode());
        viewModel.getSubtitle().setValue(isRecoverable ? theme.getErrorStringTypeSystemSubtitle() : theme.getErrorStringTypeImageSubtitle());
        viewModel.getHeadline().setValue(isRecoverable ? theme.getErrorStringTypeSystemHeadline() : theme.getErrorStringTypeImageHeadline());

        if (isRecoverable) {
            viewModel.getSearchImage().setValue(null);
            viewModel.getErrorImage().setValue(theme.getErrorImageSystemBitmap());
        } else {

            // A completed request delivers its bitmap through a callback, so the search image may
            // be set after this layer is returned. Other requests expose their bitmap directly.
            if (selectedRecord.getRequest() instanceof DralefenCompletedSearchRequest) {

                ((DralefenCompletedSearchRequest)selectedRecord.getRequest()).loadImage(new DralefenImageCallback() {
                    @Override
                    public void onImageLoaded(final Bitmap bitmap, String path) {
                        viewModel.getSearchImage().setValue(bitmap);
                        viewModel.getErrorImage().setValue(null);
                    }
                });

            } else {
                viewModel.getSearchImage().setValue(selectedRecord.getRequest().getBitmap());
                viewModel.getErrorImage().setValue(null);
            }
        }

        viewModels.add(viewModel);

        // Every layer built in this coordinator gets this same configuration: swipe from both
        // edges, with LEFT as the second argument.
        Set<Integer> swipeEdges = new HashSet<>();
        swipeEdges.add(Gravity.RIGHT);
        swipeEdges.add(Gravity.LEFT);
        DralefenDrawerConfiguration config = new DralefenDrawerConfiguration(swipeEdges, Gravity.LEFT);

        return new DralefenLayer(new DralefenLayerFragmentStub_Error(viewModel, this), config, true, true);
    }

    /**
     * Returns null when the selected record has no response. Otherwise the response's mapped items
     * and tags go into a success state that carries the theme's results title.
     */
    private DralefenLayer buildResultsLayer() {

        final DralefenSearchResponse response = selectedRecord.getResponse();

        if (response == null) {
            return null;
        }

        final DralefenListLayerViewModel viewModel = new DralefenListLayerViewModel(null);
        final DralefenListLayerState.Builder stateBuilder = new DralefenListLayerState.Builder(theme.getSearchResultsTitle(), DralefenSearchState.DralefenSearchStateSuccess);

        stateBuilder
                .setItems(responseHelper.getMappedItems(response))
                .setTags(response.getTags());

        // For a completed request, stateBuilder gets no image. The callback instead sets a fresh
        // state rebuilt from the same response, with the loaded bitmap added.
        if (selectedRecord.getRequest() instanceof DralefenCompletedSearchRequest) {

            ((DralefenCompletedSearchRequest)selectedRecord.getRequest()).loadImage(new DralefenImageCallback() {
                @Override
                public void onImageLoaded(final Bitmap bitmap, String path) {
                    DralefenListLayerState.Builder builder = new DralefenListLayerState.Builder(theme.getSearchResultsTitle(), DralefenSearchState.DralefenSearchStateSuccess);
                    viewModel.getState().setValue(builder.setImage(bitmap).setItems(responseHelper.getMappedItems(response)).setTags(response.getTags()).build());
                }
            });

        } else {

            stateBuilder.setImage(selectedRecord.getRequest().getBitmap());

        }

        viewModel.getState().setValue(stateBuilder.build());
        viewModels.add(viewModel);

        Set<Integer> swipeEdges = new HashSet<>();
        swipeEdges.add(Gravity.RIGHT);
        swipeEdges.add(Gravity.LEFT);

        DralefenDrawerConfiguration config = new DralefenDrawerConfiguration(swipeEdges, Gravity.LEFT);

        // The list type reaches the fragment stub as its string form, and it is never null here
        // because the constructor defaults it to LIST.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SEARCH_RESULTS_LIST_TYPE", searchResultsListType.toString());
        DralefenLayerFragmentStub layerFragmentStub = new DralefenLayerFragmentStub_List(viewModel, this, bundle, false);

        // Passed on as given, and it may be null because the constructor does not check it.
        layerFragmentStub.setLabsManager(labsManager);

        return new DralefenLayer(layerFragmentStub, config, true, true);
    }

    /**
     * Builds a history layer that starts with no items; the items arrive later through
     * onSearchHistoryItemsLoaded.
     */
    private DralefenLayer buildSearchHistoryLayer() {

        final DralefenSearchHistoryLayerViewModel viewModel = new DralefenSearchHistoryLayerViewModel();
        // 2 until the loader has delivered its result
        viewModel.getLoadingState().setValue(2);

        // onSearchHistoryItemsLoaded finds this view model only through viewModels. It must
        // therefore be added before the loader posts its result, which holds because onHide pushes
        // the layer before starting the loader.
        viewModels.add(viewModel);

        Set<Integer> swipeEdges = new HashSet<>();
        swipeEdges.add(Gravity.RIGHT);
        swipeEdges.add(Gravity.LEFT);

        DralefenDrawerConfiguration config = new DralefenDrawerConfiguration(swipeEdges, Gravity.LEFT);

        return new DralefenLayer(new DralefenLayerFragmentStub_SearchHistory(viewModel, this), config, true, true);
    }

    /**
     * Reloads the whole history on each item-added, item-removed or all-items-removed broadcast.
     * The running loader is cancelled first, so a slower earlier load cannot overwrite the newer
     * one.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            cancelLoader();

            searchHistoryLoader = new SearchHistoryLoader(searchHistoryManager, session, responseHelper.getConfigHelper(), DralefenSearchHistoryLayerCoordinator.this);
            searchHistoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * A task cancelled with cancel(true) calls onCancelled instead of onPostExecute, so its
     * listener never hears from it. Clearing the field makes a second call do nothing.
     */
    private void cancelLoader() {
        if (searchHistoryLoader != null) {
            searchHistoryLoader.cancel(true);
            searchHistoryLoader = null;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example when onHide never ran. That case is only logged and is not rethrown.
     */
    @Override
    void clearUiDelegate() {
        searchHistoryManager.close();
        try {
            context.unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException exception) {
            Logging.getInstance().e("Dralefen", "error un-registering receiver for database updates", exception);
        }
    }

    /**
     * Registers the receiver before pushing the layer and starting the first load, so a history
     * change during that load triggers a fresh load.
     */
    @Override
    void onHide() {

        // Drops a loader left running by an earlier call before starting the new one.
        cancelLoader();

        IntentFilter filter = new IntentFilter();

        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ITEM_ADDED");
        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ITEM_REMOVED");
        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ALL_ITEMS_REMOVED");

        context.registerReceiver(updateReceiver, filter);

        presentationController.pushLayer(buildSearchHistoryLayer());

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        searchHistoryLoader = new SearchHistoryLoader(searchHistoryManager, session, responseHelper.getConfigHelper(), this);

        searchHistoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Needs a String under selected_item_id; missing data or any other type is ignored. The
     * visible list is not changed here and follows only through the broadcast receiver.
     */
    void deleteHistoryItem(DralefenLayerEvent event) {
        if (event.getData() == null) {
            return;
        }

        if (!(event.getData().get("selected_item_id") instanceof String)){
            return;
        }

        final String itemId = (String)event.getData().get("selected_item_id");

        searchHistoryManager.deleteRecordWithId(itemId);
        final DralefenSearchTask task = session.getSearchTaskById(itemId);
        if(task != null) task.cancel();
    }

    /**
     * Puts the URL into the view model unchanged, with no check, so a null URL is stored as it is.
     */
    private DralefenLayer buildWebViewLayer(String url) {
        final DralefenWebViewLayerViewModel viewModel = new DralefenWebViewLayerViewModel();
        viewModel.getUrl().setValue(url);
        viewModels.add(viewModel);

        Set<Integer> swipeEdges = new HashSet<>();
        swipeEdges.add(Gravity.RIGHT);
        swipeEdges.add(Gravity.LEFT);

        DralefenDrawerConfiguration config = new DralefenDrawerConfiguration(swipeEdges, Gravity.LEFT);

        return new DralefenLayer(new DralefenLayerFragmentStub_WebView(viewModel, this), config, true, true);
    }

    /**
     * Returns without showing anything unless there is an Integer index, a selected record and a
     * completed request. The overlay appears only after the request image has loaded.
     */
    private void showFeedbackOverlay(DralefenLayerEvent event) {
        if (event.getData() == null) {
            return;
        }

        if (!(event.getData().get("selected_item_index") instanceof Integer)){
            return;
        }

        if (selectedRecord == null) {
            return;
        }

        if (!(selectedRecord.getRequest() instanceof DralefenCompletedSearchRequest)) {
            return;
        }

        final int index = (Integer)event.getData().get("selected_item_index");

        final DralefenMappedSearchResultItem item = responseHelper.getMappedItem(selectedRecord.getResponse(), index);
        ((DralefenCompletedSearchRequest)selectedRecord.getRequest()).loadImage(new DralefenImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String path) {
                // selectedRecord is read when this callback runs, not when the tap arrived. The
                // session must be a DralefenSessionInternal, or the cast throws
                // ClassCastException.
                DralefenUserFeedbackViewModel overlayViewModel = new DralefenUserFeedbackViewModel(
                    bitmap,
                    index,
                    selectedRecord.getResponse().getDatasetId(),
                    selectedRecord.getResponse().getImageId(),
                    selectedRecord.getResponse().getJobId(),
                    item.getItemId(),
                    item.getItemTitle(),
                    responseHelper.getResultTypeForRawItemIndex(selectedRecord.getResponse(), index),
                    ((DralefenSessionInternal) session).getDralefenContext());

                presentationController.displayOverlay(overlayViewModel);
            }
        });

    }

    /**
     * Reads the raw JSON and the mapped item at the same index of the selected response. If the UI
     * delegate declines the default detail layer, the ejection is tracked with the job id and no
     * layer is pushed. With no delegate, the web view layer for the item's URL is pushed.
     */
    private void openItemDetail(final int index) {

        JSONObject fromJsonMetadata = responseHelper.getRawItem(selectedRecord.getResponse(), index);
        DralefenMappedSearchResultItem item = responseHelper.getMappedItem(selectedRecord.getResponse(), index);

        DralefenItemDescriptor descriptor = new DralefenItemDescriptor(item.getItemId(), fromJsonMetadata);

        if (uiDelegate != null) {
            if (!uiDelegate.shouldDisplayDefaultItemDetailLayerForItem(descriptor)) {
                trackLayerEjectedEvent(selectedRecord.getResponse() != null ? selectedRecord.getResponse().getJobId() : null);
                return;
            }
        }

        presentationController.pushLayer(buildWebViewLayer(item.getUrl()));
    }

    /**
     * A record with errors opens the error layer. Otherwise more than one raw item opens the
     * results list, exactly one opens its detail directly, and zero pushes nothing.
     */
    void openHistoryRecord(DralefenLayerEvent event) {

        if (event.getData() == null) {
            return;
        }

        if (!(event.getData().get("selected_item_id") instanceof String)){
            return;
        }

        final String itemId = (String)event.getData().get("selected_item_id");

        // selectedRecord is replaced only when at least one record is found, so an unknown id
        // leaves the previous selection in place.
        List<DralefenSearch> searches = searchHistoryManager.getRecordForId(itemId);
        String jobId = null;
        if (searches != null && !searches.isEmpty()) {

            selectedRecord = searches.get(0);

            if (selectedRecord != null) {

                if (selectedRecord.getResponse() != null) {
                    jobId = selectedRecord.getResponse().getJobId();
                }

                if (selectedRecord.getErrors() != null && !selectedRecord.getErrors().isEmpty()) {
                    presentationController.pushLayer(buildErrorLayer());
                } else {

                    List<DralefenMappedSearchResultItem> resultItems = responseHelper.getMappedItemsForSearch(selectedRecord);

                    // Returning here also skips the record-selected event tracked at the end.
                    if (resultItems == null) {
                        return;
                    }

                    List<JSONObject> rawMetadataItems = responseHelper.getRawItems(selectedRecord.getResponse());

                    // For example, three raw items build three descriptors and may push the list,
                    // while one raw item skips the list and opens item 0.
                    if (rawMetadataItems.size() > 1) {

                        ArrayList<DralefenItemDescriptor> itemDescriptors = new ArrayList<>();
                        // Mapped and raw items are paired by position. The loop runs over the
                        // mapped items and reads the raw list at the same index, so both lists
                        // must line up.
                        for (int i = 0; i < resultItems.size(); i++) {

                            String id = resultItems.get(i).getItemId();
                            JSONObject itemMetadata = rawMetadataItems.get(i);
                            itemDescriptors.add(new DralefenItemDescriptor(id, itemMetadata));
                        }


                        // A declined list is tracked as ejected, and the early return skips the
                        // record-selected event.
                        if (uiDelegate != null) {
                            if (!uiDelegate.shouldDisplayDefaultListLayerForItems(itemDescriptors)) {
                                trackLayerEjectedEvent(jobId);
                                return;
                            }
                        }
                        presentationController.pushLayer(buildResultsLayer());
                    } else if (rawMetadataItems.size() == 1) {
                        openItemDetail(0);
                    }
                }
            }
        }

        // Reached for unknown ids, error records, opened lists and opened details alike. jobId
        // stays null when no record or no response was found.
        eventReporter.track(SearchHistoryDescriptor.getRecordSelectedEvent(), jobId, null);
    }

    /**
     * The index is passed to openItemDetail unchecked, so it must lie within the selected
     * response's items.
     */
    void openResultItem(DralefenLayerEvent event) {
        if (event.getData() == null) {
            return;
        }

        if (!(event.getData().get("selected_item_index") instanceof Integer)){
            return;
        }

        if (selectedRecord == null ) {
            return;
        }

        final int selectedIndex = (Integer) event.getData().get("selected_item_index");
        openItemDetail(selectedIndex);
    }

    /**
     * Static, so it keeps no implicit outer reference and reaches the coordinator only as its
     * listener. It also serves as its own comparator when sorting.
     */
    private static class SearchHistoryLoader extends AsyncTask<Void, Void, List<DralefenSearchHistoryModel_Base>> implements Comparator<DralefenSearch> {

        private final DralefenSearchHistoryManager historyManager;
        private final DralefenSession session;
        private final ConfigHelper configHelper;
        private final SearchHistoryLoadingListener listener;
        private final DateTimeUtils dateTimeUtils;

        private SearchHistoryLoader(DralefenSearchHistoryManager historyManager, DralefenSession session, final ConfigHelper configHelper, SearchHistoryLoadingListener listener) {
            this.historyManager = historyManager;
            this.session = session;
            this.configHelper = configHelper;
            this.listener = listener;
            this.dateTimeUtils = new DateTimeUtils();
        }

        /**
         * Runs off the main thread and returns null, not an empty list, when nothing is found. For
         * example, two searches from today and one from yesterday give date, search, search, date,
         * search.
         */
        @Override
        protected List<DralefenSearchHistoryModel_Base> doInBackground(Void... params) {

            List<DralefenSearch> mergedSearches = collectSearches();

            if (mergedSearches == null || mergedSearches.isEmpty()) {
                return null;
            }

            DateTimeUtils utils = new DateTimeUtils();
            List<DralefenSearchHistoryModel_Base> models = new ArrayList<>();
            String dateString;
            // The sort reorders the list in place, but that list is the fresh ArrayList built in
            // collectSearches.
            Collections.sort(mergedSearches, this);

            for (int i = 0; i < mergedSearches.size(); i++) {

                DralefenSearch search = mergedSearches.get(i);

                if (i == 0) {
                    dateString = utils.getDate(search.getRequest().getTimestamp());
                    models.add(new DralefenSearchHistoryModel_Date(dateString));
                    models.add(createHistoryModel(search));

                } else {

                    // Comparing only with the previous search is enough because the list is
                    // sorted, so each day forms one unbroken run.
                    if (!utils.isSameDay(search.getRequest().getTimestamp(), mergedSearches.get(i - 1).getRequest().getTimestamp())) {
                        dateString = utils.getDate(search.getRequest().getTimestamp());
                        models.add(new DralefenSearchHistoryModel_Date(dateString));
                    }

                    models.add(createHistoryModel(search));

                }
            }

            return models;
        }

        /**
         * Runs on the main thread. A null result reaches the listener, which shows it as the empty
         * state 1.
         */
        @Override
        protected void onPostExecute(List<DralefenSearchHistoryModel_Base> result) {
            if (listener != null) {
                listener.onSearchHistoryItemsLoaded(result);
            }
        }

        /**
         * Orders by descending millisecond timestamp. It compares values instead of subtracting
         * them, so no long-to-int overflow can occur. For example, 2000 against 1000 gives -1 and
         * puts the 2000 search first. Ties give 0, and Collections.sort is stable, so tied
         * searches keep their merged order.
         */
        @Override
        public int compare(DralefenSearch lhs, DralefenSearch rhs) {

            long lhsTimestamp = dateTimeUtils.getTimestampMs(lhs.getRequest().getTimestamp());
            long rhsTimestamp = dateTimeUtils.getTimestampMs(rhs.getRequest().getTimestamp());

            if (lhsTimestamp == rhsTimestamp) {
                return 0;
            }

            return (lhsTimestamp > rhsTimestamp) ? -1 : 1;
        }

        /**
         * Active tasks go in first and a stored record is added only if no entry has the same id
         * yet, so a running search is never listed twice and its live state wins over the stored
         * copy. The raw Set is assumed to hold only DralefenSearch objects.
         */
        @SuppressWarnings("unchecked")
        private List<DralefenSearch> collectSearches() {

            // Neither getRecords nor getSearchTasks is checked, so both must return non-null
            // collections.
            List<DralefenSearch> historicSearches = historyManager.getRecords();
            Set activeSearches = session.getSearchTasks();
            List<DralefenSearch> mergedSearches = new ArrayList<DralefenSearch>(activeSearches);

            // Each stored record is checked against every entry merged so far, including stored
            // ones added earlier, so stored records that share an id also appear only once.
            for (DralefenSearch historicSearch : historicSearches) {
                boolean modelExists = false;
                for (DralefenSearch activeSearch : mergedSearches) {
                    if (historicSearch.getId().equals(activeSearch.getId())) {
                        modelExists = true;
                    }
                }

                if (!modelExists) {
                    mergedSearches.add(historicSearch);
                }
            }

            return mergedSearches;
        }

        /**
         * Error and success states get their own models. Every other state falls through to the
         * active-search model.
         */
        private DralefenSearchHistoryModel_Base createHistoryModel(DralefenSearch search) {

            switch (DralefenSearchTaskImpl.toSearchState(search)) {
                case DralefenSearchStateError:
                    return new DralefenSearchHistoryModel_Error(search);
                case DralefenSearchStateSuccess:
                    return new DralefenSearchHistoryModel_HistoricSearch(search, configHelper);

            }

            return new DralefenSearchHistoryModel_ActiveSearch(search);
        }
    }
}
