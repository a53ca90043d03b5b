/*
 * Builds a Workflow from JSON by taking its name and turning the nested endpoints object into a
 * string map, whose ws entry ConfigHelper later reads. Text input is parsed and delegated to the
 * JSONObject overload.
 */
package it.dralefen.sdk.internal.config;

import android.text.TextUtils;

import it.dralefen.sdk.internal.BaseResponseDeserializer;
import it.dralefen.sdk.internal.Workflow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a String or JSON object into a Workflow object
 */

class WorkflowDeserializer extends BaseResponseDeserializer<Workflow> {

    /**
     * Copies each key of the endpoints object whose key and string value are both non-empty, so
     * {"ws": "x", "http": ""} yields only ws=x. A null object yields an empty map.
     */
    private Map<String, String> parseEndpoints(JSONObject endpointsJson) {
        Map<String, String> endpoints = new HashMap<>();

        if (endpointsJson != null) {
            Iterator<String> keys = endpointsJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = endpointsJson.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    endpoints.put(key, value);
                }
            }
        }

        return endpoints;
    }

    @Override
    public Workflow deserialize(String s) {
        Workflow workflow = null;

        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                workflow = deserialize(json);
            }
            catch (JSONException ignored) { }
        }

        return workflow;
    }

    @Override
    public Workflow deserialize(JSONObject json) {
        Workflow workflow = null;

        if (json != null) {
            workflow = new Workflow();

            // optJSONObject returns null when endpoints is missing or is not an object, and
            // parseEndpoints turns that into an empty map.
            workflow.setEndpoints(parseEndpoints(json.optJSONObject("endpoints")));
            workflow.setName(json.optString("name"));
        }

        return workflow;
    }
}
