package com.velledex.host;

import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Test stand-in: the JS root is not rendered; starting it starts the React context only. */
@Implements(ReactRootView.class)
public class ShadowReactRootView extends ShadowViewGroup {
    @Implementation
    protected void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        manager.createReactContextInBackground();
    }
}
