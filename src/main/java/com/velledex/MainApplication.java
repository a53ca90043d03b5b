/*
 * Serves as the app's Application and owns the React Native host that lists the bridge packages.
 * onCreate records the instance so getAppInstance can reach it statically. A process-wide list of
 * parent SKUs is replaced through the package-private setParentskuList and read through
 * getParentskuList.
 */
package com.velledex;

import android.app.Application;

import com.elrivia.GooglePayPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.galrotra.GeoFencePackage;
import com.galsafen.PaypalPackage;
import com.selnevo.GoogleNativeAdPackage;
import com.zenvoto.AdobeACCPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: its React Native host lists the packages whose modules JS can reach.
 */
public class MainApplication extends Application implements ReactApplication {
    private static MainApplication appInstance;
    /**
     * Starts as an empty list, so reads made before any replacement get an empty list rather than
     * null.
     */
    private static ArrayList<String> parentskuList = new ArrayList<>();

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as loading JS from a dev server, is on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package's modules become reachable from JS; the list is built anew on every
            // call.
            return Arrays.asList(
                    new MainReactPackage(),
                    new VelleDexPackage(),
                    new DralefenBridgePackage(),
                    new GeoFencePackage(),
                    new PaypalPackage(),
                    new GooglePayPackage(),
                    new GoogleNativeAdPackage(),
                    new AdobeACCPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // The JS entry module that the host loads.
            return "index";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Remains null until the framework calls onCreate.
        appInstance = this;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public static MainApplication getAppInstance() {
        return appInstance;
    }

    public static ArrayList<String> getParentskuList() {
        return parentskuList;
    }

    static void setParentskuList(ArrayList<String> list) {
        parentskuList = list;
    }
}
