/*
 * Stores fences in one private shared-preferences file, one entry per fence, keyed by the fence
 * key and holding the fence serialized by Gson. The preferences and serializer are set up lazily
 * by init, which every public method calls first, and the private helpers rely on that. Writes use
 * apply, so changes are visible in memory at once while disk writes happen in the background.
 */
package com.galrotra.location;

import com.velledex.location.FenceModel;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceUtil {
    public static final String TAG = "PreferenceUtil: ";
    public static final String FENCE_PREF = "fence_pref";
    public static final String FENCE_REQ_ID_KEY = "fence_count_key";

    private SharedPreferences preferences;
    private Gson serializer;

    private void init(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(FENCE_PREF, Context.MODE_PRIVATE);
            serializer = new Gson();
        }
    }

    public void clear(Context context) {
        init(context);
        preferences.edit().clear().apply();
    }

    public void clearAndAdd(Context context, Collection<FenceModel> collection) {
        init(context);
        // The clear and the insert each apply their own edit; the edits are applied in order, so
        // the new entries survive the clear.
        clear(context);
        insertOrReplace(collection);
    }

    public void addFence(Context context, String value) {
        init(context);
        FenceModel model = parseFenceModel(value);
        addFence(context, model);
    }

    public FenceModel parseFenceModel(Context context, String value) {
        init(context);
        return parseFenceModel(value);
    }

    private FenceModel parseFenceModel(String value) {
        return serializer.fromJson(value, FenceModel.class);
    }

    public void addFence(Context context, FenceModel model) {
        init(context);
        String key = model.getKey();
        String value = serializer.toJson(model);
        preferences.edit().putString(key, value).apply();
    }

    public ConcurrentHashMap<String, FenceModel> getFences(Context context) {
        init(context);
        ConcurrentHashMap<String, FenceModel> map = new ConcurrentHashMap<>();
        // Every entry is read and non-string values are skipped; the map is keyed by the key
        // inside each JSON, not by the preference key.
        Map<String, ?> all = preferences.getAll();
        for (String key : all.keySet()) {
            Object o = all.get(key);
            if (o instanceof String) {
                FenceModel fm = parseFenceModel((String) o);
                map.put(fm.getKey(), fm);
            }
        }
        return map;
    }

    public FenceModel getFence(Context context, String key) {
        init(context);
        // The empty-string default marks an absent key, which returns null.
        String value = preferences.getString(key, "");
        if (value != null && !value.isEmpty()) {
            return parseFenceModel(value);
        }
        return null;
    }

    public boolean isExists(Context context, String key) {
        FenceModel fenceModel = getFence(context, key);
        return fenceModel != null;
    }

    public void updateFences(Context context, ConcurrentHashMap<String, FenceModel> fences) {
        init(context);
        // Writes every fence in one editor and one apply; entries not in the map are left
        // untouched.
        insertOrReplace(fences.values());
    }

    private void insertOrReplace(Collection<FenceModel> collection) {
        SharedPreferences.Editor editor = preferences.edit();
        for (FenceModel model : collection) {
            String value = serializer.toJson(model);
            editor.putString(model.getKey(), value);
        }
        editor.apply();
    }

    public void removeFences(Context context, Collection<String> collection) {
        init(context);
        SharedPreferences.Editor editor = preferences.edit();

        for (String key : collection) {
            editor.remove(key);
        }

        editor.apply();
    }

    public void removeFence(Context context, String key) {
        init(context);
        preferences.edit().remove(key).apply();
    }

    public boolean isEmpty(Context context) {
        init(context);
        // Counts every entry, including any that getFences would skip.
        return preferences.getAll().isEmpty();
    }
}
