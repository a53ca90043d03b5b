/*
 * Key-value persistence for the SDK, with get methods returning a caller-supplied default when a
 * key is missing.
 */
package it.dralefen.sdk.internal;

interface DralefenKeyValueStorage {

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defValue);

    int getInt(String key, int defValue);

    void putInt(String key, int value);

    void putString(String key, String value);

    String getString(String key, String defValue);

    boolean contains(String key);

    void remove(String key);

}
