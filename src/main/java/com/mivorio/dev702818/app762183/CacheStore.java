/*
 * Declares a key-based store of int, string, boolean and CacheItemType values. It offers per-key
 * lookups for items, types, strings, file paths, key names, presence and expiry, and takes one
 * listener that receives a key and a type.
 */
package com.mivorio.dev702818.app762183;

public interface CacheStore {

    interface CacheListener {
        void onItemChanged(String key, CacheItem.CacheItemType type);
    }

    CacheItem getItem(String key);

    String getCurrentKey();

    void setListener(CacheListener listener);

    void putInt(String key, int value);

    void putIntWithType(String key, int value, CacheItem.CacheItemType type);

    void putType(String key, CacheItem.CacheItemType value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean contains(String key);

    boolean isExpired(String key);

    CacheItem.CacheItemType getType(String key);

    String getStringValue(String key);

    String getFilePath(String key);

    String getKeyName(String key);
}
