/*
 * The calls a screen bound to the audio cache makes on it: reading and setting one entry's
 * progress, status and saved flag, starting or cancelling downloads, deleting a cached file, and
 * asking for its path.
 */
package com.lormelin.rayvannynewsongs;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the audio cache.
 */
public interface AudioCacheApi {
    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSaved(String key, boolean saved);

    boolean download(String key, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    void selectFile(String key);

    void requestLoad(String key);
}
