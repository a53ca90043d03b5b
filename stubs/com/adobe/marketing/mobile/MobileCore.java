/*
 * Stand-in for Adobe Mobile Core (not served by a registry): only the members the app calls.
 * Tracked actions are only kept here, in the order they were made.
 */
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MobileCore {
    public static final List<Map.Entry<String, Map<String, String>>> trackedActions = new ArrayList<>();

    private MobileCore() {
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        trackedActions.add(Map.entry(action, contextData));
    }
}
