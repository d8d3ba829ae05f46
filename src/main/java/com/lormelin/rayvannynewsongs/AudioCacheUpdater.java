/*
 * Records in a cache file that a track has finished downloading, as a queued background job, and
 * reports the outcome. Each request carries the cache filename, the track key and the file path.
 * The map comes from AudioCacheService.getCacheMap for that filename, or is loaded fresh from the
 * file when that returns null. The entry is marked and the map is saved back to the same file. A
 * local broadcast named after the outcome carries every extra of the request.
 */
package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file it was made for
 * (AUDIO_CACHE_FILENAME) when that file is not the cache service's current one, and saves it.
 * Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.lormelin.rayvannynewsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service runs in the foreground from creation, using the notification AudioCacheSaver
        // builds.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Stays ERROR unless every step below succeeds, so an IOException from load or save gives
        // the ERROR broadcast.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename, new CancelFlag());
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty.
                }
            }
            // Path, saved flag and DOWNLOADED state are all set before the save, so the file
            // written holds all three.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, filename, KEY and PATH included, lets a receiver match the
        // reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
