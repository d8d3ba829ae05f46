/*
 * Runs a screen that lists audio tracks and plays them through a bound AudioService, with a bound
 * AudioCacheService for cached copies. onCreate builds the playlist straight from packaged track
 * resource arrays, or asks Audio351141_PlaylistManager to load or expand it; the answer comes back
 * as a local broadcast to PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop undoes both and saves an expandable playlist. Playback commands go
 * out as service intents, and player state comes back through AudioServiceReceiver and a
 * one-second progress poll. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both this screen's playlist and the service's. Context menu actions set ringtones after a
 * write-settings and storage permission chain, fetch track metadata through dialogs 3 and 2, and
 * start, stop or clear cache downloads.
 */
package com.lormelin.rayvannynewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lormelin.rayvannynewsongs.AudioService.PlayerState;
import com.lormelin.rayvannynewsongs.CacheItem.CacheState;
import com.lormelin.rayvannynewsongs.Playlist.AdvanceReason;
import com.lormelin.rayvannynewsongs.Playlist.ExpandMode;
import com.lormelin.rayvannynewsongs.Playlist.PlaylistBuilder;
import com.lormelin.rayvannynewsongs.Playlist.RepeatMode;
import com.lormelin.rayvannynewsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Supports playback of one or more audio tracks.
 */
public class Audio351141 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {

    private static boolean hasBeenExpanded = true;

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it about
     * the "material" parent on each call.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background task that brings the cache state of the playlist items in line with the cache files
     * and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute: both doInBackground and onPostExecute dereference it
         * without a null check, reading the activity's playlist, both services and the recycler
         * view. The task only reads the playlist, while every cache change goes through the cache
         * service.
         */
        Audio351141 activity;

        /**
         * Returns Boolean true when any cache entry was changed, so that onPostExecute redraws the
         * list only then. With the player bound, the first loop also clears stale playing marks
         * and copies the player's state onto the current item; without it, the second loop only
         * checks saved and downloaded entries against their files.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean uiChanged = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false, so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                Playlist playlist = activity.playlist;
                AudioCacheService cache = activity.audioCacheService;

                // Read once per run so that every item in this pass is judged against the same
                // settings, even if the user changes them while the task is running.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Synchronize cache state or play status for each item in playlist
                // (unless cancelled)
                if (activity.audioService != null) {
                    // isCurrentItem is only used together with samePlaylist below, so when the
                    // service plays another playlist every PLAYING or STREAMING entry in this list
                    // becomes STOPPED and no player state is mirrored onto any item.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // Cancellation is tested before each item, so a cancel from onStop ends the
                    // pass at the next item instead of after the whole list.
                    for (int i = 0; !isCancelled() && i < size; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (cache.hasItem(itemUri)) {
                                CacheItem cacheItem = cache.getItem(itemUri);

                                // Check the cache entry against the cache file
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while the cache is enabled and its
                                    // file exists under the cache path. A null or empty path fails
                                    // the test.
                                    boolean cacheOk = cacheEnabled && cache != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(cache.getCachePath(cacheItem.path)).exists();
                                    // A saved entry whose file check fails loses its saved flag.
                                    // The check fails when caching is disabled, the path is null
                                    // or empty, or the file no longer exists under the cache path.
                                    if (!cacheOk) {
                                        cache.setItemSaved(itemUri, false);
                                        uiChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download is promoted to saved when its file is
                                    // present, or reset to NONE when it is not; in both cases the
                                    // row must be redrawn, so uiChanged is set either way.
                                    boolean cacheOk = cacheEnabled && cache != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(cache.getCachePath(cacheItem.path)).exists();
                                    if (cacheOk) {
                                        cache.setItemSaved(itemUri, true);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    uiChanged = true;
                                }

                                // Queued items are downloaded, playing items that are not
                                // the current item are marked as stopped
                                CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries start downloading here.
                                // Live sources and items that are not cacheable are skipped and
                                // keep their QUEUED state.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // Only the current item of the playlist the service is playing
                                    // may keep a playing or streaming mark. For example, with the
                                    // service on track 2 of this list, a leftover PLAYING mark on
                                    // track 5 becomes STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        cache.setItemStatus(itemUri, CacheState.STOPPED);
                                        uiChanged = true;
                                    }
                                }
                            }

                            // Mirror the player state on the current item
                            if (samePlaylist && isCurrentItem) {
                                // Streaming and local playback get separate states, so a row can
                                // tell them apart; isStreaming is only asked while the player is
                                // playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(itemUri, CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheState.PLAYING);
                                    }
                                    uiChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(itemUri, CacheState.PAUSED);
                                    uiChanged = true;
                                }
                            }
                        }
                    } // end for

                } else {
                    // No player: only check the saved and downloaded cache states
                    int size = playlist.size();
                    // No player is bound, so no play status is known. Only the saved and
                    // downloaded entries are checked against their files, by the same rules as in
                    // the branch above.
                    for (int i = 0; !isCancelled() && i < size; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (cache.hasItem(itemUri)) {
                                CacheItem cacheItem = cache.getItem(itemUri);

                                // Check the cache entry against the cache file
                                if (cacheItem.saved) {
                                    boolean cacheOk = cacheEnabled && cache != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(cache.getCachePath(cacheItem.path)).exists();
                                    if (!cacheOk) {
                                        cache.setItemSaved(itemUri, false);
                                        uiChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cacheOk = cacheEnabled && cache != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(cache.getCachePath(cacheItem.path)).exists();
                                    if (cacheOk) {
                                        cache.setItemSaved(itemUri, true);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    uiChanged = true;
                                }
                            }
                        }
                    } // end for

                } // end else

            }

            // Autoboxed to Boolean; onPostExecute casts it back, and every path through this
            // method returns a value of this type.
            return uiChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the whole list only when the pass changed something and the task was not
            // cancelled, because a cancelled task may belong to an activity that is stopping.
            Boolean uiChanged = (Boolean) result;
            if (!isCancelled() && uiChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the playback controls from the service's broadcasts. It is registered in onStart and
     * removed in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist needs a service reference and a playlist that isSameAs the
            // service's, so broadcasts that arrive before binding, or that are about another
            // playlist, are dropped.
            if (!isPlayingPlaylist()) {
                return; // the service is not playing this activity's playlist
            }

            if ("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.STATE");
                intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState and NullPointerException when the STATE extra is missing.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        // onStop clears the seek bar reference, so a broadcast after a restart may
                        // have to find the view again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlinker();
                        // On stop the title is blanked, but a title that already reads no_track is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Reads the duration, position and title from the service again and
                        // restarts the one-second progress poll, which stops by itself whenever
                        // the player is not playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            // While paused, the current-time view blinks; every other state calls
                            // resetBlinker, which stops the timer and leaves the view visible.
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the rows so their play marks follow the player.
                // recyclerView is set in onCreate, before this receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // refreshPlaybackUi takes from getDuration, so the thumb and the time text
                    // agree.
                    int position = intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to no_track. A real title is blanked while
                // the player is stopped, unless the view already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null) {
                    if (audioService.getPlayerState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = ""; // override status text changes that might have occurred after stop
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lormelin.rayvannynewsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist, keep this screen's shuffle and repeat modes, and hand the list to the service;
     * NOT_LOADED starts an expansion instead; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as playing this
                // screen's list when it has no playlist or one that isSameAs the old list, and
                // only then is it given the new instance below.
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap because getRepeatMode and getShuffleMode fall back to the
                // playlist's own fields when no preferences are available, and the loaded list
                // must not replace the user's choices.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio351141_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Copies the service's current index and player state onto the new list before
                    // it is shown, so the row being played stays marked.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here; expandPlaylist already sends
                    // SAVE_AFTER_EXPANDING with its request.
                    savePlaylist();

                    // startIndex is reset to 0 each time this screen hands the service a playlist,
                    // the same as in playTrack and onClick.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the track resources are expanded instead, and
                // the spinner starts until PLAYLIST_EXPANDED or an error arrives.
                expandPlaylist();

            } else if ("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio351141_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so every expansion result stops the
                // spinner that expandPlaylist started.
                stopRefreshSpinner();

            } else if ("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error affects this screen, by stopping the spinner; save
                    // and load errors are ignored. valueOf throws when the status name is not a
                    // PlaylistManagerStatus.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, taking over the service's current index and
     * player state when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done before the service is bound or without a new list. When the service has
        // no playlist, the new list is installed without an index or a player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list matches the current one, the new list keeps its own
                // index. Otherwise the service must hold a list that isSameAs the new one, or
                // nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. If not, that item is looked up in the new list, first as
                    // an item and then by its URI; for example, an index of 3 whose current item
                    // now sits at 5 becomes 5.
                    int servicePlaylistIndex = servicePlaylist.getIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        // Try to find currently playing index using service's URI
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentAudioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // Update the index if it is valid
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setIndex(servicePlaylistIndex);
                    }
                }
                // Copied whenever the service has a playlist and the new list was not rejected
                // above, so savePosition later stores the service's real state for this list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds "title (album, artist, station)" with the empty parts skipped and the URI appended
     * when the item shows it. For example, title "Song" with no album, artist "A" and station "S"
     * gives "Song (A, S)"; an item with no title gives its bare URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String station = item.station;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasStation = station != null && station.length() > 0;

                // The brackets are added only when at least one of album, artist or station is
                // present, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasStation) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasStation) {
                            title += ", " + station;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasStation) {
                            title += ", " + station;
                        }
                    } else {
                        if (hasStation) {
                            title += station;
                        }
                    }
                    title += ")";
                }

                String uri = item.uri;
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }

                nowPlayingText = title;

            } else {
                // An item without a title falls back to its URI alone, without album, artist or
                // station.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Formatted through listening_to; a null item, or one with no title and no URI, gives ""
        // so that callers fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The pending fields hold a ringtone request while a permission answer is awaited; -1 means
     * none is pending. pendingRingtoneType holds the menu code 1, 2 or 3, not the ringtone type
     * passed to setRingtone.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Looked up once in onCreate from AppNames; the share actions use it to name the app when no
     * track text is available.
     */
    int appNameRes = -1;

    /**
     * Stores the request first, then either asks for storage permission and returns, leaving the
     * pending fields for onRequestPermissionsResult, or sets the ringtone at once and clears them.
     * The menu code doubles as the permission request code.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog explains the request first
            // and only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio351141.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK drops the pending request, so a
                                        // later permission result cannot set a ringtone the user
                                        // declined.
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
            // Returning here keeps the pending fields for the permission callback, which clears
            // them when it runs.
            return;

        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1: {
                    setRingtone(itemIndex, 1);
                    break;
                }

                case 2: {
                    setRingtone(itemIndex, 2);
                    break;
                }

                case 3: {
                    setRingtone(itemIndex, 4);
                    break;
                }
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The last text passed to setTrackTitle. It is compared with no_track to decide whether a
     * title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    /**
     * The feature switches below gate the context menu entries and the share action; they start
     * enabled and this class never changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility the next blink tick applies; each tick flips it, so the time text shows and
     * hides in turn.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int lastRotation = -1;
    private Playlist playlist;
    /**
     * One toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * The track info fields below hold the contents of dialog 2. showTrackInfo fills them and
     * onSaveInstanceState stores them, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch; it is cancelled when its progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * knows a fetch was pending and asks for fresh playlist data.
     */
    AudioItem gettingTrackInfo;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
     * refreshAdapter or by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Saved and restored under "LastBad7Html"; isNewHtml rejects a URI equal to it.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the spinner is asked for before the options menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; each path
     * that checks it clears it afterwards.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /*
     * ---------- Audio service ----------
     */

    private AudioService audioService;
    /**
     * serviceBinding covers the time between bindService and onServiceConnected, so onStart does
     * not bind twice; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, takes the service from the binder's reference, which can be null, and refreshes
     * the controls. It then gives this screen's list to an idle service, or adopts the service's
     * instance when it holds the same list, and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlayerState() == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list with autoplay off; a service holding a
                // different, non-empty list keeps it, and this screen only shows it as not
                // playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Take over the service's Playlist instance so its index is kept
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance too; otherwise the rows
                        // would go on showing the old list's index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            TrackListAdapter availableAdapter = (TrackListAdapter) adapter;
                            availableAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we need to start playing automatically,
                // start now that we are bound
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Also clears a pending refresh, so one connection starts at most one track.
                    needsPlaylistRefresh = false;

                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The icons are refreshed after the playlist may have been replaced above, so they
            // show the modes now in force.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /*
     * ---------- Audio cache service ----------
     */

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingLoader;
    private CacheSyncTask cacheTask;

    /**
     * Keeps the cache service and asks it to select and load this screen's cache files. A
     * disconnect clears the bound flag and any pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio351141_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * A null or empty message shows nothing. The toast is created once and reused through setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A -1 fgColor means the color is taken from the toolbar theme; if that theme attribute is
     * missing, normalColor keeps its previous value. activeColor is normalColor blended with the
     * toolbar theme, and tints the shuffle and repeat indicators in their off states.
     */
    private void applyColors(int fgColor) {
        int defColor = 0;
        if (fgColor == -1) {
            int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, theme));
                normalColor = defColor;
            }
        } else {
            normalColor = fgColor;
        }

        activeColor = normalColor;
        int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.blendThemeColor(ThemeUtils.getTheme(this, theme), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView curText = (TextView) findViewById(R.id.time_current);
        if (curText != null) {
            curText.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(normalColor);
        }
    }

    /**
     * Only the types 1, 2 and 4 used by setRingtone have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a valid index, a non-live source and telephony
     * for the phone ringtone, then hands the item, folder and type to SetRingtoneService. Each
     * failed check shows a long toast and stops.
     */
    private void setRingtone(int itemIndex, int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite is available from API 23
        boolean hasCapability = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCapability = Settings.System.canWrite(this);
        }
        return hasCapability;
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes from the stored fields. Cancel, back or an
     * outside touch clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lormelin.rayvannynewsongs"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Overridden to process get write settings permission result
        if (request == 50) {
            // If the permission was granted, continue with the pending request,
            // otherwise drop it.
            if (canWriteSettings()) {
                // Both fields must still be set; a dialog that was cancelled or declined has
                // already reset them to -1.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    // Goes on to the storage permission step, which may prompt once more before
                    // the ringtone is set.
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setRingtoneWithPermission and map to types 1, 2 and 4; other
        // codes go to the superclass. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including codes passed on to the superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The view is looked up the first time it is needed and then kept.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track checks and the saved
     * state see the newest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only while the service reference is held and its playlist isSameAs this one; most
     * control updates and receiver work depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A URI counts as new when it is non-null and differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from a metadata task's finish callback; clears the fetch state, then on the handler
     * closes progress dialog 3, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String crlf = System.getProperty("line.separator");
                    // Null or empty metadata leaves just the item's title and an empty stream
                    // section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A fetched title is shown under the item's title after a blank line.
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Listener counts and bitrate are built only for live sources; file tracks
                        // get an empty string, which hides that section in onPrepareDialog.
                        trackInfoShoutcast = !item.source.isLive() ? "" : getString(metadata.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf //
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.totalListeners)
                                + crlf //
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) //
                                + crlf
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf //
                                + getString(R.string.metadata_bitrate, metadata.bitrate); //
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a track's tags; a stream has none, which
                    // hides those rows in onPrepareDialog.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = item.description;

                    // A new info dialog opens at the top; onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current track, in the activity's private preferences; refreshAdapter scrolls back
     * to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }
                    // commit writes synchronously and returns once the values are stored.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's list and the service's, reshuffling on SHUFFLE, then updates
     * the icon, stores PLAYLIST_MODE in getPrefs and shows the toast when one is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is skipped when it has the same content as this playlist,
                // because it may be the same instance that was already shuffled above.
                if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints with normalColor and keeps the current drawable; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores REPEAT_MODE in
     * getPrefs and shows the toast when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS tint with
     * normalColor, while OFF and other values tint with activeColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view's visibility; AudioServiceReceiver starts it on pause
     * and resetBlinker stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the view visible after stopping, so it is not stuck hidden halfway through a blink.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second and reschedules itself only while playing, so the loop ends
     * by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Pause shows only when the player is playing this screen's list; otherwise play shows,
     * including while another list is playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Publishes the playlist to the manager's static slot, then starts its SAVE action with the
     * file name Audio351141_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.action.SAVE", null, this,
                Audio351141_PlaylistManager.class);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351141_playlist.json");
        // Set before starting the service, so the manager has this list when it handles the SAVE
        // request.
        Audio351141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the playlist index, gives the service the playlist and sends the play action with that
     * index. When the adapter has no item or the service reference is null, only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((TrackListAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the title view is looked up again on the next update.
            trackTitleView = null;

            // When not bound yet, binds with the same intent; onServiceConnected then refreshes
            // the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi(); // Refresh now playing status / position current or total time
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        int adapterPosition = index;
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track index and its group id the action code, as set up
        // by onCreateTrackContextMenu.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // The three sound actions first need write-settings access from API 23 on, then
            // storage permission, before setRingtone runs.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {

                            // Falls back to "listening to" the app name when the item gives no
                            // text.
                            String metadataText = buildNowPlayingText(selectedItem);
                            if (metadataText.length() == 0) {
                                metadataText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, metadataText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Show track info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        gettingTrackInfo = selectedItem;
                        showDialog(3); // GetTrackInfo
                    }
                }
                break;

            case 11: // Cache and resume
            {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // load and play intents cannot replace each other.
                        int reqId = IdGenerator.next();

                        final Playlist resumePlaylist = playlist; // Current playlist

                        final String title = cacheItem.title;
                        Intent resumeIntent = new Intent("com.lormelin.rayvannynewsongs.audio.action.PLAY", null, this,
                                AudioService.class);
                        resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", index);
                        resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
                        if (resumePlaylist != null) {
                            resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_ID",
                                    resumePlaylist.id);
                        }
                        resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio351141_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio351141_PlaylistManager.createLoadIntent(this,
                                "Audio351141_playlist.json");
                        resumeIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, reqId, resumeIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: // Cache (don't play immediately)
            {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: // Stop downloading
            {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // Play track
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isSelectable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isSelectable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: // Reset
            {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean refresh = false;
                    if (samePlaylist && playlist.isSelectable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String trackUri = playlist.getUri(index);
                            audioCacheService.setItemProgress(trackUri, 0);
                        }
                        refresh = true;

                    } else {
                        if (audioCacheService != null) {
                            String trackUri = playlist.getUri(index);
                            audioCacheService.setItemProgress(trackUri, 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Clear cache
            {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds an empty playlist with the current modes and publishes it to the manager, then sends
     * the track resource ids and file name to the manager's EXPAND action with
     * SAVE_AFTER_EXPANDING set. The spinner runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio351141_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Audio351141/playlist_822985_681005_351141";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist expandingList = builder.build();
        Audio351141_PlaylistManager.setCurrentPlaylist(expandingList);

        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio351141_track_files);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio351141_track_titles);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio351141_track_descriptions);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio351141_track_types);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351141_playlist.json");
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // When the menu does not exist yet, the flag asks onCreateOptionsMenu to expand the
        // refresh item's action view later.
        startProgressWhenReady = refreshMenuItem == null;
        if (!startProgressWhenReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * requestAgeMillis goes to the manager as the maximum age of the saved playlist: onCreate
     * passes 0 while track info is shown, and a day otherwise.
     */
    private void loadPlaylist(long requestAgeMillis) {
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.action.LOAD", null, this,
                Audio351141_PlaylistManager.class);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351141_playlist.json");
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", requestAgeMillis);
        startService(intent);
    }

    /**
     * The preference file for the shuffle and repeat modes, separate from the activity preferences
     * that savePosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lormelin.rayvannynewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins, with OFF as its default, so the playlist and service fallbacks are
     * reached only when the preferences object is null. valueOf throws when a stored name is not a
     * RepeatMode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatModeValue = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatModeValue == null) {
            if (playlist != null) {
                repeatModeValue = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeValue = audioService.getRepeatMode();
            } else {
                repeatModeValue = RepeatMode.OFF;
            }
        }
        return repeatModeValue;
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default; a stored name that
     * is not a ShuffleMode throws.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleModeValue = ShuffleMode.valueOf(repeatModeName);
        }
        if (shuffleModeValue == null) {
            if (playlist != null) {
                shuffleModeValue = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeValue = audioService.getShuffleMode();
            } else {
                shuffleModeValue = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeValue;
    }

    /**
     * Creates the adapter the first time or points it at the current list, scrolls to the saved
     * row, then plays the pending autoplay track, or track 0 when a refresh is pending. It plays
     * only if the service is stopped, or paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Reset the track list (or create it, if first)
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351141);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter availableAdapter = (TrackListAdapter) adapter;
            if (availableAdapter != null) {
                availableAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start the requested track (or the first one) if the service is loading,
        // or paused on a different playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // For example, with AutoPlayTrack 4 and the service paused on this same list,
                // nothing plays and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (!needsPlaylistRefresh) {
                return;
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Finds the seek bar on each call, since onStop clears it. With the service on this list it
     * sets the maximum, position, times and title and restarts polling; otherwise it resets both
     * times to 0:00 and the title to no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown or it reads
                    // no_track, so newer text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    String progressText;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);

                    String durationText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; only user drags seek, and only while this
                // list is playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * ---------- Click listener ----------
     */

    @Override
    public void onClick(View v) {
        // The click handler tells the buttons apart by view id; the service actions are sent as
        // intents and only when the service reference is set.
        if (v != null) {
            final int id = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getIndex() : 0);
                    intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays another list, prev and next only move this list's index
                // and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL goes to SHUFFLE, and any other mode to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkParent(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int subtitleTextColor) {
        // A -1 title color leaves the controls' background as it is; the subtitle color is always
        // passed on, and a -1 there makes applyColors use the toolbar theme.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(subtitleTextColor);
    }

    private int toolbarColor;
    private int normalColor = 0xdfffffff;
    /**
     * Starts equal to normalColor; applyColors recomputes both.
     */
    private int activeColor = normalColor;

    /**
     * Wires the controls and the list, restores the track info and menu flags, then gets the
     * playlist: expandable lists are loaded through the manager, others are built from resources
     * at once. Nothing is requested while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio351141_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from the music_controls layout.
            // onToolbarSwatchReady looks that id up as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getAppNameRes(this);
        }

        // These flag bits need to be setup before we re-setup the playlist
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time also counts as pending, which makes the
            // playlist load accept no cached age.
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;
        // While the manager is busy, no load or build is started; the playlist then arrives only
        // through PlaylistManagerReceiver.
        if (!Audio351141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio351141_track_types,
                    R.array.Audio351141_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a playlist up to one day old unless track info is being shown
                long requestAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(requestAgeMillis);

            } else {
                // Playlist from the packaged track resources
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = "Audio351141/playlist_822985_681005_351141";
                builder = builder.withTracks(this,
                        R.array.Audio351141_track_files,
                        R.array.Audio351141_track_titles,
                        R.array.Audio351141_track_descriptions,
                        R.array.Audio351141_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio351141_track_types,
                        R.array.Audio351141_track_files);
            }
            // Shows the spinner for an expansion that is already running.
            if (Audio351141_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // A -1 color picks the toolbar theme color until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the references to the service and the
        // pending item before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track info dialog; OK and cancel both clear showingTrackInfo, so
            // onSaveInstanceState then stores false.
            case 2: // Show track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: // Get track info
            {
                // An indeterminate progress dialog shown while metadata loads; cancelling it stops
                // the task, and removeDialog discards it so the next fetch builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section shows its heading, divider and text only when its text is
                // non-empty, and is set to GONE otherwise; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // Restore the saved scroll position
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3: // Get track info
            {
                // Preparing dialog 3 starts the fetch. Live items use StreamMetadataTask, or show
                // empty metadata at once when isNewHtml rejects the URI; asset items are opened
                // from the assets folder; other items use FileMetadataTask with the URI. Each path
                // ends in showTrackInfo or a toast.
                if (gettingTrackInfo != null) {
                    final AudioItem selectedItem = gettingTrackInfo;
                    if (selectedItem.source.isLive()) {
                        if (isNewHtml(selectedItem.uri)) {
                            gettingTrackInfo = selectedItem;
                            MetadataTaskListener trackInfoListener = new MetadataTaskListener() {
                                @Override
                                public void onFinished(TrackMetadata result) {
                                    showTrackInfo(selectedItem, result);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(selectedItem.uri);
                        } else {
                            showTrackInfo(selectedItem, TrackMetadata.empty());
                        }

                    } else {
                        gettingTrackInfo = selectedItem;
                        MetadataTaskListener trackInfoListener = new MetadataTaskListener() {
                            @Override
                            public void onFinished(TrackMetadata result) {
                                showTrackInfo(selectedItem, result);
                            }
                        };
                        if (selectedItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = assetTask;

                            try {
                                String assetFolderName = "";
                                // The asset path is folder + "/" + uri, or just the uri when there
                                // is no folder. For example, folder "songs" and uri "a.mp3" give
                                // "songs/a.mp3". A screen restored before its playlist loads uses
                                // the folder it builds the playlist with.
                                String folder = playlist != null ? playlist.folder : "Audio351141/playlist_822985_681005_351141";
                                if (folder != null && !"".equals(folder)) {
                                    assetFolderName = folder + "/";
                                }
                                assetFolderName += selectedItem.uri;
                                // openFd throws IOException for a missing or compressed asset;
                                // that path clears the fetch state, closes the dialog and shows a
                                // toast.
                                AssetFileDescriptor assetFd = getAssets().openFd(assetFolderName);
                                assetTask.execute(assetFd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.could_not_get_track_info,
                                                    selectedItem.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(trackInfoListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(selectedItem.uri);
                        }
                    }

                } else {
                    // No item to fetch; the close is posted because the dialog is still being
                    // prepared when this runs.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action when there is room, or removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable playlists; otherwise refreshMenuItem stays null,
        // which startRefreshSpinner treats as not ready yet.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode; any shuffle mode other than
        // SEQUENTIAL counts as on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Saves the scroll row, then expands the playlist again.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track: {
                if (playlist != null && playlist.getIndex() != -1) {
                    // Scrolls to the current track; -1 means there is none.
                    layoutManager.scrollToPosition(playlist.getIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE
                        : ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the repeat choice is not applied and the item goes on to the
                // superclass.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The share text comes from the service's current track when it has one, then from
            // this list's current item, and finally from the app name.
            case R.id.share: {
                String metadataText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        metadataText = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (metadataText.length() > 0) {
                            metadataText += " ";
                        }
                        metadataText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getIndex() != -1) {
                    metadataText = buildNowPlayingText(playlist.getCurrent());
                }
                if (metadataText.length() == 0) {
                    metadataText = getString(R.string.listening_to,
                            AppNames.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, metadataText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop, expandable lists are refreshed: a finished expansion is run again, and a
        // saved list is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistManagerStatus loadStatus = Audio351141_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();

            } else if (loadStatus == PlaylistManagerStatus.SAVED) {
                long requestAgeMillis = 86400000L;
                loadPlaylist(requestAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is pending, so onCreate can tell that it was.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog at save time and kept in the field as
        // well.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Binding starts here and finishes asynchronously in playerConnection; serviceBinding
        // blocks a second bind until then.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lormelin.rayvannynewsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.Audio351141.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held now; onServiceConnected
        // refreshes them again once binding completes.
        refreshPlaybackUi();
    }

    private PlayerType sourceType = PlayerType.STREAM;

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio351141_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync task ends its loops at the next item and keeps onPostExecute from
        // redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds while binding is still pending too, so a later onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next start looks them up again, and the spinner is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio351141_activity_title);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id is the action code handled in onContextItemSelected and the item id is the
        // track index. Track info is offered only for a real item, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                final int SHOW_TRACK_INFO = 6;
                menu.add(SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                final int SET_RINTONE = 1;
                menu.add(SET_RINTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                final int SET_NOTIFICATION_SOUND = 2;
                menu.add(SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                final int SET_ALARM = 3;
                menu.add(SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                final int SHARE = 4;
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
