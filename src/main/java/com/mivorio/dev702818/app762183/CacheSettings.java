package com.mivorio.dev702818.app762183;

import android.os.Environment;

/**
 * The download cache's settings.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Queued tracks are downloaded only when the user has turned this on; it is off. */
    static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** The cache lives on external storage, so it works only while that is mounted. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
