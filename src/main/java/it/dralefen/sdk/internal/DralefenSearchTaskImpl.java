/*
 * Runs one search. internalStart registers the task with its session, starts the workflow task
 * with itself as listener and creates an empty response. Workflow messages then fill that response
 * with job id, dataset id, image id, tags and results, and each change is pushed to listeners as
 * an update. onSuccess or onFailure ends the task: listeners get a finished or failed callback,
 * the task is removed from the session and the listener set is cleared. Every notify copies the
 * listeners under the lock and calls them outside it. Start, cancel, result and failure events go
 * to the event reporter.
 */
package it.dralefen.sdk.internal;

import android.text.TextUtils;

import it.dralefen.sdk.DralefenSearchRequest;
import it.dralefen.sdk.DralefenSearchResponse;
import it.dralefen.sdk.DralefenSearchResponseUpdate;
import it.dralefen.sdk.DralefenSearchResult;
import it.dralefen.sdk.DralefenSearchTaskListener;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.DralefenErrorType;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.internal.analytics.EventReporter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class DralefenSearchTaskImpl implements DralefenSearchTaskInternal, DralefenWorkflowTaskListener {

    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_DATASET_ID = "dataset_id";

    DralefenSearchResponseImpl response;
    final DralefenWorkflowTask workflowTask;

    private final String id;
    private List<DralefenError> errors;
    private final DralefenSearchRequestDecorator requestDecorator;
    /**
     * Used as a set: every value put is true and only the keys are ever read.
     */
    private final HashMap<DralefenSearchTaskListener, Boolean> listeners;
    /**
     * Weak so the task does not keep the session alive; getSession and finish must cope with a
     * null get().
     */
    private final WeakReference<DralefenSessionInternal> sessionWeakReference;
    private final DralefenSearchResponseDeserializer responseDeserializer;
    private final EventReporter eventReporter;

    DralefenSearchTaskImpl(DralefenSearchRequestDecorator requestDecorator, DralefenWorkflowTask workflowTask, DralefenSessionInternal session, EventReporter eventReporter) {
        this(requestDecorator, workflowTask, session, eventReporter, new DralefenSearchResponseDeserializer());
    }

    DralefenSearchTaskImpl(DralefenSearchRequestDecorator requestDecorator, DralefenWorkflowTask workflowTask, DralefenSessionInternal session, EventReporter eventReporter, DralefenSearchResponseDeserializer deserializer) {
        this.requestDecorator = requestDecorator;
        this.workflowTask = workflowTask;
        this.sessionWeakReference = new WeakReference<>(session);
        // Random per task instance, unrelated to the request id used when tracking the start.
        this.id = UUID.randomUUID().toString();
        this.listeners = new HashMap<>(2);
        this.responseDeserializer = deserializer;
        this.eventReporter = eventReporter;
    }

    @Override
    public void addListener(DralefenSearchTaskListener listener) {
        synchronized (listeners) {
            listeners.put(listener, true);
        }
    }

    @Override
    public void removeListener(DralefenSearchTaskListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void cancel() {
        // Listeners are cleared here before the workflow is cancelled, so any callback the
        // workflow makes afterwards reaches no listener.
        finish();

        workflowTask.cancel();

        // Null when cancel runs before start or before a message carried a job id.
        final String jobId = response != null ? response.getJobId() : null;
        eventReporter.track(SearchTaskDescriptor.cancelled(), jobId, null);
    }

    @Override
    public DralefenSearchRequest getRequest() {
        return requestDecorator.getRequest();
    }

    @Override
    public List<DralefenError> getErrors() {
        return errors;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DralefenSearchResponse getResponse() {
        return response;
    }

    @Override
    public DralefenSession getSession() {
        return sessionWeakReference.get();
    }

    @Override
    public String getSessionId() {
        // Returns null when the session is gone or is not a DralefenSessionInternal.
        final DralefenSessionInternal sess = getSession() instanceof DralefenSessionInternal ? (DralefenSessionInternal) getSession() : null;
        return sess != null ? sess.getId() : null;
    }

    @Override
    public void internalStart(DralefenSearchTaskListener listener) {
        this.addListener(listener);
        this.internalStart();
    }

    @Override
    public void internalStart() {

        // Image is prepared before the session and the workflow see the task.
        requestDecorator.getRequest().prepareImageForTransport();

        sessionWeakReference.get().startSearchTask(DralefenSearchTaskImpl.this);
        workflowTask.start(this);

        response = new DralefenSearchResponseImpl();

        trackStarted();
    }

    void trackStarted() {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("legacy_search_type", requestDecorator.getRequest().getLegacySearchType() != null ? requestDecorator.getRequest().getLegacySearchType().toString() : null);

        // The job id is not known at start, so the start event is keyed by the shortened request
        // id instead.
        eventReporter.track(SearchTaskDescriptor.started(), new DralefenShortUUID(requestDecorator.getRequestId()).toShortString(), properties);
    }

    @Override
    public void onMessageReceived(DralefenWorkflowTask task, DralefenWorkflowTaskMessage message) {
        assert response != null;

        // job
        String jobId = message.getJobId();
        // Only the first job id sets the response and sends JobCreated; later messages with a job
        // id send no further update.
        if (jobId != null) {
            if (response.getJobId() == null) {
                response.setJobId(jobId);
                notifyJobCreated(new DralefenSearchResponseUpdate.JobCreated(response, jobId));

            } else {
                // NOTE: If the job ID goes on to change this will be a problem.
                assert(response.getJobId().equals(jobId));
            }
        }

        // Dataset id is taken from the first message that carries a usable one, then no longer
        // read. Example: body {"dataset_id": null} gives optString "null", which is skipped like
        // an empty or missing value.
        if (TextUtils.isEmpty(response.getDatasetId())) {
            final JSONObject body = message.getBody();
            if (!TextUtils.isEmpty(body.optString(KEY_DATASET_ID)) && !"null".equals(body.optString(KEY_DATASET_ID))) {
                response.setDatasetId(body.optString(KEY_DATASET_ID));
            }
        }

        // message body
        switch (message.getType()) {
            // Job and dataset ids above are recorded for every message; unknown types change
            // nothing further.
            case "workflow-executed":
                List<DralefenSearchResult> results = responseDeserializer.deserializeResults(message.getBody());
                response.setResults(results);
                notifyResultsReceived(new DralefenSearchResponseUpdate.ResultsReceived(response, results));

                eventReporter.track(SearchTaskDescriptor.resultsReceived(), response.getJobId(), null);
                break;
            case "image-uploaded":
                final JSONObject jsonObject = message.getBody();
                // optString yields an empty string when the key is absent, so the image id is
                // never set to null here.
                response.setImageId(jsonObject.optString(KEY_IMAGE_ID));
                notifyImageUploaded(new DralefenSearchResponseUpdate.ImageUploaded(response, true));
                break;
            case "tag-found":
                String tag = responseDeserializer.deserializeTag(message);
                response.appendTag(tag);
                notifyTagFound(new DralefenSearchResponseUpdate.TagFound(response, tag));
                break;
            default: break;
        }
    }

    @Override
    public void onSuccess(DralefenWorkflowTask task) {
        // Success from the workflow is turned into a failure when there is no response or the
        // results hold no items, so listeners then get onDralefenSearchTaskFailed instead.
        if (response == null) {
            errors = Arrays.asList(new DralefenError(DralefenErrorType.UNKNOWN, "task completed but response was null"));
            fail();
        } else if (hasNoResults()) {
            errors = Arrays.asList(new DralefenError(DralefenErrorType.WORKFLOW_OPERATION_NO_RESULTS, "task completed no results returned"));
            fail();
        } else {
            // Copying under the lock lets listeners add or remove listeners during their callback
            // without changing the set being iterated.
            HashSet<DralefenSearchTaskListener> listenerSnapshot;
            synchronized (listeners) {
                listenerSnapshot = new HashSet<>(listeners.keySet());
            }
            for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
                if (searchListener == null) {
                    continue;
                }
                searchListener.onDralefenSearchTaskFinished(DralefenSearchTaskImpl.this, response);
            }
            // Session and listener cleanup happens only after every listener has been told.
            finish();
        }
    }

    @Override
    public void onFailure(DralefenWorkflowTask task, List<DralefenError> errors) {
        this.errors = errors;
        fail();
    }

    /**
     * Counts items across all results. Example: results with 0 and 3 items give 3, so false; two
     * results with empty or null items give 0, so true.
     */
    private boolean hasNoResults() {
        if (response == null) { // no response
            return true;
        } else if (response.getResults() == null) { // no results
            return true;
        } else if (response.getResults().isEmpty()) { // results empty
            return true;
        } else {
            int resultItemCount = 0;
            for (DralefenSearchResult result : response.getResults()) {
                resultItemCount += result != null && result.getItems() != null ? result.getItems().length() : 0;
            }
            return resultItemCount == 0;
        }
    }

    /**
     * Callers set errors before calling; onFailure passes whatever list the workflow gave.
     */
    private void fail() {
        assert errors != null;

        HashSet<DralefenSearchTaskListener> listenerSnapshot;
        synchronized (listeners) {
            listenerSnapshot = new HashSet<>(listeners.keySet());
        }
        for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
            if (searchListener == null) {
                continue;
            }
            searchListener.onDralefenSearchTaskFailed(DralefenSearchTaskImpl.this, errors);
        }
        finish();

        // Tracked after finish, so the failure event is sent even though listeners are already
        // cleared.
        final String jobId = response != null ? response.getJobId() : null;
        eventReporter.track(SearchTaskDescriptor.failed(), jobId, null);
    }

    /**
     * Reached from cancel, success and failure; if the session was already collected, only the
     * listeners are cleared.
     */
    private void finish() {
        final DralefenSessionInternal session = sessionWeakReference.get();
        if (session != null) {
            session.finishSearchTask(this);
        }
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void notifyImageUploaded(DralefenSearchResponseUpdate.ImageUploaded imageUploaded) {
        HashSet<DralefenSearchTaskListener> listenerSnapshot;
        synchronized (listeners) {
            listenerSnapshot = new HashSet<>(listeners.keySet());
        }
        for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
            if (searchListener == null) {
                continue;
            }
            searchListener.onDralefenSearchTaskReceivedUpdate(DralefenSearchTaskImpl.this, imageUploaded);
        }
    }

    private void notifyJobCreated(DralefenSearchResponseUpdate.JobCreated jobCreated) {
        HashSet<DralefenSearchTaskListener> listenerSnapshot;
        synchronized (listeners) {
            listenerSnapshot = new HashSet<>(listeners.keySet());
        }
        for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
            if (searchListener == null) {
                continue;
            }
            searchListener.onDralefenSearchTaskReceivedUpdate(DralefenSearchTaskImpl.this, jobCreated);
        }
    }

    private void notifyTagFound(DralefenSearchResponseUpdate.TagFound tagFound) {
        HashSet<DralefenSearchTaskListener> listenerSnapshot;
        synchronized (listeners) {
            listenerSnapshot = new HashSet<>(listeners.keySet());
        }
        for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
            if (searchListener == null) {
                continue;
            }
            searchListener.onDralefenSearchTaskReceivedUpdate(DralefenSearchTaskImpl.this, tagFound);
        }
    }

    private void notifyResultsReceived(DralefenSearchResponseUpdate.ResultsReceived resultsReceived) {
        HashSet<DralefenSearchTaskListener> listenerSnapshot;
        synchronized (listeners) {
            listenerSnapshot = new HashSet<>(listeners.keySet());
        }
        for (DralefenSearchTaskListener searchListener : listenerSnapshot) {
            if (searchListener == null) {
                continue;
            }
            searchListener.onDralefenSearchTaskReceivedUpdate(DralefenSearchTaskImpl.this, resultsReceived);
        }
    }

    /**
     * Errors take precedence over everything else. Example: a search with one error and non-empty
     * results gives Error. No errors and a response whose results are null or empty gives
     * InProgress. No errors and no response gives Queued.
     */
    static DralefenSearchState toSearchState(DralefenSearch search) {
        if (search.getErrors() != null && !search.getErrors().isEmpty()) {
            return DralefenSearchState.DralefenSearchStateError;
        } else if (search.getResponse() != null && search.getResponse().getResults() != null && !search.getResponse().getResults().isEmpty()) {
            return DralefenSearchState.DralefenSearchStateSuccess;
        } else if (search.getResponse() != null) {
            return DralefenSearchState.DralefenSearchStateInProgress;
        } else {
            return DralefenSearchState.DralefenSearchStateQueued;
        }
    }
}
