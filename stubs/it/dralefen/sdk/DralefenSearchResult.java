/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import org.json.JSONArray;

public class DralefenSearchResult {
    private final JSONArray items;

    DralefenSearchResult(JSONArray items) {
        this.items = items;
    }

    public JSONArray getItems() {
        return items;
    }
}
