/*
 * Storage use follows whether external storage is mounted; the cache and automatic downloads are
 * always on.
 */
package com.lormelin.rayvannynewsongs;

import android.os.Environment;

/**
 * What the audio cache may do. The app has no settings screen: downloaded tracks are kept, and
 * queued tracks are downloaded.
 */
public class CachePreferences {

    /** Downloads go to external storage, so they need it mounted and writable. */
    public static boolean canUseStorage() {
        // MEDIA_MOUNTED means mounted with read and write access; read-only media report
        // MEDIA_MOUNTED_READ_ONLY and give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded tracks stay saved in the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether tracks queued for the cache are downloaded. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
