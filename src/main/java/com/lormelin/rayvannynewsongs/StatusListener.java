package com.lormelin.rayvannynewsongs;

/** Told each time the cache state of an entry changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
