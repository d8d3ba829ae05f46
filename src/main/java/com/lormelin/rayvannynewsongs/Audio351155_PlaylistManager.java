package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one queued intent at a time on a background worker thread. Its status is written to shared
 * preferences so that other components can read it through the static helpers without binding to
 * the service.
 */
public class Audio351155_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each intent. Expand and save both work on whatever the last
	 * successful load or expand left here.
	 */
	private static Playlist loadedPlaylist;
	private static final String ACTION_PREFIX = "com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
	 * the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private static final String PREF_STATUS = "STATUS";
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel intent, and read by the worker between steps of a load or
	 * an expansion.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio351155_PlaylistManager()
	{
		super("Audio351155_PlaylistManager");
	}

	/**
	* Intent to be used to load a playlist from a playlist file on the device.
	* 
	* @param context the context of the requesting component or application
	* @param filename the name/path of the file on the device
	* @return the intent to pass to startService
	* @see Context#startService(Intent)
	*/
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes the intent go to this service. A maximum age of 0 turns the
		// age check off, so a file of any age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio351155_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable. The
	 * status records which. When maxAgeMillis is at most 0, any age is accepted. Example: with a
	 * maximum age of 86400000 and a file modified 7200000 ms ago, the playlist is FRESH. A file
	 * time in the future gives a negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
       	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
    		try
    		{
    			// The time is taken before reading, so the read itself does not add to the age.
    			long currentTimeMillis = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A failed read is ERROR_LOADING; a cancelled one leaves the status to the caller.
    			if (playlistLoader.hasError())
    				setStatus(PlaylistManagerStatus.ERROR_LOADING);
    			if (playlistLoader.isCancelled() || playlistLoader.hasError())
    				return playlist;
    			long playlistAge = currentTimeMillis - playlistLoader.modified;
    			if (maxAgeMillis <= 0
    			    || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
    			{
                	playlist = playlistLoader.createPlaylist(this);
                	setStatus(PlaylistManagerStatus.FRESH);
                	AudioService.onPlaylistLoaded(playlist);
    			}
    			else
    			{
               		setStatus(PlaylistManagerStatus.STALE);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			setStatus(PlaylistManagerStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
    		}
		}
    	return playlist;
	}
    
	/**
	 * Read the last known status from the shared preferences.
	 * 
	 * @param contextWrapper
	 *            the context wrapper of the requesting application or component
	 * @return the last known status of the playlist manager, or
	 *         {@link PlaylistManagerStatus#UNKNOWN} if the status could not be
	 *         determined.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// get the preferences from the context
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			// get the value of the playlist status preference
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return the ACTION_PREFIX
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist theLoadedPlaylist)
	{
		loadedPlaylist = theLoadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
	    // A null playlist or a null or empty filename writes nothing. It is reported as
	    // ERROR_SAVING.
	    if ((playlist == null) || (filename == null) || ("".equals(filename)))
	    {
	    	setStatus(PlaylistManagerStatus.ERROR_SAVING);
		    broadcastError(filename, null);	
	    }
	    else 
	    {
    		setStatus(PlaylistManagerStatus.SAVING);
    		// Kept in the field so that onDestroy can see a save is in progress and leave it
    		// running.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null)
    			return;
    		try
    		{
    			playlistLoader.save(this, filename);
   				setStatus(PlaylistManagerStatus.SAVED);
   				// broadcast an intent indicating that the playlist was saved
   				Intent intent = new Intent();
   				intent.setAction(ACTION_PLAYLIST_SAVED);
   				intent.addCategory(Intent.CATEGORY_DEFAULT);
   				intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		    broadcastError(filename, null);
    		}
    	}
	}

	private void setStatus(PlaylistManagerStatus newStatus)
	{
		status = newStatus;
		// persist the status so that other components can read it
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// get the editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// write the preference
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the playlist which is currently loaded.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Indicate whether the playlist manager is expanding playlists.
	 * @param contextWrapper the context wrapper of the requesting application or component
	 * @return true if the last known status is expanding; 
	 *         false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Indicate whether the playlist manager is loading or expanding playlists.
	 * @param contextWrapper the context wrapper of the requesting application or component
	 * @return true if the last known status is loading or expanding; 
	 *         false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}
	
	/**
	 * Indicate whether the playlist manager is saving or expanding playlists.
	 * @param contextWrapper the context wrapper of the requesting application or component
	 * @return true if the last known status is saving or expanding; 
	 *         false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// create the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only loading is cancelled. A loader that is saving is left to finish.
		if ((status != PlaylistManagerStatus.SAVING)
			&& (playlistLoader != null)
			&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// stop the playlist loader UNLESS the playlist is being saved
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null)
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// stop expanding the playlists
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
        	setStatus(PlaylistManagerStatus.LOADING);
        	Playlist playlist = null;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Without the extra the limit is one day (86400000 ms). createLoadIntent always sends
        	// 0.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if (filename == null || "".equals(filename))
        	{
    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
    			broadcastError(filename, null);
        	}
        	else
        	{
        		playlist = loadPlaylist(filename, maxAgeMillis);
        		// Cancellation wins even when a playlist was loaded. That result is then neither
        		// stored nor broadcast.
        		if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
        		{
        			setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
               	else if (playlist != null)
            	{
                	if (playlist != null)
                	{
	                 	// broadcast an intent indicating that the playlist was loaded
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The static playlist is replaced only after a successful, uncancelled
	                	// load.
	                	loadedPlaylist = playlist;
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
                	}
            	}
            	else
            	{// a non-existent playlist is not considered an error
            		// broadcast an intent indicating that the playlist was not loaded
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status tells receivers why nothing was loaded, for example STALE,
                	// NOT_FOUND or ERROR_LOADING.
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
            	}
        	}
        }
        else if (ACTION_EXPAND.equals(action))
        {
			setStatus(PlaylistManagerStatus.EXPANDING);
			Playlist playlist = null;
			// A local snapshot, so the whole expansion uses one playlist even if the static is
			// reassigned meanwhile.
			Playlist loadedPlaylist = Audio351155_PlaylistManager.loadedPlaylist;
			if (loadedPlaylist == null)
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = loadedPlaylist.id;
			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that does not exist. An expand intent therefore has to carry all four ids.
			int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only when the flag is set and the filename is not empty. A null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        	if (cancelRequested)
        	{
    			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
    			broadcastError(null, loadedPlaylist.id);
    			return;
        	}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesArrayResID);
						String[] titles = resources.getStringArray(titlesArrayResID);
						String[] descriptions = resources.getStringArray(descriptionsArrayResID);
						String[] trackTypes = resources.getStringArray(trackTypesArrayResID);
						playlistExpander.crc = loadedPlaylist.crc;
						playlistExpander.modified = loadedPlaylist.modified;
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.genres = loadedPlaylist.genres;
						playlistExpander.folder = loadedPlaylist.folder;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
       		}
        	// A cancellation during expansion wins over any playlist that was built.
        	if ((playlistExpander != null) && (playlistExpander.isCancelled()))
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			}
        	else if (playlist != null)
            {
    			setStatus(PlaylistManagerStatus.EXPANDED);
    			AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                	// broadcast an intent indicating that the playlist was expanded 
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	Audio351155_PlaylistManager.loadedPlaylist = playlist;
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
                // SAVED, or to ERROR_SAVING.
                if (savePlaylist)
                	savePlaylist(playlist, filename);
            }
        	else
    		{
    			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistID);
    		}
        }
    	else if (ACTION_SAVE.equals(action))
    	{
    		setStatus(PlaylistManagerStatus.SAVING);
    		// Saves the static playlist. If nothing is loaded, this ends in ERROR_SAVING.
    		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
    	else if (ACTION_CANCEL.equals(action))
    	{
    		// cancellation is handled in onStartCommand
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// This runs on the main thread while onHandleIntent may still be busy. Cancelling here
		// reaches a running load or expansion instead of waiting in the queue behind it.
		if (ACTION_CANCEL.equals(action))
		{
			cancelRequested = true;
			if (playlistLoader != null)
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stop this service
			stopSelf();
		}
		// Queues the intent for onHandleIntent, including a cancel intent, which is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

}
