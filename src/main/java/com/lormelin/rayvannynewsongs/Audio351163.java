/*
 * Drives a playlist screen for audio tracks: a list of tracks, a bar of play, pause, previous,
 * next, shuffle, repeat and seek controls, and a per-track context menu for track info, sharing,
 * cache actions and setting a track as ringtone, notification or alarm sound. Playback is
 * delegated to a bound AudioService, whose local broadcasts update the controls. Playlist loading,
 * expansion and saving go through the Audio351163_PlaylistManager service, which hands playlists
 * back through its static current-playlist slot and answers with broadcasts. onStart binds and
 * registers receivers, while onStop saves, unbinds and unregisters them. Shuffle and repeat
 * choices persist in shared preferences.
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the track adapter's selection
 * and context-menu listener, so taps on list rows arrive in onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio351163 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
    private static boolean firstRun = true;

    /**
     * One checker is shared by every instance of the screen; isParentReachable hands it this
     * activity and the "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart registers the audio, ringtone and playlist receivers with it
     * and onStop unregisters them, so onCreate must have run before any receiver is registered.
     */
    private LocalBroadcastManager localBroadcast;

    private CacheSyncTask cacheTask;                    // Asynchronous task to sync cache service with playlist

    /**
     * Background colour last received in onToolbarSwatchReady, painted onto the music controls
     * container so the control bar matches the toolbar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to tell whether a real title is showing, and it
     * survives recreation through the saved instance state.
     */
    private String statusText;
    /**
     * Service obtained through the binder in onServiceConnected and dropped in onDestroy. While it
     * is null, play, pause and stop do nothing, and previous, next and sharing fall back to this
     * screen's own playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection delivers its service and cleared when that connection drops.
     */
    private boolean cacheBound;
    /**
     * Cache service delivered by cacheConnection. When it is null, download and delete actions
     * from the context menu start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type awaiting a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
     * same number is the request code of the runtime storage-permission request, which lets
     * onRequestPermissionsResult map its answer back to a RingtoneManager type.
     */
    private int pendingSoundType = -1;
    /**
     * Track whose sound is awaiting permission, or -1. It is set together with pendingSoundType
     * and cleared with it on the refusal, cancel and completion paths.
     */
    private int pendingTrackIndex = -1;

    /**
     * String resource of the app name, -1 until onCreate looks it up; share text falls back to it
     * when no track title is available.
     */
    int appNameRes = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    boolean showingTrackInfo;               // Flag indicating whether track info dialog is being shown
    View trackInfoView;                     // View containing track info
    int trackInfoScrollY;                   // Y-scroll of track info
    String trackInfoTitle;                  // Track title
    String trackInfoAlbum;                  // Album name
    String trackInfoArtist;                 // Track artist
    String trackInfoYear;                   // Album release year
    String trackInfoShoutcast;              // Shoutcast metadata
    String trackDescription;                // Track description
    AudioItem pendingItem;                  // Item we're getting track info for
    MetadataTask metadataTask;              // Task that gets track metadata
    volatile String lastBadHtml;               // Stream URI whose status page failed most recently
    /**
     * A single Toast reused by showToast, so a quick series of shuffle or repeat taps replaces the
     * text of one toast rather than queuing several.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons, the title and times, and for shuffle or
     * repeat while on. applyThemeColors replaces the starting value once the theme or toolbar
     * colours are known.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while off. applyThemeColors sets it to a blend of the toolbar
     * theme and activeColor, or to activeColor itself when no toolbar theme is found.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding = false;
    /**
     * These switches control which context-menu entries are added and whether their handlers act;
     * all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean shareInMenu = true;

    /*
        Playlist manager related variables
    */
    private boolean playlistExpandable;     // Flag that indicates whether playlist can be auto-expanded using playlist manager
    private boolean refreshPending;         // Flag that indicates whether to play the first track once the playlist is ready

    /*
        Toolbar related variables
    */
    protected RecyclerView recyclerView;
    /**
     * Used by refreshAdapter to restore the saved scroll position, by savePlaylistState to record
     * the first fully visible row, and by the go-to-current-track menu item.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;       // Reference to playlist refresh menu item in toolbar
    private boolean progressActive;         // Flag that indicates that refresh progress should start once the menu item exists
    private boolean needsRefresh;           // Flag that indicates that the refresh menu item is shown

    /*
        Music display related variables
    */
    private TextView trackTitleView;
    private boolean blinkVisible = false;   // Flag that indicates time is visible when blinking

    /*
        Playlist related variables
    */
    private Playlist playlist;              // Active playlist for this activity
    private int autoPlayTrack = -1;         // Index of track that should begin playing automatically

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingTask;

    /**
     * Created with the activity on the main thread. Metadata callbacks and asset-open failures
     * post their dialog work here so removeDialog and showDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;                  // True if retaining activity data

    /*
        Music control related variables
    */

    private SeekBar seekBar;
    /**
     * These views are looked up on first use by the methods that write to them, and each of those
     * methods tolerates a layout where the view is missing.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Formats an AudioItem into text that can be shared
    private String buildNowPlayingText(AudioItem item) {
        // The share text is the title, then an optional parenthesised part of album, artist and
        // station separated by commas, then the URI when the item shows it, all wrapped in the
        // listening_to string. Example: title Song, album Live, artist Band and an empty station
        // give Song (Live, Band); artist Band and station Radio with no album give Song (Band,
        // Radio). text starts empty, so a null item, or one lacking both title and URI, returns
        // the empty string and the caller can substitute the app name.
        String text = "", audioName;

        if (item != null) {
            audioName = item.title;
            if (audioName != null && audioName.length() > 0) {
                String album, artist, date;
                boolean hasAlbum, hasArtist, hasDate;

                // Capture the album, artist, and date values in local variables for multithread safety
                album = item.album;
                artist = item.artist;
                // The third part of the parenthesis comes from the item's station field, although
                // the local is called date.
                date = item.station;

                // Set Boolean flag for the presence of each item
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasDate = date != null && date.length() > 0;

                // Build album/artist/year string
                if (hasAlbum || hasArtist || hasDate) {
                    // The parentheses are written only when at least one of the three parts is
                    // present, so a bare title stays without brackets.
                    audioName += " (";

                    if (hasAlbum) {
                        // Append album to text if available
                        audioName += album;

                        if (hasArtist) {
                            // Append artist to text if available, with leading comma
                            audioName += ", " + artist;
                        }

                        if (hasDate) {
                            audioName += ", " + date;
                        }
                    }
                    else {
                        if (hasArtist) {
                            // Append artist to text if available
                            audioName += artist;

                            if (hasDate) {
                                audioName += ", " + date;
                            }
                        }
                        else if (hasDate) {
                            audioName += date;
                        }
                    }

                    audioName += ")";
                }

                // When showsUri is true, the item's address follows the title part after a single
                // space.
                if (item.showsUri()) {
                    // Append the stream address
                    if (audioName.length() > 0) {
                        audioName += " ";
                    }
                    audioName += item.uri;
                }

                text = audioName;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the bare URI is used, with no parenthesised part.
                text = item.uri;
            }
        }

        if (text.length() > 0) {
            // A null item, or one with no title and no URI, stays "" so that callers fall back to
            // the app name.
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Receives the playback service binding. On connection it refreshes the controls, resumes
     * blinking for a paused track of this playlist, reconciles this screen's playlist with the
     * service's, starts any requested autoplay, and finally repaints the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef leads to the
            // AudioService; any other binder class throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff below, so at this point the controls reflect
            // whatever the service was already playing.
            updatePlaybackUi();

            // A paused track of this playlist shows its current time blinking, the same cue the
            // Paused broadcast starts.
            if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this screen's list
                    // with autoplay turned off, so binding alone does not start sound.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        // Hand our current playlist over to audio service if it doesn't have one
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                    }
                    else {
                        // Audio service already has a playlist

                        // Check that playlists are equivalent
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            // Synchronize to playlist in service
                            playlist = audioServicePlaylist;
                            // Having adopted the service's instance, index and state changes made
                            // by the service show in this screen's list and adapter. When the two
                            // playlists differ, the service keeps its own and isPlaybackOfPlaylist
                            // stays false for this screen.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // Play a track if it should be playing automatically
                    if (autoPlayTrack >= 0) {
                        // A track index from the launching intent wins over a pending refresh, and
                        // both markers are cleared so a later reconnection does not start playback
                        // again. Example: AutoPlayTrack 4 plays track 4 even if refreshPending is
                        // true.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Update music controls icons
            updateShuffleIcon(getShuffleMode());
            // Both indicators are drawn from the modes saved in preferences rather than from the
            // service.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Turns broadcasts from the playback service into control updates: state changes, position
     * ticks, now-playing text and errors. Every broadcast is ignored while the service is playing
     * a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackOfPlaylist()) {
                // Intent came from a service with a different playlist
                return;
            }

            if ("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateText = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.STATE");
                intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant; valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateText);

                switch (playerState) {
                    // Preparing marks the start of a new item: its title is shown, the pause
                    // button replaces play, blinking stops, and the time resets to zero before the
                    // first position tick.
                    case Preparing:

                        // Display item title only when preparing to play a new item
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing runs the full refresh, which sets the seek range and duration and
                    // starts the one-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Stopped:

                        // onStop drops the cached seek bar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Only clear the track text if it had previously been set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position shown but makes the current time blink until
                    // playback resumes or stops.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are repainted after each state change so the list can mark the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position uses the same units as the duration set as the seek bar's
                // maximum and as TimeFormat.format.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Text from the service replaces the title, except that a stopped service showing
                // a real title blanks it, and empty or missing text shows no_track. Example: with
                // the service stopped and statusText Song, incoming text Song gives an empty
                // title, while incoming empty text gives no_track.
                String text = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lormelin.rayvannynewsongs.broadcast.ERROR".equals(action)) {
                // An error message from the service takes the title line; an error broadcast
                // without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * this screen's, keeps the user's repeat and shuffle modes, and goes to the audio service and
     * the adapter. A failed load triggers expansion from the bundled resources, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean synchronizePlaylist = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;

                // Evaluated as no service, or a service whose non-null playlist differs from this
                // screen's, because && binds tighter than ||. Example: a service holding no
                // playlist keeps synchronizePlaylist true, so the loaded list is handed over
                // below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    synchronizePlaylist = false;
                }

                // Save repeat/shuffle state
                repeatMode = getRepeatMode();
                // Both modes are captured before the playlist is swapped and written onto the
                // loaded one, so settings stored in the playlist file do not override the modes
                // the user chose.
                shuffleMode = getShuffleMode();

                // Get local reference to playlist in playlist manager
                loadedPlaylist = Audio351163_PlaylistManager.getCurrentPlaylist();

                // The manager service and this screen exchange playlists through that static slot,
                // which savePlaylist and expandPlaylist also write before starting the service.
                if (loadedPlaylist != null) {
                    // Replace local playlist with copy loaded by playlist manager
                    playlist = loadedPlaylist;

                    // Restore repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the playlist over while carrying the
                    // service's current track. The synchronizePlaylist block below hands it over
                    // again when the earlier check allowed it, and the list is then written back
                    // to disk with the restored modes.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist to disk
                    savePlaylist();

                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }
            else if ("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand list if unable to load from playlist file
                expandPlaylist();
            }
            else if ("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handoff as a load, without a save here because expandPlaylist asks the
                // manager to save after expanding, and ending with the refresh spinner stopped. A
                // PLAYLIST_NOT_LOADED reply leads here, since it starts an expansion.
                boolean synchronizePlaylist = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                Playlist loadedPlaylist;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    synchronizePlaylist = false;
                }

                // Save repeat/shuffle state
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get local reference to playlist in playlist manager
                loadedPlaylist = Audio351163_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Replace local playlist with copy loaded by playlist manager
                    playlist = loadedPlaylist;

                    // Restore repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when no playlist came back, so the spinner does not keep running
                // after a failed expansion.
                hideRefreshProgress();
            }
            else if ("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistManagerStatus constant, and valueOf throws for
                // any other string. Load and save errors change nothing on screen; an expansion
                // error only stops the spinner.
                String status = intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);

                    switch (managerStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. With a service but no service
        // playlist, the new list is handed over directly with no index carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // matches is checked against this screen's playlist field, which the receiver has
                // already set to newPlaylist before calling here. Only when it does not match is
                // the service's current track carried onto the new list, and that requires the
                // service's list to be the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI. Example: service index 3 but playing item
                    // X, which sits at 5 in the new list, gives index 5.
                    int trackIndex = servicePlaylist.getIndex();

                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index the new list rejects, such as -1, leaves the new playlist's own
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setIndex(trackIndex);
                    }
                }

                // The new list takes the service's player state, so it reports the same playback
                // state the service is in.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startIndex is reset to 0 right after setPlaylist, as at the other setPlaylist calls
            // in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Save playlist to local storage
    private void savePlaylist() {
        // The playlist itself travels through the manager's static slot, not the intent, so the
        // slot is filled before startService; the intent carries only the file name.
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.SAVE", null, this, Audio351163_PlaylistManager.class);

        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351163_playlist.json");
        Audio351163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Load playlist from local storage
    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis goes to the manager with the file name. Callers here pass 86400000, which
        // is 24 hours, or 0. This screen listens for the answer as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.LOAD", null, this, Audio351163_PlaylistManager.class);

        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351163_playlist.json");
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Displays dialog with track metadata
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Ends a metadata fetch by clearing the task and pending item. Then, on the UI thread, it
        // removes the progress dialog, fills the track info fields from the item and metadata, and
        // shows the track info dialog, whose content onPrepareDialog builds from those fields.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata trackData = metadata;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the managed progress dialog is rebuilt
                    // by onCreateDialog the next time it is requested.
                    removeDialog(3);

                    // Without metadata only the item's title is shown, and the Shoutcast section
                    // stays empty.
                    if (trackData == null || trackData == TrackMetadata.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        String shoutcastMetadata;

                        // A stream title is shown under the item title after a blank line.
                        // Example: item Radio One and metadata title Song give Radio One, an empty
                        // line, then Song.
                        if (trackData.getTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newline + newline + trackData.getTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }

                        // Generate shoutcast metadata
                        shoutcastMetadata = getString(trackData.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline;
                        // Five lines of listener statistics follow: online status (where an online
                        // value of 0 reads as offline), current over total listeners, peak,
                        // maximum, and bitrate.
                        shoutcastMetadata += getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.totalListeners) + newline;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newline;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, trackData.maxListeners) + newline;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, trackData.bitrate);

                        // The statistics are kept only for live sources; for other items the
                        // section is left empty and hidden.
                        trackInfoShoutcast = finalItem.source.isLive() ? shoutcastMetadata : "";
                    }

                    // Artist, album and year come from a track's tags; a stream has none, so those
                    // dialog sections stay hidden for it.
                    trackInfoArtist = trackData != null ? trackData.artist : "";
                    trackInfoAlbum = trackData != null ? trackData.album : "";
                    trackInfoYear = trackData != null ? trackData.year : "";
                    trackDescription = finalItem.description;
                    // A dialog filled by a new fetch opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The flag is raised before showDialog because onPrepareDialog fills the view
                    // only while it is set.
                    showDialog(2);

                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Applies a sound type once the storage permission is there. Without it, either a rationale
     * dialog or a direct request is shown and the method returns with the arguments left pending;
     * a grant is completed in onRequestPermissionsResult. With it, the track is set at once and
     * the pending values are cleared.
     */
    private void setSoundAfterPermission(int type, int trackIndex) {
        // Save arguments for later
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the user confirms first. OK sends the permission
            // request, while Cancel, any other button or backing out forgets the pending sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener alertListener;
                DialogInterface.OnCancelListener cancelListener;

                alertListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType holds the type saved above, so it serves as the
                                // request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio351163.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Returns right after showing the dialog; the listeners above finish the work.
                showConfirmDialog(getString(R.string.file_save_permission_request), alertListener, cancelListener);
                return;
            }
            else {
                // No explanation needed, request permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                // The direct request also uses the type as its code, and the grant resumes in
                // onRequestPermissionsResult.
                return;
            }
        }

        // Permission already granted
        // Set sound immediately
        switch (type) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending values.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear values
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Connection for the cache service. On connect it records the service, selects the cache file
     * and then requests this screen's cache data load, in that order. On disconnect it clears the
     * bound flag and the pending task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            // Request cache data load
            cacheService.requestLoad("Audio351163_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. The timer is started
     * when playback of this playlist is paused and stopped by stopTitleBlink, which also leaves
     * the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the time and the next shows
                // it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps whatever drawable the button has;
     * every other mode restores the shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, the service's playlist, the indicator and
     * preferences, and shows the message if one is given. Turning shuffle on shuffles this
     * screen's list straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (serviceList != null) {
            // Update service playlist shuffle mode
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Check if service should be reshuffled
                boolean reshuffle = true;

                // The service list is reshuffled unless it has the same content as this screen's
                // playlist, which was just shuffled above; with no local playlist it is always
                // reshuffled.
                if (playlist == null) {
                    // No playlist
                }
                else if (serviceList.isSameContent(playlist)) {
                    // Service playlist is same as selected playlist - don't reshuffle
                    reshuffle = false;
                }

                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }

        // Update shuffle icon
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by constant name under PLAYLIST_MODE, which getShuffleMode reads back;
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0) {
            // Menu selections pass null and so change the mode silently, while indicator taps pass
            // a confirmation message.
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint; ONE_TRACK uses
     * its own drawable with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is pushed to the service and to this screen's playlist, then drawn and stored
     * under REPEAT_MODE for getRepeatMode. As with shuffle, a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat icon
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog by back or an outside touch reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * The toast is created once with empty text and then reused; empty or null messages are
     * ignored.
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
     * The pause button shows only when playback is active and the service is playing this screen's
     * playlist; otherwise play shows. When both buttons exist, exactly one of them is visible
     * after a call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usePlaying = isPlaying && isPlaybackOfPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI never counts as new. Any URI other than the last one that failed does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used before setting a sound when the app may not write system settings. After confirmation
     * it opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks; refusing or cancelling clears the pending sound.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Save to pending variables
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lormelin.rayvannynewsongs"));

                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Sets activeColor from the given text colour, or from the toolbar theme when -1 is passed,
     * derives inactiveColor, then tints the controls. Example: -1 with a toolbar theme makes
     * activeColor the theme's text colour, a passed colour is used as is, and -1 with no theme
     * keeps the previous activeColor.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            // No primary text color specified
            // Apply theme mapping
            int themeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                // Get recommended text color for this theme
                primaryTextColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, themeResId));
                activeColor = primaryTextColor;
            }
        }
        else {
            // Use specified text color
            activeColor = primaryTextColor;
        }

        // inactiveColor defaults to activeColor and is blended toward the toolbar theme when that
        // theme resolves.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.blendThemeColor(ThemeUtils.getTheme(this, themeResId), activeColor);
        }

        // Apply color to each icon on screen
        ImageView icon;

        // Set colors for controls
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackName = (TextView)findViewById(R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(activeColor);
        }

        TextView timeIndex = (TextView)findViewById(R.id.time_current);
        if (timeIndex != null) {
            timeIndex.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted as off here; updateShuffleIcon and updateRepeatIcon switch
        // them to activeColor when on.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, the
     * item not live, and a phone for ringtones. The first failure shows a toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // External storage is available
            AudioItem audioItem;

            if (playlist != null) {
                // Retrieve selected audio item from playlist
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {

                    // Disable action if click target is a live stream
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set on devices with a phone
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Display ringtone setting error message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row taps with a negative index are ignored; others start playback through playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        // Track how many times user listens to tracks
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * dialog and status state, and reads the autoplay request. It then loads the playlist, builds
     * it, or waits for it, depending on what the manager is doing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio351163_activity_title);

        // Inflate player controls
        ViewStub stub;
        // The controls come from a ViewStub; NO_ID makes the inflated root keep the id defined in
        // the controls layout itself.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners for playback buttons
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

        {
            ImageButton button;

            button = (ImageButton) findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }

            button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // Set up track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getAppNameRes(this);
        }

        // Set when a track info dialog or fetch is being restored; it turns the load's maximum age
        // from 24 hours into 0.
        boolean trackInfoExists = false;

        /*
            Restore saved values, if any
        */
        if (savedInstanceState != null) {
            trackInfoExists = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoExists;

            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the screen was saved comes back as a pending item,
            // which counts as track info existing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoExists = true;
            }

            // Get metadata retrieved previously
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown immediately, before the service connects and possibly
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
            Get track to start playing automatically, if any
        */
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no autoplay. A non-negative index is consumed by whichever of
            // onServiceConnected or refreshAdapter first finds both a playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        /*
            Load playlist and automatically expand if no saved playlist exists
        */

        refreshPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file and a
        // non-expandable one is built right away from the resource arrays. If the manager is still
        // busy, nothing new is started and the playlist is left to the manager's reply broadcast.
        if (!Audio351163_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio351163_track_types, R.array.Audio351163_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoExists ? 86400000L : 0L);
            }
            else {
                /*
                    No autoexpand
                */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The built list uses the same folder, modes and class-name playlist id that
                // expandPlaylist gives the manager.
                builder.folder = "Audio351163/playlist_822985_681005_351163";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio351163_track_files, R.array.Audio351163_track_titles, R.array.Audio351163_track_descriptions, R.array.Audio351163_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = this.getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // Playlist exists on disk
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the expansion flags; a restored screen keeps the
                // values saved with its state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio351163_track_types, R.array.Audio351163_track_files);
                needsRefresh = playlistExpandable;
            }

            // An expansion still running shows the spinner, or marks it to start once the refresh
            // menu item exists.
            if (Audio351163_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running metadata fetch and clears its pending item before the screen goes away,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only while it plays this playlist, and otherwise only move this
     * screen's selection. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view != null) {
            viewId = view.getId();
        }
        else {
            return;
        }

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service every time, then asks it to
                // play the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getIndex() : 0);
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlaybackOfPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Select previous track on this playlist or display Toast indicating that there is no playlist
                if (playlist != null) {
                    // Without service playback of this list, only the highlighted row moves and
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaybackOfPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Select next track on this playlist or display Toast indicating that there is no playlist
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggle between Off and Shuffle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Show confirmation and turn on shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Show confirmation and turn off shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles through Repeat-off, Repeat-single, Repeat-all
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycle order: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; setAsSound, its caller, receives only the three RingtoneManager
     * types.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        name = getString(resId);

        return name;
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the track current. Then, when the adapter has an item there and the service is known,
     * it hands the playlist to the service with autoplay off and sends a play intent for that
     * index. If the service is not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        TrackListAdapter adapter;
        AudioItem selectedItem;

        // If playlist is loaded, mark track as current and retrieve it
        selectedItem = null;
        if (playlist != null) {
            playlist.setIndex(trackIndex);
        }

        adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // With no adapter, or no item at that index, nothing is sent to the service; only the
            // playlist's index has changed.
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (selectedItem != null && audioService != null) {

            // Hand the playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Force title to be set on state change even if it was set previously
            trackTitleView = null;

            // The play intent doubles as the bind intent, and serviceBinding stops onStart from
            // binding again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the menu for one row. Each entry's item id is the track index, and its group id
     * selects the action: 6 for track info, and 1 to 4 for ringtone, notification, alarm and
     * share. onContextItemSelected reads both ids back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The item id carries the track index and the group id the action. Group 6 opens track info, 1
     * to 4 set sounds or share, and 11 to 19 play, pause, stop, rewind and manage cached
     * downloads; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track, so the base class handles it.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                Intent intent = null;

                switch (groupId) {
                    case 1:
                        // Set item as ringtone
                        if (ringtoneEnabled) {
                            // Write access to system settings is checked before the storage
                            // permission. When it is missing, the settings request takes over and
                            // setSoundAfterPermission runs later from onActivityResult.
                            if (canWriteSettings()) {
                                setSoundAfterPermission(1, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        // Set item as notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(2, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        // Set item as alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(3, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        // Share item
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);

                                if (audioItem != null) {
                                    // The share text falls back to the app name when the item has
                                    // neither a title nor a URI.
                                    String text = buildNowPlayingText(audioItem);

                                    // Use app name if no title available
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppNames.getAppName(this, appNameRes));
                                    }

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Group 11 downloads the item and plays it afterwards. A pending
                            // intent that starts AudioService with PLAY for this track is handed
                            // to the download as its completion action. It carries the playlist
                            // id, the manager prefix, the title, and a nested pending intent that
                            // reloads the playlist file. Live and non-cacheable items do nothing.
                            case 11:
                                // Cache item and play it when the download is done
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        // Fresh request codes from IdGenerator give this
                                        // completion intent and the nested load intent their own
                                        // identities, so they are not merged with pending intents
                                        // made for other downloads.
                                        int requestCode = IdGenerator.next();

                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent loadIntent;
                                        PendingIntent completionIntent;

                                        Intent playIntent = new Intent("com.lormelin.rayvannynewsongs.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio351163_PlaylistManager.getPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TITLE", title);
                                        }

                                        // Build playlist load intent
                                        loadIntent = Audio351163_PlaylistManager.createLoadIntent(this, "Audio351163_playlist.json");
                                        playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        completionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (completionIntent != null) {
                                            // A connected cache service gets the download
                                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY
                                            // true carries the completion action to
                                            // AudioCacheService.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, completionIntent);
                                            }
                                            else {
                                                Intent downloadIntent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT", completionIntent);

                                                startService(downloadIntent);
                                            }
                                            // This break leads to the analytics calls after the
                                            // inner switch and then returns true.
                                            break;
                                        }

                                        // Reached only when no completion pending intent could be
                                        // made.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;

                            // Group 12 downloads without playing, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                // Cache item in background without playing
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);

                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);

                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;

                            // Cancelling a download needs a connected cache service; without one
                            // the tap is consumed silently.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);

                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;

                            // Groups 14 and 15 both play the track and then reach the analytics
                            // calls.
                            case 14:
                            case 15:
                                playTrack(trackIndex);
                                break;

                            case 16:
                                // Pause only if the selected item is the current item of the service's playlist
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(trackIndex)) {
                                    // startIndex and autoplay are reset before the intent, as in
                                    // playTrack.
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;

                            case 17:
                                // Stop only if the selected item is the current item of the service's playlist
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;

                            case 18:
                                // Rewind the item to its start
                                if (audioService != null && playlist != null) {
                                    boolean invalidate = false;

                                    // When the service plays this list and the track is
                                    // selectable, playback seeks to 0 and the cached progress is
                                    // reset too. Otherwise only the cached progress is reset,
                                    // which needs the cache service.
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(trackIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                        }

                                        invalidate = true;
                                    }
                                    else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                        invalidate = true;
                                    }

                                    if (invalidate) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;

                            // Group 19 removes the cached copy, either directly or through a
                            // DELETE intent to AudioCacheService.
                            case 19:
                                // Delete cached file
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);

                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(audioItem.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;

                            default:
                                return super.onContextItemSelected(item);
                        }

                        // Track play from context menu
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null) {
                // Track info option tapped
                AudioItem selectedItem = playlist.getItem(trackIndex);

                // Group 6 stores the chosen item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the metadata fetch.
                if (selectedItem != null) {
                    selectedItem.source.isLive();

                    // Store selected item and show progress dialog
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /*
        Returns true if current playback item is in current playlist, otherwise false
    */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Two managed dialogs are built here: 2 shows track info from the trackInfo fields, and 3 is
     * the indeterminate progress shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so saved state does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a fetch only when one is running;
                        // with no task the fields are left alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the fields each time it is shown. Dialog 3 starts a fetch for
     * pendingItem each time it is prepared, choosing a stream, asset or file reader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section of heading, divider line and text is shown only when its field is
                // non-empty and hidden otherwise; the title alone falls back to
                // track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        View heading;
                        View paragraph;

                        text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Artist info appears between title and album info
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        paragraph = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Album info appears between artist info and release year
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        paragraph = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Release year info appears between album info and Shoutcast metadata
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        paragraph = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast metadata appears between release year info and description
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        paragraph = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Description appears last
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        paragraph = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackDescription);
                                text.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (paragraph != null) {
                                paragraph.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                    }
                }

                break;

            case 3: {
                // Get metadata for this track
                AudioItem selectedItem = pendingItem;

                // With no pending item, the progress dialog is removed through the handler further
                // down.
                if (selectedItem != null) {
                    final AudioItem finalItem = selectedItem;

                    // Live items read the stream's status page for metadata; other items read tags
                    // from a bundled asset or a file.
                    if (selectedItem.source.isLive()) {
                        // A stream is fetched unless its status page failed last time; asking
                        // again for that stream shows the dialog with empty metadata.
                        if (isNewHtml(selectedItem.uri)) {
                            // Kept set while the fetch runs, so onSaveInstanceState stores it.
                            pendingItem = selectedItem;

                            MetadataTaskListener listener = new MetadataTaskListener() {
                                @Override
                                public void onFinished(TrackMetadata metadata) {
                                    // Recorded only when the status page failed, so a stream that
                                    // answered is fetched again next time.
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBadHtml = finalItem.uri;
                                    }

                                    // Display metadata on screen
                                    showTrackInfo(finalItem, metadata);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            // Stored so that cancelling the progress dialog or onDestroy can
                            // cancel it.
                            metadataTask = task;
                            task.execute(selectedItem.uri);
                            return;
                        }

                        // A stream whose page failed last time opens the dialog with empty
                        // metadata without another request.
                        showTrackInfo(selectedItem, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = selectedItem;

                    MetadataTaskListener resultListener = new MetadataTaskListener() {
                        @Override
                        public void onFinished(TrackMetadata metadata) {
                            // Display metadata on screen
                            showTrackInfo(finalItem, metadata);
                        }
                    };

                    // Assets are opened relative to the playlist folder. Example: folder F and uri
                    // t.mp3 open F/t.mp3, while an empty or null folder opens t.mp3.
                    if (selectedItem.isAsset()) {
                        // Item bundled in the app's assets
                        AssetMetadataTask task = new AssetMetadataTask(resultListener);
                        metadataTask = task;

                        try {
                            String assetName = selectedItem.uri;
                            // A screen restored before its playlist loads uses the folder it
                            // builds the playlist with.
                            String playlistFolder = playlist != null ? playlist.folder : "Audio351163/playlist_822985_681005_351163";
                            String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetName : assetName;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then shows the dialog with empty metadata.
                            task.execute(getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(finalItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item is read as a file by its URI.
                    FileMetadataTask task = new FileMetadataTask(resultListener);
                    metadataTask = task;
                    task.execute(selectedItem.uri);
                    return;
                }

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu and either pins or removes the share item. It keeps the refresh
     * item only while needsRefresh is set, and restarts the refresh spinner if it was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Show action bar item
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set item icon
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share option from menu
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is what showRefreshProgress and hideRefreshProgress act on; removing the
        // item leaves it null, so they only record the flag.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            /*
                Restart animated progress, if expanding list
            */
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes before the menu is
     * shown; any shuffle mode other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_off;

                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                int itemId = R.id.repeat_mode_off;

                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                repeatModeMenuItem = repeatModeMenu.findItem(itemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu: stop, the three repeat modes, shuffle on and off, jumping to the
     * current track, sharing what is playing, and refreshing the list by expansion. Items not
     * marked handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop is sent to the service when there is one, and the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.repeat_mode_single:
                // Repeat choices need a playlist; without one the item falls to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // Index -1 means there is no current track, which is reported with a toast.
                if (playlist != null && playlist.getIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.share:
                {
                    Intent intent;
                    String text = "";

                    // Share text comes from the service's track when it has one, adding the stream
                    // address when the item shows its URI. Otherwise it comes from this screen's
                    // current item, and failing that from the app name. A title equal to no_track
                    // is not shared.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTitle();
                        AudioItem audioItem;

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }

                        // Append current URL if playlist item is a stream
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.showsUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrent());
                    }

                    // Use app name if no text available
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppNames.getAppName(this, appNameRes));
                    }

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.refresh:
                /*
                    Save list position,
                    expand playlist
                */
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shuffle and repeat live in this named preferences file, separate from the activity-private
     * file from getPreferences that holds the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.lormelin.rayvannynewsongs.AudioActivity", Context.MODE_PRIVATE);

        return preferences;
    }

    // Load repeat mode from shared preferences if available; use playlist value if not available
    private Playlist.RepeatMode getRepeatMode() {
        // The preference read supplies OFF when the key is missing, and valueOf throws for a
        // stored name that matches no constant. The playlist, service and OFF fallbacks below
        // apply only if no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        String mode;

        if (preferences != null) {
            mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            // Get the current repeat mode
            if (playlist != null) {
                // Fetch repeat setting from playlist
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // Use default repeat mode "off"
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat: SEQUENTIAL when nothing is stored, and the playlist, service and
        // SEQUENTIAL fallbacks only without a preferences object.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String mode;

        if (preferences != null) {
            mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            // Get the current shuffle mode
            if (playlist != null) {
                // Fetch shuffle setting from playlist
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Use default shuffle mode "sequential" (or off)
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Update adapter, position list as needed
    private void refreshAdapter() {
        // Creates the adapter on the first call or gives the existing one the current playlist,
        // then scrolls to the saved list position. If the service is there, it then starts any
        // pending autoplay or refresh playback.
        TrackListAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create new adapter using latest list
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351163);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Move list to last saved position
        {
            int scrollPosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // listIndex is written by savePlaylistState, and is 0 when it was never saved.
                scrollPosition = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
        }

        // If playlist is loaded, start any pending playback
        if (playlist != null && audioService != null) {

            // Autoplay starts only if the service is stopped, or paused on a different playlist; a
            // paused track of this list, or any active playback, is left alone. Example: with
            // AutoPlayTrack 2 and the service playing, playback continues and the request is
            // dropped.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                    // Play requested track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                // After a refresh, the first track plays under the same conditions.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                    // Play first track in refreshed list
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method ends here.
                return;
            }

            refreshPending = false;
        }
    }

    /*
        Expands playlist asynchronously
    */
    private void expandPlaylist() {
        // Puts an empty playlist with this screen's folder, modes and id into the manager's slot,
        // then asks the manager to expand it from the four resource arrays and save the result to
        // the playlist file. The refresh spinner runs until PLAYLIST_EXPANDED, an expansion error
        // or onStop.
        Intent intent = new Intent("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio351163_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio351163/playlist_822985_681005_351163";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        Audio351163_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351163_track_files);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351163_track_titles);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351163_track_descriptions);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351163_track_types);
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", "Audio351163_playlist.json");
        intent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start playlist expansion
        startService(intent);

        // Display loading feedback
        showRefreshProgress();
    }

    /**
     * Saves the pending fetch item, the last failed stream, the dialog state and scroll, the track
     * info fields, the spinner and refresh flags, and the title text; onCreate reads the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it is showing; otherwise no scroll
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView;

                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    // Save list position and playback state
    private void savePlaylistState() {

        // Stores the first fully visible row, or 0 when none is, together with the playlist's
        // player state and current index, in the activity-private preferences.
        if (layoutManager != null) {
            int listIndex;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a sound is pending, it continues with the storage permission;
     * otherwise the pending sound is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Refreshes an expandable playlist when the screen returns. If the manager last finished an
     * expansion it expands again, and if it last saved it reloads the file with a 24-hour maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Try to refresh playlist if it can expand
        if (playlistExpandable) {
            PlaylistManagerStatus status;

            AdHelper.resume();

            status = Audio351163_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                // Expand playlist again
                expandPlaylist();
                return;
            }

            if (status == PlaylistManagerStatus.SAVED) {
                // Reload playlist if older than 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request codes 1, 2 and 3 are the pending sound types, and a grant sets that sound for
     * pendingTrackIndex. The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Remove pending values
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the player type, binds to the audio service unless it is bound or binding, registers
     * each of the three receivers once, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent uses the START action with player type 0.
            Intent intent = new Intent("com.lormelin.rayvannynewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for local broadcasts

        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.lormelin.rayvannynewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, and cancels the
     * cache sync task. It then unbinds, unregisters the three receivers, drops the cached title
     * and seek views, and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio351163_PlaylistManager.isSavingOrExpanding(this)) {
                // Save changes to playlist
                savePlaylist();
            }
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister local broadcast receivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next setTrackTitle and updatePlaybackUi look these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio351163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background colour other than -1 is kept and painted on the controls. The text colour
     * always goes to applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controlsContainer;

        if (backgroundColor != -1) {
            // Set music controls background color
            toolbarColor = backgroundColor;

            controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Walks the playlist in the background and brings the cache service's records in line with the
     * files on disk and with playback. Saved items whose file is gone lose their saved mark,
     * downloaded items become saved or reset, queued items may start downloading, and the current
     * item gets its playback state. It returns whether anything changed, and onPostExecute
     * repaints the list in that case.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(String... params) {
            // Synchronize cache with playlist items
            boolean changed;

            changed = false;

            if (playlist != null && cacheService != null) {
                AudioItem currentItem;
                String uri;
                int itemCount;
                boolean playingCurrentPlaylist;

                // Both cache preferences are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // While another playlist plays, every PLAYING or STREAMING record here is set
                    // to STOPPED and none gets a playback state, since isCurrent counts only
                    // together with playingCurrentPlaylist.
                    currentItem = (playingCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            boolean isCurrent = item.matches(currentItem);

                            // Sync cache state for all items with cache service
                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                CacheItem.CacheState newState;

                                // A saved record keeps its mark only when caching is enabled, its
                                // path is non-empty and the file exists under the cache path;
                                // otherwise the mark is removed.
                                if (ci.saved) {
                                    boolean isCacheFileValid = false;

                                    if (cacheEnabled && cacheService != null && ci.path != null && ci.path.length() > 0
                                            && new File(cacheService.getCachePath(ci.path)).exists()) {
                                        isCacheFileValid = true;
                                    }

                                    // Invalidate cached file that no longer exists
                                    if (!isCacheFileValid) {
                                        cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when its file checks out
                                    // and is reset to NONE otherwise; both outcomes count as a
                                    // change.
                                    boolean isCacheFileValid = false;

                                    if (cacheEnabled && cacheService != null && ci.path != null && ci.path.length() > 0
                                            && new File(cacheService.getCachePath(ci.path)).exists()) {
                                        isCacheFileValid = true;
                                    }

                                    if (isCacheFileValid) {
                                        cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        // Reset item status if the downloaded file doesn't exist
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                newState = ci.state;

                                // Queued items download when auto-download is on and the item is
                                // cacheable and not live. Otherwise, items showing PLAYING or
                                // STREAMING that are not the current item of this playlist are set
                                // to STOPPED.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else {
                                    // Show stopped state for items marked playing or streaming that aren't the current item
                                    if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrent)) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // Show playback state for current playing item in PAUSED, PLAYING, or STREAMING mode
                            if (playingCurrentPlaylist && isCurrent) {
                                // The current item shows STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused, and is left unchanged when
                                // stopped.
                                CacheItem.CacheState newState = null;

                                // Current item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }


                                if (newState != null) {
                                    cacheService.setItemStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run and playback states are
                    // not touched.
                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            // Sync cache state for all items with cache service
                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);

                                if (ci.saved) {
                                    boolean isCacheFileValid = false;

                                    if (cacheEnabled && cacheService != null && ci.path != null && ci.path.length() > 0
                                            && new File(cacheService.getCachePath(ci.path)).exists()) {
                                        isCacheFileValid = true;
                                    }

                                    // Invalidate cached file that no longer exists
                                    if (!isCacheFileValid) {
                                        cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileValid = false;

                                    if (cacheEnabled && cacheService != null && ci.path != null && ci.path.length() > 0
                                            && new File(cacheService.getCachePath(ci.path)).exists()) {
                                        isCacheFileValid = true;
                                    }

                                    if (isCacheFileValid) {
                                        cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        // Reset item status if the downloaded file doesn't exist
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }

                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task does not repaint; otherwise the list is repainted only when some
            // record changed.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // Refresh list view to show any updated status changes
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Below API 23 there is no runtime check here and the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // True if the device has telephony, so ringtones can be set
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE rules
        // ringtones out in setAsSound and the context menu.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refreshes the control bar from the service. While the service plays this playlist, the seek
     * bar is enabled, ranged to the duration, positioned and given a user-seek listener, and the
     * buttons are set. Otherwise everything resets to zero, no_track and disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update seekbar range to the track length
                    seekBar.setMax(audioService.getDuration());

                    // Update item title if there was no prior status text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // Display current position in seek bar and text
                    String progress = "";
                    int position = audioService.getPosition();

                    // A position of -1 from the service shows as 0:00 with the bar at the start;
                    // the duration follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        progress = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        progress = "0:00";
                    }

                    setCurrentTime(progress);

                    // Display total time in view
                    position = audioService.getDuration();
                    progress = "";
                    if (position != -1) {
                        progress = TimeFormat.format(position);
                    }
                    else {
                        progress = "0:00";
                    }
                    setTotalTime(progress);

                    // While playing, progressUpdater runs one second later and then reschedules
                    // itself.
                    if (audioService.isPlaying()) {
                        // Post delayed callback to get progress updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    // Only user drags seek, and only while the service plays this playlist; the
                    // time text follows the thumb in either case.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Display the current position
                        if (fromUser && audioService != null) {

                            if (isPlaybackOfPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormat.format(progress);
                            setCurrentTime(text);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons see the
     * intended text.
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

    // Stops blinking of the current time and leaves it visible
    private void stopTitleBlink() {
        // Does nothing until the current-time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second while the service plays: it reads the position, moves the bar and time
     * text, and posts itself again. Once playback stops, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int sr = audioService.getPosition();
                    if (sr != -1) {
                        seekBar.setProgress(sr);

                        String text = TimeFormat.format(sr);
                        setCurrentTime(text);
                    }
                    else {
                        // -1 is passed to the seek bar as received, and the time reads 0:00.
                        seekBar.setProgress(sr);
                        setCurrentTime("0:00");
                    }

                    // Update until service stops playback
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show progress. If the menu item is not known yet,
     * progressActive records the request and onCreateOptionsMenu starts it later.
     */
    private void showRefreshProgress() {
        // Expand custom action view
        MenuItem originalItem = refreshMenuItem;

        if (originalItem != null) {
            MenuItemCompat.expandActionView(originalItem);
            progressActive = false;
        }
        else {
            // Activity not ready, set flag to start progress later
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and clears the pending start flag in
     * every case.
     */
    private void hideRefreshProgress() {
        // Collapse custom action view

        MenuItem item = refreshMenuItem;

        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        progressActive = false;
    }

}
