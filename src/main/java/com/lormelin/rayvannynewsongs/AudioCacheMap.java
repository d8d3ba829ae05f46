/*
 * Keeps one cache entry per track URL (state, saved flag, file path, progress) in insertion order,
 * with every read and write of the map under the object's own lock. setStatus tells the status
 * listener of real state changes outside that lock. load and save turn the entries into a JSON
 * object with an items array in the app's private files, and merge combines two maps, preferring
 * saved entries. makePath and getDirectory name the downloaded files on external storage.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by URL, kept in a file of the app's internal files. The
 * downloaded files themselves are in {@link #getDirectory()}.
 */
public class AudioCacheMap {

    /** Told how a delete of a cached file ended. */
    public interface DeleteCallback {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /** Stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because setStatus reads the listener outside the lock; it reads it once into a
     * local so a swap in between cannot hit null.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Insertion order is the order save writes and load reads back.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry of the key, or the empty entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get CacheItem.empty() rather than null for an unknown key.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock; a missing key gets a new entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Sets the state, creating the entry; the status listener hears of a change. */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Setting the state an entry already has changes nothing, so the listener hears
            // nothing.
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            // The listener runs outside the lock, so other threads are not blocked while it works.
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /** Whether the key's file was saved; the file itself may have gone since. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // True only with the saved flag and a non-empty path, with no look at the file itself.
        return item != null && item.saved && item.path != null && item.path.length() > 0;
    }

    public String getDirectory() {
        // The directory sits under external storage, in Android/data, the package name, files and
        // audio_cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A file path in the directory for the key: the URL's file name, behind the URL's hash. */
    public String makePath(String key) {
        // A key whose path ends in song.mp3 gives the hashCode in unsigned hex, an underscore,
        // then song.mp3; the hex never has a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /** Takes the entries of the other map; a saved entry wins over one that is not. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map's entries are copied under its lock, and that lock is let go before
            // this one is taken, so two maps merging each other never hold both locks.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A missing key is taken, an unsaved entry gives way to a saved one, and otherwise
                // this map's entry stays; the taken CacheItem objects are shared by both maps.
                if (mine == null || (!mine.saved && entry.getValue().saved)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Reads the file's entries into this map, stopping when cancelled. */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // A cancel during the read leaves partial text, which usually fails to parse and ends
            // as an IOException.
            for (int n; (n = in.read(buffer)) != -1 && !cancelSignal.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < entries.length() && !cancelSignal.isCancelled(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.saved = entry.getBoolean("saved");
                // An unknown state name throws IllegalArgumentException, which is rethrown as an
                // IOException; entries read before it stay in the map.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                synchronized (this) {
                    // An entry from the file replaces any entry already under its key.
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void save(Context context, String filename) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The entries are turned into JSON under the lock, and the file is written after it is
            // let go.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Progress is neither written nor read, so it does not survive a save and
                    // load.
                    entries.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("saved", item.saved).put("state", item.state.name()));
                }
            }
            // MODE_PRIVATE replaces the file's old content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
