/*
 * Keeps one cache entry per uri (type, downloaded flag, file path and playback position) in a map
 * guarded by this object's lock, and creates an entry on its first write. Each put changes the
 * entry under the lock, then calls the listener outside it with the key and its new type. The map
 * turns into and out of a JSON object keyed by uri, and that is the form it takes in a Parcel and
 * in the loader and saver services. Reads of absent keys return defaults and add no entry.
 */
package com.mivorio.dev702818.app762183;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's items by uri, with the folder their files are downloaded to. A put creates the
 * item, and every change is told to the listener. Safe to use from several threads.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** A shared map that stands for no cache. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: the first write to a key adds a blank entry, so contains turns true after any
     * put.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener is read once into a local, so a setListener(null) between the check and the
     * call cannot lead to a call on null. The type it reports is read after the put's lock was
     * released.
     */
    private void changed(String key) {
        CacheListener current = listener;
        if (current != null) {
            current.onItemChanged(key, getType(key));
        }
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    /** The folder downloads go to, in the app's folder on external storage. */
    @Override
    public String getCurrentKey() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev702818.app762183/files/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void putInt(String key, int value) {
        synchronized (this) {
            item(key).position = value;
        }
        changed(key);
    }

    @Override
    public void putIntWithType(String key, int value, CacheItem.CacheItemType type) {
        synchronized (this) {
            CacheItem item = item(key);
            item.position = value;
            item.type = type;
        }
        changed(key);
    }

    @Override
    public void putType(String key, CacheItem.CacheItemType value) {
        synchronized (this) {
            item(key).type = value;
        }
        changed(key);
    }

    /** Stores the path of the item's file. */
    @Override
    public void putString(String key, String value) {
        synchronized (this) {
            item(key).path = value;
        }
        changed(key);
    }

    /** Marks the item's file as downloaded or not. */
    @Override
    public void putBoolean(String key, boolean value) {
        synchronized (this) {
            item(key).downloaded = value;
        }
        changed(key);
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True once the item's file is downloaded, so a new download is not needed. */
    @Override
    public synchronized boolean isExpired(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheItemType getType(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.type : CacheItem.CacheItemType.NONE;
    }

    @Override
    public synchronized String getStringValue(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string rather than null.
        return item != null ? item.path : "";
    }

    @Override
    public String getFilePath(String key) {
        return getStringValue(key);
    }

    /** The file a uri downloads to: its hash with the uri's file extension, in the cache folder. */
    @Override
    public String getKeyName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(getCurrentKey(), Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    /**
     * The type is stored by enum name, so renaming a CacheItemType constant stops saved text from
     * loading.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("type", item.type.name()).put("downloaded", item.downloaded)
                    .put("path", item.path).put("position", item.position));
        }
        return json.toString();
    }

    /**
     * Entries are filled through item() rather than the putters, so no listener is involved. A
     * missing field, or a type name that valueOf rejects, throws and fails the whole load.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.type = CacheItem.CacheItemType.valueOf(value.getString("type"));
            item.downloaded = value.getBoolean("downloaded");
            item.path = value.getString("path");
            item.position = value.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The listener stays with this map; only the items are written. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole map travels as one JSON string, which createFromParcel reads back as a
            // single string.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
