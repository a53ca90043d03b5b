/*
 * Reads a privacy policy consent prompt from JSON into a DralefenPrivacyPolicyConsent built from
 * its body, call-to-action and title. The String overload parses the text and delegates to the
 * JSONObject overload.
 */
package it.dralefen.sdk.internal.config;

import it.dralefen.sdk.DralefenPrivacyPolicyConsent;
import it.dralefen.sdk.internal.BaseResponseDeserializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string or object into a DralefenPrivacyPolicyConsent object
 */
class PrivacyPolicyConsentDeserializer extends BaseResponseDeserializer<DralefenPrivacyPolicyConsent> {

    @Override
    public DralefenPrivacyPolicyConsent deserialize(String s) {
        DralefenPrivacyPolicyConsent dralefenPrivacyPolicyConsent = null;

        if (s != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                // Parse failures are swallowed, so the caller sees null both for null input and
                // for malformed JSON.
                dralefenPrivacyPolicyConsent = deserialize(json);
            }
            catch (JSONException ignored) { }
        }

        return dralefenPrivacyPolicyConsent;
    }

    @Override
    public DralefenPrivacyPolicyConsent deserialize(JSONObject json) {
        DralefenPrivacyPolicyConsent dralefenPrivacyPolicyConsent = null;

        if (json != null) {
            // Arguments go to the constructor in body, call_to_action, title order, and any absent
            // key is passed as an empty string.
            dralefenPrivacyPolicyConsent = new DralefenPrivacyPolicyConsent(
                    json.optString("body"),
                    json.optString("call_to_action"),
                    json.optString("title")
            );
        }

        return dralefenPrivacyPolicyConsent;
    }
}
