package com.mivorio.dev702818.app762183;

/**
 * What the cache knows of one uri: its state, whether its file is downloaded, the file's path
 * and the value stored with putInt (the playback position).
 */
public class CacheItem {

    public enum CacheItemType {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemType type = CacheItemType.NONE;
    public boolean downloaded;
    public String path = "";
    public int position;

    /** A new item that is not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
