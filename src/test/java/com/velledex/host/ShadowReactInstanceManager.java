/*
 * Replaces the React engine start. createReactContextInBackground builds a fresh JsHost context at
 * once, which clears the recorded events, and getCurrentReactContext returns that context.
 */
package com.velledex.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the JS engine's start: the React context is JsHost's.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @Implementation
    protected void createReactContextInBackground() {
        // Runs synchronously on the caller's thread.
        JsHost.newContext(RuntimeEnvironment.getApplication());
    }

    @Implementation
    protected ReactContext getCurrentReactContext() {
        return JsHost.context();
    }
}
