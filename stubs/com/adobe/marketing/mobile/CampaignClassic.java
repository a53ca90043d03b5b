/*
 * Stand-in for Adobe Campaign Classic (not served by a registry): only the members the app calls.
 * The campaign service is not rebuilt: registration answers false, and tracking calls are only
 * kept here, in the order they were made.
 */
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CampaignClassic {
    public static final List<Map<String, String>> trackedReceives = new ArrayList<>();
    public static final List<Map<String, String>> trackedClicks = new ArrayList<>();

    private CampaignClassic() {
    }

    public static void registerDevice(String token, String userKey, Map<String, Object> additionalParameters,
                                      AdobeCallback<Boolean> callback) {
        callback.call(false);
    }

    public static void trackNotificationReceive(Map<String, String> trackInfo) {
        trackedReceives.add(trackInfo);
    }

    public static void trackNotificationClick(Map<String, String> trackInfo) {
        trackedClicks.add(trackInfo);
    }
}
