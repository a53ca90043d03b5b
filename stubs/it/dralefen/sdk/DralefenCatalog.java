/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class DralefenCatalog {
    private DralefenCatalog() {
    }

    /** The items of a workflow in catalog.json, or null for an unknown workflow. */
    static JSONArray items(String workflowId) {
        try (InputStream in = DralefenCatalog.class.getResourceAsStream("catalog.json")) {
            JSONObject catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return workflowId == null ? null : catalog.optJSONArray(workflowId);
        } catch (Exception e) {
            return null;
        }
    }
}
