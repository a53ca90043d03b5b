/*
 * Builds a Catalog from JSON by copying its endpoint and converting the lastUpdated string to a
 * date through DateTimeUtils. Text input is first parsed into a JSONObject and then handled by the
 * object overload.
 */
package it.dralefen.sdk.internal.config;

import it.dralefen.sdk.internal.BaseResponseDeserializer;
import it.dralefen.sdk.internal.Catalog;
import it.dralefen.sdk.internal.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserializes a JSON string or object into a Catalog object
 */

class CatalogDeserializer extends BaseResponseDeserializer<Catalog> {

    @Override
    public Catalog deserialize(String s) {
        Catalog catalog = null;

        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                // Null or malformed text yields null, since the JSONException is swallowed.
                catalog = deserialize(json);
            }
            catch (JSONException ignored) { }
        }

        return catalog;
    }

    @Override
    public Catalog deserialize(JSONObject json) {
        Catalog catalog = null;

        if (json != null) {
            catalog = new Catalog();

            catalog.setEndpoint(json.optString("endpoint"));

            DateTimeUtils dateTimeUtils = new DateTimeUtils();
            // optString gives an empty string when lastUpdated is absent, so getDate receives ""
            // rather than null.
            String lastUpdatedString = json.optString("lastUpdated");
            catalog.setLastUpdated(dateTimeUtils.getDate(lastUpdatedString));
        }

        return catalog;
    }
}
