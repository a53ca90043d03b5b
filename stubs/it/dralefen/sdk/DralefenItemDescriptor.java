/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import org.json.JSONObject;

public class DralefenItemDescriptor {
    private final JSONObject item;

    public DralefenItemDescriptor(JSONObject item) {
        this.item = item;
    }

    public JSONObject getItem() {
        return item;
    }
}
