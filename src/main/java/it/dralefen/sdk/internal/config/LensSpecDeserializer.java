/*
 * Maps a lens's JSON description to a LensSpec bound to the lens id given at construction, because
 * the id is not read from the JSON. Each spec gets a workflow id and a filtered list of local
 * detector names. Text is parsed and delegated to the object overload.
 */
package it.dralefen.sdk.internal.config;

import android.text.TextUtils;

import it.dralefen.sdk.internal.BaseResponseDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string or object into a LensSpec object
 */

class LensSpecDeserializer extends BaseResponseDeserializer<LensSpec> {

    private final String lensId;

    public LensSpecDeserializer(String lensId) {
        this.lensId = lensId;
    }

    @Override
    public LensSpec deserialize(String s) {
        // Unlike the other deserializers here, null or unparseable text still returns a LensSpec
        // that carries only the lens id, with no detectors or workflow set.
        LensSpec lensSpec = new LensSpec(lensId);
        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                lensSpec = deserialize(json);
            }
            catch (JSONException ignored) {}
        }

        return lensSpec;
    }

    @Override
    public LensSpec deserialize(JSONObject json) {
        LensSpec lensSpec = null;
        
        if (json != null) {
            lensSpec = new LensSpec(lensId);

            lensSpec.setLocalDetectors(parseLocalDetectors(json.optJSONArray("localDetectors")));
            // A missing workflow_id becomes an empty string, not null.
            lensSpec.setWorkflow(json.optString("workflow_id"));
        }

        return lensSpec;
    }

    /**
     * Reads the names of local detectors
     *
     * @param localDetectorsJsonArray The JSON array of local detector names
     * @return A list of local detector names or an empty list
     */
    private List<String> parseLocalDetectors(JSONArray localDetectorsJsonArray) {
        List<String> localDetectors = new ArrayList<>();

        if (localDetectorsJsonArray != null) {
            for (int i = 0; i < localDetectorsJsonArray.length(); i++) {
                String localDetector = localDetectorsJsonArray.optString(i);
                // Drops entries that come back empty, so for ["a", "", "b"] the list is [a, b]; a
                // missing or non-array localDetectors gives an empty list.
                if (!TextUtils.isEmpty(localDetector)) {
                    localDetectors.add(localDetector);
                }
            }
        }

        return localDetectors;
    }
}
