/*
 * Converts a mapping's JSON into a MappingSpec by copying nine string fields, some under keys that
 * differ from the setter names. Text is parsed first and handed to the object overload, and null
 * or malformed text gives null.
 */
package it.dralefen.sdk.internal.config;

import it.dralefen.sdk.internal.BaseResponseDeserializer;
import it.dralefen.sdk.internal.MappingSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string or object into a MappingSpec object
 */

class MappingSpecDeserializer extends BaseResponseDeserializer<MappingSpec> {

    @Override
    public MappingSpec deserialize(String s) {
        MappingSpec mappingSpec = null;

        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                mappingSpec = deserialize(json);
            }
            catch (JSONException ignored) { }
        }

        return mappingSpec;
    }

    @Override
    public MappingSpec deserialize(JSONObject json) {
        MappingSpec mappingSpec = null;

        if (json != null) {
            mappingSpec = new MappingSpec();

            // optString yields an empty string for each absent key, so every setter receives a
            // non-null string even when the JSON object is empty.
            mappingSpec.setDescription(json.optString("description"));
            mappingSpec.setHeadline(json.optString("headline"));
            mappingSpec.setId(json.optString("identifier"));
            // Keys are case-sensitive: imageURL and thumbnailURL must match exactly, or the field
            // is set to an empty string.
            mappingSpec.setImageUrl(json.optString("imageURL"));
            mappingSpec.setName(json.optString("name"));
            mappingSpec.setPrice(json.optString("price"));
            mappingSpec.setSalePrice(json.optString("salePrice"));
            mappingSpec.setThumbnailUrl(json.optString("thumbnailURL"));
            mappingSpec.setUrl(json.optString("url"));
        }

        return mappingSpec;
    }
}
