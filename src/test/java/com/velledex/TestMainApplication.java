package com.velledex;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for the parts of Android that Robolectric leaves out: each test is a fresh process
 * (library singletons that Robolectric keeps across tests start empty), and before the
 * application's onCreate the content providers of the manifest start, highest initOrder first.
 * Robolectric uses this class in place of MainApplication by its name.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReactNativeFirebaseApp.setApplicationContext(null);
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
