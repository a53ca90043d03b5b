/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import java.util.Collections;
import java.util.List;

public class DralefenSearchResponse {
    private final String jobId;
    private final List<DralefenSearchResult> results;

    DralefenSearchResponse(String jobId, List<DralefenSearchResult> results) {
        this.jobId = jobId;
        this.results = results;
    }

    public String getJobId() {
        return jobId;
    }

    /** The stand-in keeps no uploaded image. */
    public String getImageId() {
        return null;
    }

    public List<String> getTags() {
        return Collections.emptyList();
    }

    public List<DralefenSearchResult> getResults() {
        return results;
    }
}
