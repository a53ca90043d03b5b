/*
 * Stand-in for the ForeSee survey SDK (not served by a registry). It keeps the configuration it is
 * started or updated with and the CPP values it is given; no survey is shown.
 */
package com.foresee.sdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class ForeSee {
    private static String configuration;
    private static boolean started;
    private static final Map<String, String> cppValues = new HashMap<>();

    private ForeSee() {
    }

    public static void startWithConfigurationJSON(Application application, String configJson) {
        configuration = configJson;
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void updateConfig(Application application, String configJson) {
        configuration = configJson;
    }

    public static void addCPPValue(String key, String value) {
        cppValues.put(key, value);
    }

    public static String getCPPValue(String key) {
        return cppValues.get(key);
    }

    public static String getConfiguration() {
        return configuration;
    }

    /** The stand-in shows no survey. */
    public static void checkIfEligibleForSurvey() {
    }
}
