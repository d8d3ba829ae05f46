/*
 * Holds one track's cache entry: its state, whether it is saved, its file path and its download
 * progress, all public and mutable.
 */
package com.lormelin.rayvannynewsongs;

/**
 * The cache entry of one track, keyed by its URL: where its file is, whether it is saved there,
 * and what is being done with it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by empty(); its fields are public, so a write to it changes what every caller of
     * empty() sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
