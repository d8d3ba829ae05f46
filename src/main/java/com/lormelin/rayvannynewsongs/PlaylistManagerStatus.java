/*
 * Stages of loading, expanding and saving a playlist, each with its own ending: done, failed or
 * cancelled.
 */
package com.lormelin.rayvannynewsongs;

/**
 * What a playlist manager last did with its playlist; the managers keep it in their preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
