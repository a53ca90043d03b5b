/*
 * Backs DralefenKeyValueStorage with a private SharedPreferences file named by the caller. Every
 * method is synchronized on the instance. Writes use apply(), which updates the in-memory values
 * at once and saves them to disk in the background, so a read right after a write sees the new
 * value.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

class DralefenKeyValueStorageImpl implements DralefenKeyValueStorage {

    /**
     * Instances created with the same storage name share one preferences file.
     */
    private final SharedPreferences preferences;

    DralefenKeyValueStorageImpl(Context context, String storageName) {
        preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
    }

    // The flag is ignored.
    DralefenKeyValueStorageImpl(Context context, String storageName, boolean flag) {
        this(context, storageName);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        // Each put starts its own edit-and-apply, so writing several keys is not atomic as a
        // group.
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public synchronized void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public synchronized void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    @Override
    public synchronized boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public synchronized void remove(String key) {
        // Removing a key that is absent does nothing.
        preferences.edit().remove(key).apply();
    }

}
