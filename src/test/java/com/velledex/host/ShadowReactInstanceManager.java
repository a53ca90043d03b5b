package com.velledex.host;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the JS engine's start: the React context is JsHost's, and the activity that
 * resumes becomes its current activity.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @Implementation
    protected void createReactContextInBackground() {
        JsHost.newContext(RuntimeEnvironment.getApplication());
    }

    @Implementation
    protected ReactContext getCurrentReactContext() {
        return JsHost.context();
    }

    @Implementation
    protected void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        if (JsHost.context() != null) {
            JsHost.context().onHostResume(activity);
        }
    }
}
