package com.fenraRex;

import android.os.Environment;

/**
 * Whether audio tracks can be cached: the cache directory lies on external storage, so caching
 * needs that storage mounted and writable.
 */
public class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Entries left queued are downloaded again whenever caching is possible.
     */
    public static boolean isAutoDownloadEnabled() {
        return isEnabled();
    }
}
