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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 * <p>
 * IN actions:
 * <ul>
 * <li><code>LOAD</code>: Loads the playlist from the given file.</li>
 * <li><code>EXPAND</code>: Creates a full playlist from the playlist in memory
 * and the given resource arrays, optionally saving it afterwards.</li>
 * <li><code>SAVE</code>: Saves the playlist in memory to the given file.</li>
 * <li><code>CANCEL</code>: Aborts loading or expanding.</li>
 * </ul>
 * </p>
 * 
 * @see IntentService
 */
public class Audio351141_PlaylistManager extends IntentService {

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; broadcasts read this copy, not the preferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static so a playlist loaded or expanded by one service instance is still there for later
	 * intents or instances in the same process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Audio351141_PlaylistManager() {
		super("Audio351141_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD, with
	 * the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio351141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when cancelled, on a loader error, when stale, or on an I/O failure. Only the
	 * stale and I/O paths change the status; the others leave whatever the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long now;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so age counts from the start of the load.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Cancelled.
					return null;
				} else if (playlistLoader.hasError()) {
					// Error.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					return null;
				} else {
					// Check if playlist was stale.
					long age = now - playlistLoader.modified;
					// Example: maxAge 86,400,000 (one day) and a file modified 25 hours ago gives
					// age 90,000,000, which is stale. A modification time in the future also
					// counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistManagerStatus.STALE);
						return null;
					}
					// Fresh...
					playlist = playlistLoader.createPlaylist(this);
					// New Playlist instance returned.
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService hears about the new playlist before the LOADED broadcast goes
					// out.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistManagerStatus getStatus(ContextWrapper c) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		// Status is read from preferences, not the field, so callers outside the service can see
		// it across instances.
		SharedPreferences prefs = c.getSharedPreferences(
				PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			String val = prefs.getString(PLAYLIST_STATUS, status.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistManagerStatus
			// name.
			status = PlaylistManagerStatus.valueOf(val);
		}

		return status;
	}

	public static String getActionPrefix() {
		return SERVICE_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves current playlist to file.
	 * 
	 * @param playlist
	 *            Playlist object to save.
	 * @param filename
	 *            Playlist file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);

			// Create broadcast intent to send to any listeners of
			// SERVICE_ACTION_PLAYLIST_SAVED.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(SERVICE_ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			// Broadcast the intent to all components interested in
			// this service's action.
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An exception was raised, register errors.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError sends it. commit() writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Register and send error with filename or playlist id as extra data.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create broadcast intent to send to any listeners of
		// SERVICE_ACTION_ERROR.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(SERVICE_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so callers must call setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the intent to all components interested in
		// this service's action.
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return (getStatus(activity) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistManagerStatus status = getStatus(activity);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistManagerStatus status = getStatus(activity);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the local broadcast manager to send
		// broadcasts to listening components.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any work still in progress, except a running save.
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistManagerStatus.LOADING);
			// Build Playlist from file provided
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				// A cancel can arrive from onStartCommand while this runs, so the flags are
				// checked after it returns and before any success broadcast.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Check if cancelled state was reached.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status sent with NOT_LOADED tells why: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// Create broadcast intent to send to any listeners of
					// SERVICE_ACTION_PLAYLIST_NOT_LOADED.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(SERVICE_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcast the intent to all components interested in
					// this service's action.
					broadcaster.sendBroadcast(broadcastIntent);

				} else {
					// New Playlist instance returned.
					if (playlist != null) {
						// Create broadcast intent to send to any listeners of
						// SERVICE_ACTION_PLAYLIST_LOADED.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(SERVICE_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcast the intent to all components interested in
						// this service's action.
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				// A null or empty filename is reported as ERROR_LOADING.
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Build a full Playlist from the playlist loaded.
			Playlist incompletePlaylist = currentPlaylist;
			if (incompletePlaylist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String playlistId = incompletePlaylist.id;
			// All four resource ids must be supplied; a missing one defaults to 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes the empty check; savePlaylist then reports
			// ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Check for cancelled state and create full Playlist from
			// incompletePlaylist and file data read from resources.
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, incompletePlaylist.id);
				return;
			} else if (incompletePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.playlistExpander = new Playlist.PlaylistBuilder(
							incompletePlaylist.id, incompletePlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata not rebuilt from the arrays is carried over from the incomplete
						// playlist.
						playlistExpander.crc = incompletePlaylist.crc;
						playlistExpander.modified = incompletePlaylist.modified;
						playlistExpander.description = incompletePlaylist.description;
						playlistExpander.genres = incompletePlaylist.genres;
						playlistExpander.folder = incompletePlaylist.folder;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Check if expansion was cancelled.
			if (this.playlistExpander != null
					&& this.playlistExpander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				// Create broadcast intent to send to any listeners of
				// SERVICE_ACTION_PLAYLIST_EXPANDED.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(SERVICE_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the incomplete playlist before the broadcast, so receivers see the
					// expanded one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Broadcast the intent to all components interested in
					// this service's action.
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// NOTE: Save finishes within this same Intent.
				if (save) {
					// Status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Save the in memory playlist under the given filename.
			setStatus(PlaylistManagerStatus.SAVING);

			// currentPlaylist may be null, but savePlaylist() will handle
			// that case.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	/*
	 * Cancels running work right away, before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a running load or expansion sees
		// the cancel while it works rather than after it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast Actions
	private static final String SERVICE_ACTION_PREFIX = "com.lormelin.rayvannynewsongs.Audio351141."
			+ "PlaylistManager.";
	/** Intent action to broadcast error messages. */
	private static final String SERVICE_ACTION_ERROR = SERVICE_ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * A LOAD intent has completed execution and been loaded into memory.
	 */
	private static final String SERVICE_ACTION_PLAYLIST_LOADED = SERVICE_ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * A LOAD intent has completed execution and NOT been loaded into memory.
	 */
	private static final String SERVICE_ACTION_PLAYLIST_NOT_LOADED = SERVICE_ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * An EXPAND intent has completed execution and new playlist is
	 * available.
	 */
	private static final String SERVICE_ACTION_PLAYLIST_EXPANDED = SERVICE_ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * A SAVE intent has completed execution and playlist was saved to file.
	 */
	private static final String SERVICE_ACTION_PLAYLIST_SAVED = SERVICE_ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	
	// In intent actions.
	private static final String ACTION_LOAD = SERVICE_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = SERVICE_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "action.CANCEL";
	private static final String PREFERENCES_FILENAME = "com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	

	/** Intent extra keys. */
	private static final String EXTRA_PREFIX = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used when a LOAD intent has no
	 * max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l*60l*60l*1000l;
}
