/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.session.DralefenInvalidSessionException;

import java.util.Collections;

import org.json.JSONArray;

public class DralefenSession {

    DralefenSession() {
    }

    /** Answers from the catalog: the workflow's items, or a failure for an unknown workflow. */
    public DralefenSearchTask startSearchTask(DralefenSearchRequest request, String workflowId,
                                              DralefenSearchTaskListener listener) throws DralefenInvalidSessionException {
        DralefenSearchTask task = new DralefenSearchTask();
        JSONArray items = DralefenCatalog.items(workflowId);
        if (items == null) {
            listener.onDralefenSearchTaskFailed(task, Collections.singletonList(new DralefenError("Unknown workflow " + workflowId)));
            return task;
        }
        listener.onDralefenSearchTaskReceivedUpdate(task, new DralefenSearchResponseUpdate.JobCreated());
        listener.onDralefenSearchTaskReceivedUpdate(task, new DralefenSearchResponseUpdate.ImageUploaded());
        listener.onDralefenSearchTaskReceivedUpdate(task, new DralefenSearchResponseUpdate.ResultsReceived());
        listener.onDralefenSearchTaskFinished(task, new DralefenSearchResponse(task.getJobId(),
                Collections.singletonList(new DralefenSearchResult(items))));
        return task;
    }
}
