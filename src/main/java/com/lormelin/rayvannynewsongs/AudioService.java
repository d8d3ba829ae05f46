/*
 * Plays one playlist at a time on a MediaPlayer and keeps screens informed with local broadcasts
 * of state, track, title, position and errors. Commands arrive as start intents whose actions the
 * getters hand out. A PLAY for a playlist not held stops playback and asks the playlist's manager,
 * through a PendingIntent, to load it. The manager answers through the static instance, and those
 * callbacks are posted to the main-thread handler before they touch the service. Every state
 * change goes through setState, which also starts and ends the once-a-second position broadcasts.
 */
package com.lormelin.rayvannynewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist of a screen with a MediaPlayer. Screens bind to it to read its state, and
 * send it the actions it hands out; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a prepared
     * player.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.lormelin.rayvannynewsongs.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    /** How often the position is broadcast while playing, in milliseconds. */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * Set in onCreate and cleared in onDestroy; volatile because playlist managers read it from
     * their worker threads.
     */
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing, and setState removes it on every change, so at most
     * one chain of updates runs.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /** The track a playlist that arrives later starts at, and whether it then starts playing. */
    public int startIndex;
    /**
     * Read only when the awaited playlist arrives in takePlaylist, and cleared there before play.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The id of the playlist that a PLAY waits for, the intent that has its manager load it, and its title. */
    private String pendingPlaylistId;
    private PendingIntent playlistLoadIntent;
    private String pendingTitle;

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded: the service
     * takes it when it is the one it plays or waits for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so an onDestroy that clears instance cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded, before it saves it: when
     * the service waits for that playlist, it asks for it to be loaded again once saved.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.requestPlaylist();
                    }
                }
            });
        }
    }

    /**
     * Takes a loaded playlist in two cases: it is the one a PLAY waits for, which then starts at
     * startIndex if autoPlay is set, or it has the id of the playlist held and replaces it. Any
     * other playlist, or one with a null id, is ignored.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded.id == null) {
            return;
        }
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            if (autoPlay) {
                autoPlay = false;
                play(startIndex);
            }
        } else if (loaded.isSameAs(playlist)) {
            // The current track is found again by uri, title and source, so a reordered copy keeps
            // pointing at the same track, or at -1 when it is gone; the player is not touched.
            loaded.setIndex(loaded.indexOf(playlist.getCurrent()));
            playlist = loaded;
        }
    }

    private void requestPlaylist() {
        if (playlistLoadIntent != null) {
            try {
                playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means the awaited load will never come, so the wait is
                // dropped.
                pendingPlaylistId = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // stop runs after instance is cleared, so no playlist callback is posted to the dying
        // service; it releases the player and broadcasts Stopped.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an action matched by no branch such as START, falls
        // through to the return without acting.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Compares by id only, so a PLAY for the held playlist keeps the held copy even if its
            // tracks differ.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held: wait for its manager to load it.
                stop();
                pendingPlaylistId = playlistId;
                pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
                playlistLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // startIndex may be -1; when the playlist arrives, play(-1) hits setIndex, which
                // leaves no current track and ends in Stopped.
                startIndex = index;
                autoPlay = true;
                requestPlaylist();
            } else if (state == PlayerState.Paused && (index == -1 || index == playlist.getIndex())) {
                resume();
            } else if (playlist != null) {
                // An invalid index plays the current track, or the first when there is none: with
                // index -1 and no current track, max(-1, 0) gives 0.
                play(playlist.isValidIndex(index) ? index : Math.max(playlist.getIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only from Playing; a PAUSE during Preparing is ignored, so the track
            // still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A MANUAL advance wraps past the last track whatever the repeat mode.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getIndex());
            }
        }
        // START only keeps the service running when its screens unbind.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index of the playlist held, from its start. */
    private void play(int index) {
        // The old player is released first so only one MediaPlayer exists; the index is set before
        // the item is read so getters report the new track.
        releasePlayer();
        playlist.setIndex(index);
        AudioItem item = playlist.getCurrent();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks open relative to the playlist's asset folder: folder "songs" and
                // uri "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous and onPrepared starts playback, so the state stays
            // Preparing until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup errors end in Stopped with an ERROR broadcast; the message falls back to the
            // uri when the exception has none.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // TRACK_CHANGED goes out before the Preparing state and the new title text.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
    }

    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        // From Stopped nothing is broadcast, so repeated STOPs send nothing after the first.
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Unlike stop, fail always broadcasts Stopped, even from Stopped, and leaves the
        // now-playing text as it was.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    /** A finished track is followed by the next one that the repeat and shuffle modes choose. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK advance returns true with the index unchanged, so play restarts the same
        // track from its start.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail("Unable to play " + (item != null ? item.uri : "") + " (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // PLAYER_TYPE is always 0 here.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        // Removing and then posting restarts the position chain at once on entering Playing and
        // ends it on any other state.
        handler.removeCallbacks(positionUpdate);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdate);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrent() : null;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** Whether the track played comes over the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return state != PlayerState.Stopped && item != null
                && (item.source == AudioItem.Source.URL || item.source == AudioItem.Source.STREAM);
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped && getCurrentItem() != null;
    }

    /** The title of the track played, or of the one a PLAY waits for. */
    public String getTitle() {
        // While a PLAY waits for its playlist, the title it carried is shown even though the old
        // playback was stopped.
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        AudioItem item = getCurrentItem();
        // Empty while stopped, even when the playlist still has a current track.
        return item != null && hasTrack() ? item.title : "";
    }

    /** In milliseconds; -1 while there is no prepared track. */
    public int getPosition() {
        // Guarded on state because the player is null while Stopped and not yet prepared while
        // Preparing.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while there is no prepared track. */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
            // The requested position is broadcast at once rather than waiting for the next
            // periodic update.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The modes live on the playlist: with none held this does nothing, and a loaded copy taken
     * later brings its own modes.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
