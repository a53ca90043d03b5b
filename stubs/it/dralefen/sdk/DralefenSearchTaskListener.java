/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import it.dralefen.sdk.exception.DralefenError;

import java.util.List;

public interface DralefenSearchTaskListener {
    void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.JobCreated update);

    void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ImageUploaded update);

    void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.TagFound update);

    void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ResultsReceived update);

    void onDralefenSearchTaskFinished(DralefenSearchTask task, DralefenSearchResponse response);

    void onDralefenSearchTaskFailed(DralefenSearchTask task, List<DralefenError> errors);
}
