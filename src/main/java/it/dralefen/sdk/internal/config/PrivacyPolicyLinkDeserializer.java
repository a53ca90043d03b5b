/*
 * Reads a privacy policy link from JSON into a DralefenPrivacyPolicyLink that holds a
 * call-to-action text and a URL. Text is parsed into a JSONObject and passed to the object
 * overload.
 */
package it.dralefen.sdk.internal.config;

import it.dralefen.sdk.DralefenPrivacyPolicyLink;
import it.dralefen.sdk.internal.BaseResponseDeserializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string or object into a DralefenPrivacyPolicyLink object
 */

class PrivacyPolicyLinkDeserializer extends BaseResponseDeserializer<DralefenPrivacyPolicyLink> {

    @Override
    public DralefenPrivacyPolicyLink deserialize(String s) {
        DralefenPrivacyPolicyLink dralefenPrivacyPolicyLink = null;

        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                // Null or malformed text returns null because the JSONException is ignored.
                dralefenPrivacyPolicyLink = deserialize(json);
            }
            catch (JSONException ignored) { }
        }

        return dralefenPrivacyPolicyLink;
    }

    @Override
    public DralefenPrivacyPolicyLink deserialize(JSONObject json) {
        DralefenPrivacyPolicyLink dralefenPrivacyPolicyLink = null;

        if (json != null) {
            // Constructor order is call_to_action, then url, and missing keys arrive as empty
            // strings.
            dralefenPrivacyPolicyLink = new DralefenPrivacyPolicyLink(
                    json.optString("call_to_action"),
                    json.optString("url")
            );
        }

        return dralefenPrivacyPolicyLink;
    }
}
