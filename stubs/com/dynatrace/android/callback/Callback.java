/*
 * Stand-in for the Dynatrace monitoring agent's lifecycle callbacks (the agent is not served by a
 * registry). Plain stand-in: the app's activities report each lifecycle step here; nothing is sent.
 */
package com.dynatrace.android.callback;

import android.app.Activity;

public final class Callback {
    private Callback() {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPostCreate(Activity activity) {
    }

    public static void onPostResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
