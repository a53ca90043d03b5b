/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import java.util.UUID;

public class DralefenSearchTask {
    private final String jobId = UUID.randomUUID().toString();

    public String getJobId() {
        return jobId;
    }
}
