/*
 * Turns a JSON analytics payload into an Analytics object that holds only its endpoint. The String
 * overload parses the text and hands the resulting JSONObject to the object overload, so both
 * inputs share one mapping.
 */
package it.dralefen.sdk.internal.config;

import it.dralefen.sdk.internal.BaseResponseDeserializer;
import it.dralefen.sdk.internal.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string or object into an Analytics object
 */

class AnalyticsDeserializer extends BaseResponseDeserializer<Analytics> {

    @Override
    public Analytics deserialize(String s) {
        Analytics analytics = null;

        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                // Malformed JSON throws before this call, which leaves the result null instead of
                // passing the exception on.
                analytics = deserialize(json);
            } catch (JSONException ignored) { }
        }

        return analytics;
    }

    @Override
    public Analytics deserialize(JSONObject json) {
        Analytics analytics = null;

        if (json != null) {
            analytics = new Analytics();
            analytics.setEndpoint(json.optString("endpoint"));
        }

        return analytics;
    }
}
