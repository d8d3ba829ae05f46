/*
 * Tests AudioService by sending it the same start intents a screen sends and recording its local
 * broadcasts as "ACTION value" strings that can be compared with expected sequences. The faked
 * media player reports every track as one second long and ready after 10 ms, so how far each test
 * advances the main looper decides whether a track is preparing, playing or finished. setUp binds
 * to get the service and registers the receiver. Each test then builds a playlist from the asset
 * arrays or from file paths and hands it over with play(), which must set the playlist before it
 * sends the play action.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of every action, extra and broadcast name; names are built by appending, as P
     * + "broadcast.ERROR".
     */
    private static final String P = "com.lormelin.rayvannynewsongs.";

    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Broadcasts in arrival order, each as its action suffix plus the first extra that is present,
     * e.g. "STATE_CHANGED Playing", or a bare "POSITION_CHANGED" when it has none of the three.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The device decodes every track as one second of audio, ready 10 ms after asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        controller = Robolectric.buildService(AudioService.class).create();
        // A screen binds and takes the service from the binder.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(new Intent());
        // The tests drive the instance the binder hands out, just as a bound screen would.
        service = binder.serviceRef.get();
        IntentFilter filter = new IntentFilter();
        // The default category is added so broadcasts that carry it still match; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping one common prefix works because every registered action shares it.
                String action = intent.getAction().substring((P + "broadcast.").length());
                String value = intent.getStringExtra(P + "extra.STATE");
                if (value == null) {
                    value = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (value == null) {
                    value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                // An empty extra still adds a space, so clearing the now-playing text is recorded
                // as "NOW_PLAYING_TEXT_CHANGED " with a trailing space.
                events.add(action + (value != null ? " " + value : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Each test gets a freshly created service, so playlists and state don't leak between
        // tests.
        controller.destroy();
    }

    /** Audio351163's asset tracks, as that screen builds them. */
    private Playlist assetPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service).withTracks(service,
                R.array.Audio351163_track_files, R.array.Audio351163_track_titles,
                R.array.Audio351163_track_descriptions, R.array.Audio351163_track_types);
        // Folder and id are set on the builder after the arrays are read and before build().
        builder.folder = "Audio351163/playlist_822985_681005_351163";
        builder.playlistId = P + "Audio351163";
        return builder.build();
    }

    /**
     * Each track's path is also its title, e.g. size 3 gives /music/0.mp3 to /music/2.mp3, with
     * empty description and type arrays.
     */
    private Playlist filePlaylist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; ++i) {
            files[i] = "/music/" + i + ".mp3";
        }
        return new Playlist.PlaylistBuilder(P + "Audio351141", "Files").addTracks(files, files, new String[0], new String[0]).build();
    }

    private void send(String action, int trackIndex) {
        // Calls onStartCommand directly with flags 0 and start id 1; callers pass -1 as the index
        // for actions that don't pick a track.
        service.onStartCommand(new Intent(action, null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
    }

    /**
     * The order matters: the playlist is set and autoplay is turned off before the play action
     * names the index.
     */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    private static void idle(int millis) {
        // Runs everything posted to the main looper within this much simulated time; idle(1100)
        // covers the 10 ms preparation plus the 1000 ms of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheRequestedAssetTrackAndReportsItsProgress() {
        play(assetPlaylist(), 1);
        idle(500);

        // Track index 1 of the asset arrays has the title "Tone B"; preparation is announced
        // before the title, and playing is announced before the first position update.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone B",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), events.subList(0, 4));
        assertEquals("Tone B", service.getTitle());
        assertEquals(1000, service.getDuration());
        int position = service.getPosition();
        // After 500 ms, at least 400 ms of the 1000 ms track should have played, which leaves room
        // for the 10 ms preparation.
        assertTrue(position >= 400);
        assertTrue(service.hasTrack());
    }

    @Test
    public void pausesResumesAndStops() {
        play(assetPlaylist(), 0);
        idle(100);
        send(service.getPauseAction(), -1);
        // The position is read right after the pause, so the 300 ms idle that follows must leave
        // it unchanged.
        int paused = service.getPosition();
        idle(300);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(paused, service.getPosition());

        events.clear();
        send(service.getPlayAction(), 0);
        idle(0);
        // Playing the same index again resumes the track: no Preparing and no title broadcast,
        // only Playing and a position update.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED"), events);

        send(service.getStopAction(), -1);
        idle(0);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The first two events come from the resume; stopping then reports Stopped and clears the
        // title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), events.subList(2, 4));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndWrap() {
        play(filePlaylist(3), 0);
        // The index moves as soon as the intent is handled: next takes 0 to 1, then two previous
        // steps take it to 0 and then wrap to 2, the last of three.
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getIndex());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(2, service.getPlaylist().getIndex());
        idle(100);
        assertEquals("/music/2.mp3", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist playlist = filePlaylist(3);
        // Track 2 is the last one; with the default repeat mode the test expects it to stop when
        // it ends instead of wrapping.
        play(playlist, 2);
        idle(1100);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 1);
        idle(1100);
        assertEquals(1, playlist.getIndex());
        assertTrue(service.isPlaying());

        // This time the mode is set through the service instead of the playlist field, and
        // ALL_TRACKS wraps from 2 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 2);
        idle(1100);
        assertEquals(0, playlist.getIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAnotherOrder() {
        Playlist playlist = filePlaylist(8);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling happens after both modes are set and before playback starts.
        playlist.shuffle();
        play(playlist, 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 8; ++i) {
            // The 50 ms lets the next track prepare before its index is read, and the 1000 ms then
            // runs it to the end: 1050 ms per track.
            idle(50);
            played.add(playlist.getIndex());
            idle(1000);
        }

        assertEquals(8, new HashSet<>(played).size());
        boolean sequential = true;
        for (int i = 1; i < 8; ++i) {
            // Counts as sequential only if every step is +1 mod 8, so 5,6,7,0,1,2,3,4 would still
            // fail the test.
            sequential &= played.get(i) == (played.get(i - 1) + 1) % 8;
        }
        assertTrue(played.toString(), !sequential);
    }

    @Test
    public void seekToMovesThePosition() {
        play(assetPlaylist(), 0);
        idle(100);
        service.seekTo(700);
        idle(0);
        assertTrue(service.getPosition() >= 700);
        assertTrue(events.contains("POSITION_CHANGED"));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnErrorAndStops() {
        // Makes the shadow player throw when given this path, and the test expects the exception
        // message to come back in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/1.mp3"), new IOException("Cannot open /music/1.mp3"));
        play(filePlaylist(2), 1);
        idle(0);

        assertTrue(events.toString(), events.contains("ERROR Cannot open /music/1.mp3"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void aPlayForAPlaylistNotHeldWaitsForItsManagerToLoadIt() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351163_PlaylistManager.class, "Audio351163");
        Intent loadIntent = Audio351163_PlaylistManager.createLoadIntent(manager.service, "Audio351163_playlist.json");
        // Gives the manager a saved playlist file, so the later LOAD has something to read.
        manager.expandSaveAndLoad("Audio351163", Audio351163_PlaylistManager::setCurrentPlaylist,
                Audio351163_PlaylistManager::getCurrentPlaylist, loadIntent);
        idle(10);

        // The playlist id isn't held yet, so the intent also carries the title to show and a
        // pending intent that can load the playlist.
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio351163")
                .putExtra(P + "extra.TITLE", "Tone B")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, loadIntent, 0)), 0, 1);
        assertEquals("Tone B", service.getTitle());
        // The title is known at once, but the playlist stays null until the manager has loaded it.
        assertEquals(null, service.getPlaylist());

        // The service is expected to fire the load pending intent, which Robolectric records as a
        // started service.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(loadIntent.getAction(), sent.getAction());
        // Runs the LOAD on this thread; the idle then lets the service receive the loaded playlist
        // and start the requested index 1.
        manager.handle(sent);
        idle(100);

        assertEquals(P + "Audio351163", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getIndex());
        assertTrue(service.isPlaying());
    }
}
