package com.velledex;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Test stand-in for the part of Android that Robolectric leaves out: before the application's
 * onCreate, the content providers of the manifest start (Firebase's and react-native-firebase's).
 * Robolectric uses this class in place of MainApplication by its name.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                if (info.name.contains("firebase")) {
                    ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
