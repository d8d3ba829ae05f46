/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * request is an intent handled in turn by onHandleIntent. Progress goes into a volatile status
 * field that is also written to SharedPreferences, so static helpers can query it from any
 * context. The outcome of each request is reported as a local broadcast. A successful load or
 * expand replaces the static current playlist and notifies AudioService, and a save writes that
 * same static playlist. Cancel requests bypass the queue in onStartCommand, which flags the
 * loader, the builder and a cancelled field that the worker checks after each stage.
 */
package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist.<br/>
 * Call {@link android.content.Context#startService(Intent)}
 * to start the playlist loading or expansion, then listen for
 * broadcast to get the results.
 * <p/>
 * When the playlist is loaded it is registered with the {@link AudioService}.
 * <p/>
 * The PlaylistManager has four main roles:
 * <ul>
 * <li>load the playlist of metadata from a file in a worker thread</li>
 * <li>add file paths to the metadata to make a playlist</li>
 * <li>save the playlist to a file</li>
 * <li>send result broadcasts through the {@link LocalBroadcastManager}</li>
 * </ul>
 * References to a current playlist are kept in this class
 * and the {@link AudioService}.
 */
public class Audio351163_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the last status under KEY_STATUS; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFS_NAME = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the LocalBroadcastManager; the error broadcast carries the
     * status name in EXTRA_STATUS.
     */
    private static final String ACTION_SAVED_BROADCAST = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_FAILED_BROADCAST = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOADED_BROADCAST = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED_BROADCAST = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED_BROADCAST = "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions, so getPrefix matches only the action and
     * broadcast names.
     */
    private static final String EXTRA_FILENAME = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set to true by a cancel request; no method here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * this field, so setStatus must run before them.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audio351163_PlaylistManager() {
        // The name is given to the single worker thread that runs onHandleIntent, so requests run
        // one at a time in arrival order.
        super("Audio351163_PlaylistManager");

    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit component intent, so only this service receives it; the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio351163_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Because the extra is always present, the DEFAULT_MAX_AGE_MILLISECS fallback in
        // onHandleIntent never applies to intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale

        return intent;
    }

    /**
     * Returns a playlist only when the file loaded without error or cancellation and is fresh
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * LOADING left in place when the loader was cancelled, so onHandleIntent can detect it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Stored in the field before loading so a cancel from onStartCommand can mark this loader
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.hasError() && !loader.isCancelled()) {

                    // Example: with maxAge 86,400,000 and a file modified 30 hours before now, age
                    // is 108,000,000, which exceeds maxAge, so the result is STALE and null.
                    long age = now - loader.modified;

                    // A maxAge of 0 or less skips the check; a negative age means a modified time
                    // in the future, which also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own status rather than ERROR_LOADING, so listeners can
                // tell the two cases apart.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so any component with a context can check progress without a
     * reference to the service; returns UNKNOWN when nothing was stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            String statusValue = settings.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name());
            result = PlaylistManagerStatus.valueOf(statusValue);
        }
        return result;
    }

    /**
     * Matches the start of every action and broadcast name above, but not the extra keys.
     */
    public static String getPrefix() {
        return "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.";
    }

    /**
     * Also called with the result of each successful load or expand; ACTION_SAVE saves whatever is
     * set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param playlist - the playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While status is SAVING, onDestroy does not mark the loader cancelled, since the
            // loader field now holds this saving loader.
            setStatus(PlaylistManagerStatus.SAVING);
            // Wraps the playlist in a loader for writing; this also replaces the loader field that
            // cancel requests mark.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {

                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent msg = new Intent();
                    msg.setAction(ACTION_SAVED_BROADCAST);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the filename, not the playlist id.
                    localBroadcastManager.sendBroadcast(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the volatile field and persists the name with commit, which writes synchronously on
     * the calling thread, usually the worker.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the shared error broadcast with the current status name, so callers set the failure
     * status first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent msg = new Intent();
        msg.setAction(ACTION_FAILED_BROADCAST);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work without a
     * running service instance and reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper cx) {
        PlaylistManagerStatus status = getStatus(cx);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Statuses such as STALE, SAVED or the error states count as idle here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cx) {
        PlaylistManagerStatus status = getStatus(cx);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cx) {
        PlaylistManagerStatus status = getStatus(cx);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every result is sent through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An unfinished builder is cancelled regardless of status.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status goes to LOADING before the filename check so isLoadingOrExpanding reports the
            // work from the start.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the request; broadcastError omits the filename
                // when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // a cancel request wins over the load result
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_LOADED_BROADCAST);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(msg);
                        }

                    } else {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_NOT_LOADED_BROADCAST);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells listeners why, for example STALE when the file was
                        // too old or NOT_FOUND when it was missing.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is set even when no playlist exists, then replaced with
                // ERROR_EXPANDING.
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Read once into a local so a later setCurrentPlaylist does not change which
                // playlist is expanded.
                Playlist pl = currentPlaylist;

                if (pl == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    final String id = pl.id;
                    // Each extra must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not equal the empty string, so write can be true;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean write = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // if already cancelled, report it and skip building

                    if (cancelled) {
                        // This error broadcast carries the playlist id, not a filename.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new builder takes the id and name, and the following assignments
                            // copy the rest of the metadata, so the expanded playlist differs only
                            // in the tracks added from the resource arrays.
                            builder = new Playlist.PlaylistBuilder(pl.id, pl.name);

                            if (builder != null) {
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypes = r.getStringArray(trackTypesResourceId);

                                builder.folder = pl.folder;
                                builder.description = pl.description;
                                builder.crc = pl.crc;
                                builder.modified = pl.modified;
                                builder.genres = pl.genres;

                                newPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // if the builder was cancelled, don't update the current playlist

                    if (builder != null && builder.isCancelled()) {
                        // A cancel during the build leaves currentPlaylist and AudioService on the
                        // old playlist.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {

                        // Order: status, AudioService, current playlist, broadcast, then the
                        // optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_EXPANDED_BROADCAST);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(msg);

                        }

                        if (write) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when resources are unavailable or the builder produced no
                        // playlist.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here and again in savePlaylist, whose null checks may turn it into
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // handled in method onStartCommand
            }
        }
    }

    /**
     * Called by the system every time a client calls using startService().
     * <p/>
     * Overrides onStartCommand(Intent intent, int flags, int startId) in
     * Service
     * </p>
     * If requested it cancels a current load or expand task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches the task that is currently running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // Volatile write, so the worker sees it at its next check in onHandleIntent.
                cancelled = true;

                if (loader != null) {
                    // Marks whichever loader the field holds, including one created for saving.
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Stops the service, after which onDestroy runs its own cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService; onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
