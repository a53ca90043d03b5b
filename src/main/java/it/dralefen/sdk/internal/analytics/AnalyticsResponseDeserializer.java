/*
 * Turns an analytics export response, given as a JSON string or object, into an AnalyticsResponse;
 * the string overload parses and delegates to the object overload, and both return null instead of
 * throwing on null or malformed input.
 */
package it.dralefen.sdk.internal.analytics;

import it.dralefen.sdk.internal.BaseResponseDeserializer;
import it.dralefen.sdk.internal.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsResponseDeserializer extends BaseResponseDeserializer<AnalyticsResponse> {

    @Override
    public AnalyticsResponse deserialize(String jsonStr) {
        AnalyticsResponse exportResponse = null;

        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                exportResponse = deserialize(json);
            }
            catch (JSONException ignored) {
            }
        }

        return exportResponse;
    }

    @Override
    public AnalyticsResponse deserialize(JSONObject json) {
        AnalyticsResponse exportResponse = null;

        if (json != null) {
            DateTimeUtils dateTimeUtils = new DateTimeUtils();

            exportResponse = new AnalyticsResponse();
            // optString yields an empty string and optJSONObject yields null for absent keys, so a
            // sparse response still produces an object with blank or null fields rather than
            // failing.
            exportResponse.setCreatedAt(dateTimeUtils.getDate(json.optString("created_at")));
            exportResponse.setCreatedBy(json.optString("created_by"));
            exportResponse.setId(json.optString("id"));
            exportResponse.setName(json.optString("name"));
            exportResponse.setProcessStatus(json.optJSONObject("process_status"));
            exportResponse.setTasks(json.optJSONObject("tasks"));
            exportResponse.setUpdatedAt(dateTimeUtils.getDate(json.optString("updated_at")));
            exportResponse.setUpdatedBy(json.optString("updated_by"));
        }

        return exportResponse;
    }
}
