/*
 * Stand-in for the JSON helper that Braintree 3.15 and Braintree 4.50 both ship under this name
 * with different members and visibility; one class path can hold only one. It serves both: a
 * value read from a JSON object, or the fallback when there is no object, or the key is absent or
 * JSON null.
 */
package com.braintreepayments.api;

import org.json.JSONObject;

public class Json {

    public static String optString(JSONObject json, String name, String fallback) {
        return json == null || json.isNull(name) ? fallback : json.optString(name, fallback);
    }

    public static Boolean optBoolean(JSONObject json, String name, Boolean fallback) {
        return json == null || json.isNull(name) ? fallback : Boolean.valueOf(json.optBoolean(name, fallback));
    }
}
