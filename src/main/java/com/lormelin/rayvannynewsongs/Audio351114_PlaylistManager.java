/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread, one
 * intent at a time in arrival order, and reports each outcome through local broadcasts. Each step
 * records its status both in a field and in shared preferences, so other components can query
 * progress through readStatus and its helpers. The playlist that was loaded or expanded is kept in
 * a static field shared with callers. CANCEL is acted on in onStartCommand on the main thread: it
 * sets a flag and cancels the current loader or builder, and onHandleIntent checks both after its
 * long steps.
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

public class Audio351114_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate and used by every broadcast below.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistManagerStatus status;
	/**
	 * Set only by a CANCEL intent and never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so it outlives service instances; LOAD and EXPAND replace it, and callers may set it
	 * directly.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Actions and broadcasts are this prefix plus "action.*" or "broadcast.*".
	 */
	public static String getActionPrefix() {
		return "com.lormelin.rayvannynewsongs.Audio351114.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, appContext, Audio351114_PlaylistManager.class);
		loadIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored names come only from setStatus,
	 * so valueOf finds a constant.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper cw) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.lormelin.rayvannynewsongs.Audio351114.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {			
			result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));			
		}
		
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
			
	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistManagerStatus status = readStatus(cw);
		
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	/**
	 * The name is given to IntentService for its worker thread.
	 */
	public Audio351114_PlaylistManager() {
		super("Audio351114_PlaylistManager");
		
		status = PlaylistManagerStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running its loader is left alone so the file write can finish; a load in
		// progress is marked cancelled.
		if(status != PlaylistManagerStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if(intent != null) {			
			final String action = intent.getAction();
			
			if((getActionPrefix() + "action.LOAD").equals(action)) {				
				setStatus(PlaylistManagerStatus.LOADING);
				
				final String filename;

				filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME");
				
				// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// always sets 0.
				final long loadMaxAgeMillisecs = intent.getLongExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, loadMaxAgeMillisecs);
										
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {						
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if(playlist != null) {						
						if(playlist != null) {							
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
													
							broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	

							broadcaster.sendBroadcast(broadcast);							
						}
					} else {						
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", filename);
						
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				// EXPAND extends whatever LOAD or a caller left in currentPlaylist; without one it
				// reports ERROR_EXPANDING with no filename or id.
				final Playlist existingPlaylist = currentPlaylist;
				
				if(existingPlaylist != null) {					
					final String playlistId = existingPlaylist.id;
					// All four array ids must be supplied, because the default 0 is not a valid
					// resource id and getStringArray would throw.
					final int filesResId = intent.getIntExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final boolean saveAfterExpanding;
					final String filename;
					
					filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME");
					
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// check and then ends in ERROR_SAVING inside savePlaylist.
					if("".equals(filename) || !intent.getBooleanExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
										
					// A cancel that arrived before the builder was created returns without
					// building anything.
					if(cancelled) {						
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, existingPlaylist.id);
						
						playlist = null;
						return;
					} else if(existingPlaylist != null) {
						final Resources res = getResources();
						
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
							
							if(expander != null) {
								String[] filesArr = res.getStringArray(filesResId);
								String[] titlesArr = res.getStringArray(titlesResId);
								String[] descriptionsArr = res.getStringArray(descriptionsResId);
								String[] trackTypesArr = res.getStringArray(trackTypesResId);

								// The new playlist keeps the existing crc, modified time, description,
								// genres and folder. Only tracks are added.
								expander.crc = existingPlaylist.crc;
								expander.modified = existingPlaylist.modified;
								expander.description = existingPlaylist.description;
								expander.genres = existingPlaylist.genres;
								expander.folder = existingPlaylist.folder;
								
								playlist = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
							} else {
								playlist = null;
							}							
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// A cancel that landed during addTracks or build is reported with the original
					// playlist id.
					if(expander != null && expander.isCancelled()) {						
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else {
						if(playlist != null) {							
							setStatus(PlaylistManagerStatus.EXPANDED);
							
							// Order matters: AudioService is notified with the expanded playlist,
							// then currentPlaylist is replaced and broadcast, then the save runs.
							AudioService.onPlaylistExpanded(playlist);
														
							if(playlist != null) {								
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;							
								
								broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(broadcast);
							}
							
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {							
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
				} else {					
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes currentPlaylist; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				
				final Playlist existingPlaylist = currentPlaylist;
				
				savePlaylist(existingPlaylist, intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME"));
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so it can stop work
			// already running in onHandleIntent; the CANCEL intent still reaches onHandleIntent,
			// where it does nothing.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass call is what queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(final PlaylistManagerStatus newStatus) {
		status = newStatus;
				
		SharedPreferences prefs = getSharedPreferences("com.lormelin.rayvannynewsongs.Audio351114.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			
			if(prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				prefsEd.commit();			
			}
		}		
	}
		
	/**
	 * The loader is replaced by one wrapping the playlist, and onDestroy then leaves it alone
	 * because the status is SAVING. Success sends PLAYLIST_SAVED and returns early; invalid input
	 * or an I/O failure falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if(loader != null) {
				try {					
					loader.save(this, filename);
										
					setStatus(PlaylistManagerStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", filename);
					
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/**
	 * STATUS is always included; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filenameInvolved, final String playlistIdInvolved) {		
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS", status.name());

		if(filenameInvolved != null) {
			broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", filenameInvolved);
		}

		if(playlistIdInvolved != null) {
			broadcast.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistIdInvolved);
		}
		
		broadcaster.sendBroadcast(broadcast);		
	}
	
	/**
	 * Returns null unless the load succeeds and the save is fresh enough. A failed loader is
	 * ERROR_LOADING; a cancelled one leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long loadMaxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is read before loading, so the time spent loading does not add to the
				// file's age.
				final long nowMillisecs = System.currentTimeMillis();
								
				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasError()) {				
					// Example: with a 24-hour limit, a file saved 2 hours ago has age 7200000 and
					// is FRESH. A negative age, from a save time in the future, counts as STALE
					// unless the limit is 0 or less.
					final long ageFromSaveMillisecs = nowMillisecs - loader.modified;
									
					if(loadMaxAgeMillisecs <= 0 || (ageFromSaveMillisecs >= 0 && ageFromSaveMillisecs <= loadMaxAgeMillisecs)) {
						result = loader.createPlaylist(this);
						
						setStatus(PlaylistManagerStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent stores it and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if(loader.hasError()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
}
