/*
 * Drives the batch capture screens by keeping a merged, newest-first list of searches and turning
 * user events into pushes and pops of loading, list and error layers. onHide pushes a loading
 * layer, attaches the session listener, starts the UI session, registers a receiver for history
 * broadcasts and starts a background load. clearUiDelegate undoes those steps, cancels any load
 * and closes the storage manager, so the two are meant to run as a pair. Each load runs a
 * BatchCaptureLoader that merges live session tasks with stored records and sorts them. It hands
 * the result to loadingListener, which saves it in searches and sets it on every batch capture
 * view model. History broadcasts and job-created task updates start a reload, while a newly
 * started task is shown on its own until the next load arrives.
 */
package it.dralefen.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenSearchResponseUpdate;
import it.dralefen.sdk.DralefenSearchResult;
import it.dralefen.sdk.DralefenSearchTask;
import it.dralefen.sdk.DralefenSearchTaskListener;
import it.dralefen.sdk.DralefenSearchTaskListenerAdapter;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenSessionListener;
import it.dralefen.sdk.DralefenSessionListenerAdapter;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.DralefenErrorType;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.util.Logging;
import it.dralefen.sdk.labs.DralefenLabsUIDelegate;
import it.dralefen.sdk.labs.DralefenListDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DralefenBatchCaptureLayerCoordinator extends DralefenLayerCoordinatorBase {

    private final Context context;
    private final DralefenSession session;
    private final DralefenBatchCaptureSearchStorageManagerImpl storageManager;
    private final DralefenUISession uiSession;
    /**
     * Read only for the labs flag that decides whether tapping a list cell opens the search.
     */
    private LabsManager labsManager;

    /**
     * The running background load, or null when none is in progress; each reload cancels it before
     * replacing it.
     */
    private BatchCaptureLoader loader;
    /**
     * Last list the loader delivered, newest first; null before the first load finishes and also
     * when the loader found nothing, so every reader checks for null. buildListDescriptor locks on
     * it while iterating.
     */
    List<DralefenSearch> searches;

    DralefenBatchCaptureLayerCoordinator(DralefenLayerPresentationController controller,
                                      DralefenUIDelegate uiDelegate,
                                      EventReporter eventReporter,
                                      Context context,
                                      DralefenSession session,
                                      DralefenBatchCaptureSearchStorageManagerImpl storageManager,
                                      LabsManager labsManager) {
        super(controller, uiDelegate, eventReporter);

        assert context != null;
        assert session != null;
        this.context = context;
        this.session = session;
        this.storageManager = storageManager;
        // Started in onHide and stopped in clearUiDelegate.
        this.uiSession = new DralefenUISession(session, storageManager);

        assert context != null;
        assert session != null;
        assert storageManager != null;
        this.labsManager = labsManager;
    }

    /**
     * cancel(true) lets a running background step be interrupted, and a cancelled AsyncTask does
     * not reach onPostExecute, so a stale result never overwrites searches.
     */
    private void cancelLoading() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
    }

    /**
     * Runs on the shared thread pool, so overlapping loads are possible; the reload paths call
     * cancelLoading first so that only the newest load delivers.
     */
    private void startLoading() {
        loader = new BatchCaptureLoader(storageManager, session, loadingListener);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels every live task while holding the task set's monitor, as every other loop over that
     * set here does, then wipes the stored history.
     */
    void clearSearches() {
        Set<DralefenSearchTask> tasks = session.getSearchTasks();
        synchronized (tasks) {
            for (DralefenSearchTask task : tasks) {
                task.cancel();
            }
        }
        storageManager.clearHistory();
    }

    @Override
    public void onLayerEvent(DralefenLayerEvent event) {
        if (event == null) {
            return;
        }
        if (event.getIdentifier() == null) return;

        // track tap event
        trackLayerTapEvent(event);

        final Map<String, Object> extraData = event.getExtraData();
        switch (event.getIdentifier()) {
            case "dralefen.error.button.ok":
                // pop error
                presentationController.popLayer();
                break;
            case "dralefen.button.batch_capture.dismiss":
                // pop batch capture
                presentationController.popLayer();
                break;
            // Pushes the list layer with nothing pre-selected; searches may still be null if no
            // load has finished.
            case "dralefen.button.batch_capture.view_selection":
                presentationController.pushLayer(createBatchCaptureLayer(searches, null));
                break;
            case "dralefen.button.batch_capture.delete_item":
                // remove item
                deleteSearchItem(extraData);
                break;
            case "dralefen.cell.batch_capture.item":
                // With the labs flag on, tapping a cell does nothing here.
                if (!labsManager.getPrefs().getBoolean("DralefenLabsExitOnViewListEnabled", false)) {
                    openSearchItem(extraData);
                }
                break;
            case "dralefen.button.batch_capture.add_to_list":
                // Labs path: with the flag on and a labs delegate, the descriptor goes to the
                // delegate and stored history is cleared if anything was loaded. The method then
                // returns without cancelling live tasks or popping the layer. With the flag off or
                // a plain delegate, execution falls through to the normal path below.
                if (new LabsManager(PreferenceManager.getDefaultSharedPreferences(context)).getPrefs()
                        .getBoolean("DralefenLabsExitOnViewListEnabled", false)) {
                    if (uiDelegate != null && uiDelegate instanceof DralefenLabsUIDelegate) {
                        DralefenUIDelegate labsDelegate = uiDelegate;
                        labsDelegate.didCreateList(buildListDescriptor());

                        if (searches != null && !searches.isEmpty()) {
                            storageManager.clearHistory();
                        }

                        // clear list and exit
                        return;
                    }
                }
                // Normal path: nothing happens, and the layer stays, when no searches are loaded.
                if (searches == null) return;
                if (searches.isEmpty()) return;

                if (uiDelegate != null && uiDelegate instanceof DralefenLabsUIDelegate) {
                   DralefenLabsUIDelegate labsDelegate = (DralefenLabsUIDelegate) uiDelegate;
                    // The delegate is told only when at least one successful result yielded an
                    // item, so a list with only pending or failed searches is cleared without a
                    // callback.
                    if (buildListDescriptor().getItems().size() > 0) {
                        labsDelegate.didCreateList(buildListDescriptor());
                    }
                }

                // clear list and exit
                clearSearches();
                presentationController.popLayer();
                break;
        }
    }

    /**
     * Builds one item per result of each successful search. For result i it asks storageManager
     * which item index was chosen for that result and search id, then takes that entry from the
     * result's items array. Example: results with chosen indexes 0 and 3, where the second has
     * only 2 items, give one descriptor, because 3 >= 2 is skipped. Searches in other states add
     * nothing, and a null list gives an empty descriptor.
     */
    private DralefenListDescriptor buildListDescriptor() {
        List<DralefenItemDescriptor> descriptors = new ArrayList<>();

        if (searches == null) {
            return new DralefenListDescriptor("", descriptors);
        }

        synchronized (searches) {
            for (DralefenSearch search : searches) {
                final DralefenSearchState state = DralefenSearchTaskImpl.toSearchState(search);

                if (state.equals(DralefenSearchState.DralefenSearchStateSuccess)) {
                    for (int i = 0; i < search.getResponse().getResults().size(); i++) {
                        final int itemIndex = storageManager.getSelectedItemIndex(i, search.getId());
                        final DralefenSearchResult result = search.getResponse().getResults().get(i);

                        final JSONArray items = result.getItems();
                        if (items == null) {
                            continue;
                        }
                        if (itemIndex >= items.length()) {
                            continue;
                        }

                        // optJSONObject gives null for a negative index or a non-object entry, and
                        // that null is passed into the descriptor.
                        final JSONObject item = items.optJSONObject(itemIndex);

                        DralefenItemDescriptor descriptor = new DralefenItemDescriptor(search.getId(), item);
                        descriptors.add(descriptor);
                    }
                }
            }
        }

        return new DralefenListDescriptor("", descriptors);
    }

    @Override
    void onHide() {
        presentationController.pushLayer(createLoadingLayer(null));

        session.addListener(sessionListener);
        uiSession.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ITEM_ADDED");
        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ITEM_REMOVED");
        filter.addAction("it.dralefen.sdk.internal.DralefenSearchHistoryManagerImpl.ACTION_ALL_ITEMS_REMOVED");
        // Any of these three history actions makes historyReceiver reload; it is unregistered in
        // clearUiDelegate.
        context.registerReceiver(historyReceiver, filter);

        startLoading();
    }

    @Override
    void clearUiDelegate() {
        session.removeListener(sessionListener);
        // Reverses onHide's listener and UI session steps.
        uiSession.stop();

        // Detaches taskListener, which sessionListener attached to each task as it started, so
        // finished tasks no longer trigger reloads here.
        Set<DralefenSearchTask> tasks = session.getSearchTasks();
        synchronized (tasks) {
            for (DralefenSearchTask task : tasks) {
                task.removeListener(taskListener);
            }
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second teardown or one without a prior onHide. That case is only
        // logged.
        try {
            context.unregisterReceiver(historyReceiver);
        } catch (IllegalArgumentException e) {
            Logging.getInstance().e("Dralefen", "error un-registering receiver for database updates", e);
        }

        // The pending load is cancelled before storage is closed, so its result is not delivered
        // once teardown is done.
        cancelLoading();
        storageManager.close();
    }

    /**
     * Runs on the main thread through onPostExecute. It replaces searches, possibly with null, and
     * sets the same list on every batch capture view model, whether it belongs to the loading
     * layer or a list layer.
     */
    private final BatchCaptureLoader.BatchCaptureLoadingListener loadingListener =
            new BatchCaptureLoader.BatchCaptureLoadingListener() {
                @Override
                public void onLoaded(List<DralefenSearch> searches) {
                    DralefenBatchCaptureLayerCoordinator.this.searches = searches;

                    // Locks viewModels because sessionListener walks the same collection.
                    synchronized (viewModels) {
                        for (DralefenBaseLayerViewModel viewModel : viewModels) {
                            if (viewModel instanceof DralefenBatchCaptureLayerViewModel) {
                                DralefenBatchCaptureLayerViewModel t = (DralefenBatchCaptureLayerViewModel) viewModel;
                                t.getSearches().setValue(searches);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the list layer. Its new view model is seeded with searches and added to viewModels so
     * later loads update it. The selected search's id, or null for no selection, reaches the
     * fragment under KEY_SELECTED_SEARCH_ID.
     */
    DralefenLayer createBatchCaptureLayer(List<DralefenSearch> searches, DralefenSearch selected) {
        // create view model
        DralefenBatchCaptureLayerViewModel viewModel = new DralefenBatchCaptureLayerViewModel(storageManager);
        viewModel.getSearches().setValue(searches);
        viewModels.add(viewModel);

        // build decorator
        Set<Integer> modes = new HashSet<>();
        modes.add(3);
        DralefenDrawerConfiguration decorator = new DralefenDrawerConfiguration(modes, 3);

        // build fragment
        Bundle args = new Bundle();
        String key = selected != null ? selected.getId() : null;
        args.putString("KEY_SELECTED_SEARCH_ID", key);

        DralefenLayerFragmentStub_BatchCaptureList fragment = new DralefenLayerFragmentStub_BatchCaptureList(viewModel, this, args);
        return new DralefenLayer(fragment, decorator, true, false);
    }

    /**
     * Same shape as the list layer, with drawer mode 4 and an extra numeric argument. The only
     * caller passes null, so the view model starts empty until a load or a new task fills it.
     */
    private DralefenLayer createLoadingLayer(List<DralefenSearch> searches) {
        // create view model
        DralefenBatchCaptureLayerViewModel viewModel = new DralefenBatchCaptureLayerViewModel(storageManager);
        viewModel.getSearches().setValue(searches);
        viewModels.add(viewModel);

        // create decorator
        Set<Integer> modes = new HashSet<>();
        modes.add(4);
        DralefenDrawerConfiguration decorator = new DralefenDrawerConfiguration(modes, 4, 185);

        // create fragment
        DralefenLayerFragmentStub_BatchCaptureLoading fragment = new DralefenLayerFragmentStub_BatchCaptureLoading(viewModel, this);

        return new DralefenLayer(fragment, decorator, true, false);
    }

    /**
     * Returns null for a null search; otherwise a layer whose content depends on whether the
     * errors include a blocking one.
     */
    private DralefenLayer createErrorLayer(DralefenSearch search) {
        if (search == null) {
            return null;
        }

        final List<DralefenError> errors = search.getErrors();
        // A blocking error shows the theme's system image and system texts. Any other error shows
        // the captured request bitmap with the image texts.
        final boolean isSystemError = hasBlockingError(errors);

        // build error view model
        final DralefenErrorLayerViewModel viewModel = new DralefenErrorLayerViewModel();
        viewModel.getSystemError().setValue(isSystemError);
        viewModel.getImageBitmap().setValue(isSystemError ? null : search.getRequest().getBitmap());
        viewModel.getSystemImage().setValue(isSystemError ? theme.getErrorImageSystemBitmap() : null);

        // set error code
        String errorCode;
        // Only the first error's code is shown. A null or empty list, or a null first entry, falls
        // back to the UNKNOWN code.
        if (errors == null || errors.size() <= 0 || errors.get(0) == null) {
            errorCode = DralefenErrorType.UNKNOWN.getCode();
        } else {
            errorCode = errors.get(0).getErrorCode();
        }
        viewModel.getErrorCode().setValue(errorCode);

        // set text given from theme
        viewModel.getSubtitle().setValue(isSystemError ? theme.getErrorStringTypeSystemSubtitle() : theme.getErrorStringTypeImageSubtitle());
        viewModel.getHeadline().setValue(isSystemError ? theme.getErrorStringTypeSystemHeadline() : theme.getErrorStringTypeImageHeadline());

        viewModels.add(viewModel);

        // build decorator
        Set<Integer> decorationModes = new HashSet<>();
        decorationModes.add(3);
        DralefenDrawerConfiguration decorator = new DralefenDrawerConfiguration(decorationModes, 3);

        // build fragment
        DralefenLayerFragmentStub_Error fragment = new DralefenLayerFragmentStub_Error(viewModel, this);

        return new DralefenLayer(fragment, decorator, true, false);
    }

    /**
     * Looks up the tapped search by the selected_item_id extra among the loaded searches, and does
     * nothing if the extra, the list or the match is missing.
     */
    void openSearchItem(Map<String, Object> extraData) {
        if (extraData == null) return;
        if (searches == null) return;

        final String itemId = ((String) extraData.get("selected_item_id"));
        DralefenSearch search = findSearchById(itemId);
        if (search == null) {
            return;
        }

        final DralefenSearchState searchState = DralefenSearchTaskImpl.toSearchState(search);
        switch (searchState) {
            case DralefenSearchStateError:
                // A failed search shows its error layer once and is then deleted, so the next load
                // no longer lists it.
                presentationController.pushLayer(createErrorLayer(search));

                // remove failed search from history
                deleteSearchItem(extraData);
                break;
            case DralefenSearchStateQueued:
            case DralefenSearchStateInProgress:
            case DralefenSearchStateSuccess:
            {
                // open "list view" with the search pre-selected
                presentationController.pushLayer(createBatchCaptureLayer(searches, search));
            }
            break;
        }
    }

    /**
     * Removes a search by the selected_item_id extra; a null map or an empty id does nothing.
     */
    void deleteSearchItem(Map<String, Object> extraData) {
        if (extraData == null) return;

        String itemId = (String) extraData.get("selected_item_id");
        if (TextUtils.isEmpty(itemId)) {
            return;
        }

        Set<DralefenSearchTask> tasks = session.getSearchTasks();
        synchronized (tasks) {
            for (DralefenSearchTask task : tasks) {
                // A live task is cancelled and a reload is started right away. The method returns
                // here, so no storage record with the same id is deleted.
                if (itemId.equals(task.getId())) {
                    task.cancel();

                    // reload
                    cancelLoading();
                    startLoading();
                    return;
                }
            }
        }

        // it must be a record in the db
        storageManager.deleteRecordWithId(itemId);
    }

    /**
     * Linear scan returning the first non-null search with an equal id. Null comes back for an
     * empty id, an unloaded list or no match.
     */
    private DralefenSearch findSearchById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (searches == null) {
            return null;
        }

        for (DralefenSearch s : searches) {
            if (s != null && id.equals(s.getId())) {
                return s;
            }
        }

        return null;
    }
    /**
     * Every broadcast triggers a full reload; the intent's contents are not read.
     */
    private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // db changed
            cancelLoading();
            startLoading();
        }
    };

    /**
     * Only the job-created update is overridden, and it reloads the whole list.
     */
    private final DralefenSearchTaskListener taskListener = new DralefenSearchTaskListenerAdapter() {
        @Override
        public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.JobCreated update) {
            // search task changed
            cancelLoading();
            startLoading();
        }
    };

    /**
     * Attaches taskListener to the new task, then replaces the contents of each batch capture view
     * model with a list holding only that task. searches is left unchanged, so taps still resolve
     * against the last loaded list until the next load replaces the view models' contents.
     */
    private final DralefenSessionListener sessionListener = new DralefenSessionListenerAdapter() {
        @Override
        public void onSessionWillStartSearchTask(DralefenSession session, DralefenSearchTask task) {
            task.addListener(taskListener);

            List<DralefenSearch> list;
            synchronized (viewModels) {
                for (DralefenBaseLayerViewModel viewModel : viewModels) {
                    if (viewModel instanceof DralefenBatchCaptureLayerViewModel) {
                        DralefenBatchCaptureLayerViewModel t = (DralefenBatchCaptureLayerViewModel) viewModel;
                        list = new ArrayList<>();
                        list.add(task);
                        t.getSearches().setValue(list);
                    }
                }
            }
        }
    };

    /**
     * Background load that merges live tasks with stored history and orders the result. It also
     * serves as its own comparator.
     */
    static class BatchCaptureLoader
            extends AsyncTask<Void, Void, List<DralefenSearch>>
            implements Comparator<DralefenSearch> {

        private final DralefenSearchHistoryManager historyManager;
        private final DralefenSession session;
        private final BatchCaptureLoadingListener listener;
        /**
         * Converts request timestamps to milliseconds for compare.
         */
        private final DateTimeUtils dateTimeUtils;

        BatchCaptureLoader(DralefenSearchHistoryManager historyManager,
                           DralefenSession session,
                           BatchCaptureLoadingListener listener) {
            this.historyManager = historyManager;
            this.session = session;
            this.listener = listener;
            this.dateTimeUtils = new DateTimeUtils();
        }

        @Override
        protected List<DralefenSearch> doInBackground(Void... voids) {
            List<DralefenSearch> records = loadRecords();
            if (records == null || records.isEmpty()) {
                return null;
            }
            Collections.sort(records, this);
            return records;
        }

        @Override
        protected void onPostExecute(List<DralefenSearch> records) {
            if (listener != null) {
                listener.onLoaded(records);
            }
        }

        @Override
        public int compare(DralefenSearch lhs, DralefenSearch rhs) {
            final long ts1 = dateTimeUtils.getTimestampMs(lhs.getRequest().getTimestamp());
            final long ts2 = dateTimeUtils.getTimestampMs(rhs.getRequest().getTimestamp());
            if (ts1 == ts2) {
                return 0;
            }
            return ts1 < ts2 ? 1 : -1;
        }

        /**
         * Live tasks come first, then each stored record whose id matches nothing already in the
         * merged list. A search present in both places is therefore represented by its live task.
         * Records added earlier in this loop are checked too, so a repeated stored id is kept only
         * once.
         */
        List<DralefenSearch> loadRecords() {
            List<DralefenSearch> dbList = historyManager.getRecords();
            Set<DralefenSearchTask> internalTasks = session.getSearchTasks();
            List<DralefenSearch> mergedList = new ArrayList<>(internalTasks);

            for (DralefenSearch search : dbList) {
                boolean found = false;
                for (DralefenSearch taskSearch : mergedList) {
                    final String id = search.getId();
                    if (id.equals(taskSearch.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    mergedList.add(search);
                }
            }

            return mergedList;
        }

        /**
         * Receives the sorted list, or null when nothing was found, on the main thread.
         */
        interface BatchCaptureLoadingListener {
            void onLoaded(List<DralefenSearch> searches);
        }
    }

}
