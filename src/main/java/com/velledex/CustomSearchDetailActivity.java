package com.velledex;

import android.os.Bundle;
import android.util.Log;

import com.dynatrace.android.callback.Callback;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import it.dralefen.sdk.DralefenCustomActivity;
import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dralefen hands search results to this activity, and it also registers as a React package. Every
 * lifecycle override below calls Dynatrace's Callback first and then super; keep that pairing when
 * adding overrides.
 */
public class CustomSearchDetailActivity extends DralefenCustomActivity implements ReactPackage {
    ReactApplicationContext reactApplicationContext;
    @Override
    public boolean shouldDisplayDefaultListLayerForItems(
            List<DralefenItemDescriptor> itemDescriptors) {
        // Holds one entry per descriptor. optString gives "" when an item has no "parentsku", so
        // the list can contain empty strings.
        ArrayList<String> parentSkuList = new ArrayList<String>();
        JSONArray items = new JSONArray();
        for (DralefenItemDescriptor itemDescriptor: itemDescriptors) {
            items.put(itemDescriptor.getItem());
        }
        try
        {
            // If an entry is not a JSON object, getJSONObject throws and the loop stops. The
            // entries collected so far are still passed to DralefenBridge.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                String parentSku = item.optString("parentsku");
                parentSkuList.add(parentSku);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Log.d("data coming here>>", "arraylist>>"+ MainApplication.getParentskuList().toString());
        Log.d("arralist>>",">>"+parentSkuList);
        // Hands the SKUs over before telling Dralefen whether to draw its own list layer.
        DralefenBridge.startActivity(parentSkuList);
        // Show default layer?
        // True: show default layer.
        // False: don't show default layer.
        return true;
    }

    @Override
    public void didOpenSession(DralefenSession dralefenSession) {
        super.didOpenSession(dralefenSession);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Only the first context is kept; later calls do not replace it.
        if(reactApplicationContext==null){
            reactApplicationContext=reactContext;
            Log.d("REACT CONTEXT:","Context="+reactApplicationContext);
        }
        return null;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return null;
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
    public boolean shouldDisplayDefaultItemDetailLayerForItem(
            DralefenItemDescriptor itemDescriptor) {
        // Don't show the default item detail layer.
        return false;
    }
}
