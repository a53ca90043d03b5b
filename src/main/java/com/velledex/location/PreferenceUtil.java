/*
 * Stores fences as Gson JSON strings in one private preferences file, each under its fence's key.
 * Every public method calls init first; it opens the file and creates the serializer once per
 * instance, and the private helpers assume that has already happened. Writes use apply, so they
 * reach disk asynchronously but are visible to later reads through the same preferences object.
 */
package com.velledex.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceUtil {

  public static final String FENCE_PREF = "fence_pref";
  public static final String FENCE_REQ_ID_KEY = "fence_count_key";
  public static final String TAG = "PreferenceUtil: ";
  private SharedPreferences preferences;
  private Gson serializer;

  /**
   * Both fields are set together, so non-null preferences means the serializer exists too.
   */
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

  public void clearAndAdd(Context context, Collection<FenceModel> list) {
    init(context);
    // Two applies in order: every entry is removed, then the list is written.
    clear(context);
    insertOrReplace(list);
  }

  public void addFence(Context context, String value) {
    init(context);
    addFence(context, parseFenceModel(value));
  }

  public FenceModel parseFenceModel(Context context, String value) {
    init(context);
    return parseFenceModel(value);
  }

  private FenceModel parseFenceModel(String value) {
    // Gson throws on malformed JSON; nothing here catches it.
    return serializer.fromJson(value, FenceModel.class);
  }

  public void addFence(Context context, FenceModel fenceModel) {
    init(context);
    String key = fenceModel.getKey();
    String json = serializer.toJson(fenceModel);
    preferences.edit().putString(key, json).apply();
  }


  public ConcurrentHashMap<String, FenceModel> getFences(Context context) {
    init(context);
    ConcurrentHashMap<String, FenceModel> fencemap = new ConcurrentHashMap<>();
    Map<String, ?> all = preferences.getAll();
    for (String key : all.keySet()) {
      Object obj = all.get(key);
      // Non-string entries are skipped. Each map key comes from the parsed fence, not from the
      // preference key.
      if (obj instanceof String) {
        FenceModel fence = parseFenceModel((String) obj);
        fencemap.put(fence.getKey(), fence);
      }
    }
    return fencemap;
  }

  public FenceModel getFence(Context context, String key) {
    init(context);
    // A missing key and an empty stored string both give null.
    String fence = preferences.getString(key, "");
    if (fence != null && !fence.isEmpty()) {
      return parseFenceModel(fence);
    } else {
      return null;
    }
  }

  public boolean isExists(Context context, String key) {
    FenceModel fence = getFence(context, key);
    return fence != null;
  }

  /**
   * Only inserts or replaces; fences missing from the map stay in storage.
   */
  public void updateFences(Context context, ConcurrentHashMap<String, FenceModel> mFenceModel) {
    init(context);
    Collection<FenceModel> values = mFenceModel.values();
    insertOrReplace(values);
  }

  private void insertOrReplace(Collection<FenceModel> values) {
    // One editor for the whole collection, so every fence is written in a single apply.
    SharedPreferences.Editor editor = preferences.edit();
    for (FenceModel fence : values) {
      String json = serializer.toJson(fence);
      editor.putString(fence.getKey(), json);
    }
    editor.apply();
  }

  public void removeFences(Context context, Collection<String> list) {
    init(context);
    SharedPreferences.Editor editor = preferences.edit();
    for (String key : list) {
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
    // Counts every entry, including non-string ones that getFences would skip.
    return preferences.getAll().isEmpty();
  }
}
