/*
 * Registers DralefenBridge with React Native and also serves as the Dralefen SDK's custom
 * activity. React Native calls createNativeModules, which returns one fresh bridge, while the
 * JavaScript module and view manager lists stay empty. The item-list hook only prints the items
 * and then keeps the SDK's default list layer.
 */
package com.velledex;

import android.os.Bundle;

import com.dynatrace.android.callback.Callback;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import it.dralefen.sdk.DralefenCustomActivity;
import it.dralefen.sdk.DralefenItemDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts both as the ReactPackage that registers DralefenBridge and as the Dralefen custom activity. Each
 * lifecycle override calls the Dynatrace Callback before super.
 */
public class DralefenBridgePackage extends DralefenCustomActivity implements ReactPackage {
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are contributed; all exposure goes through the native module list.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // No custom views are exposed to React Native.
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {

        List<NativeModule> modules = new ArrayList<>();
        // Creates a new module on every call, and each one overwrites the static context that
        // DralefenBridge emits events through.
        modules.add(new DralefenBridge(context));

        return modules;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Callback.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Callback.onPostCreate(this);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Callback.onStop(this);
        super.onStop();
    }

    @Override
    public boolean shouldDisplayDefaultListLayerForItems(List<DralefenItemDescriptor> itemDescriptors) {
        // log the items and keep the default list layer


        JSONArray items = new JSONArray();
        // Each descriptor's item is added to a JSONArray only so the whole list can be printed as
        // one line.
        for (DralefenItemDescriptor descriptor : itemDescriptors) {
            items.put(descriptor.getItem());
        }
        System.out.println("dralefen sdk>>>"+items);


        // Returning true keeps the SDK showing its default list layer for these items, whatever
        // they contain.
        return true;
    }
}
