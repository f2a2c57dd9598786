package com.mivorio.dev702818.app762183;

import android.os.Environment;

/**
 * The download cache's settings.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it works only while that is mounted. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
