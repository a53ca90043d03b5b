/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import it.dralefen.sdk.exception.DralefenError;

import java.util.List;

/** Empty implementations: override only the callbacks needed. */
public class DralefenSearchTaskListenerAdapter implements DralefenSearchTaskListener {
    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.JobCreated update) {
    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ImageUploaded update) {
    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.TagFound update) {
    }

    @Override
    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ResultsReceived update) {
    }

    @Override
    public void onDralefenSearchTaskFinished(DralefenSearchTask task, DralefenSearchResponse response) {
    }

    @Override
    public void onDralefenSearchTaskFailed(DralefenSearchTask task, List<DralefenError> errors) {
    }
}
