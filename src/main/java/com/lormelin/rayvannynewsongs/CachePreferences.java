package com.lormelin.rayvannynewsongs;

import android.os.Environment;

/**
 * What the audio cache may do.
 */
public class CachePreferences {

    /** Downloads go to external storage, so they need it mounted and writable. */
    public static boolean canUseStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
