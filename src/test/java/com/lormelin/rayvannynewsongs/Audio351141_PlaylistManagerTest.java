/*
 * Tests the Audio351141 playlist manager through the harness. Expanding adds the device Music
 * folder's audio files after the fixed tones. Loading reports NOT_FOUND, STALE, cancelled or error
 * outcomes as single text responses. Tests that load an existing file first seed a playlist and
 * run an expansion, which writes the file that the load then reads.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Audio351141_PlaylistManagerTest {
    private static final String FILE = "Audio351141_playlist.json";

    /**
     * Rebuilt before each test, so no manager state or recorded responses carry over from one test
     * to the next.
     */
    private PlaylistManagerHarness manager;

    @Before
    public void setUp() {
        manager = new PlaylistManagerHarness(Audio351141_PlaylistManager.class, "Audio351141");
    }

    /** The screen hands the manager an empty playlist with its folder and id, then asks it to expand. */
    private void seedPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager.service);
        builder.folder = "Audio351141/playlist_822985_681005_351141";
        builder.playlistId = "com.lormelin.rayvannynewsongs.Audio351141";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // In the tests below, this always comes before the expand intent is handled.
        Audio351141_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @Test
    public void expandsTheArraysWithTheMusicFolderSavesAndLoadsTheSameTracks() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs must return true, so this fails if the Music folder already exists.
        assertTrue(music.mkdirs());
        assertTrue(new File(music, "b.mp3").createNewFile());
        assertTrue(new File(music, "a.ogg").createNewFile());
        // A file that is not audio, which the expansion must leave out.
        assertTrue(new File(music, "cover.jpg").createNewFile());
        Playlist loaded = manager.expandSaveAndLoad("Audio351141", Audio351141_PlaylistManager::setCurrentPlaylist,
                Audio351141_PlaylistManager::getCurrentPlaylist,
                Audio351141_PlaylistManager.createLoadIntent(manager.service, FILE));

        // The two tones come first, then a.ogg before b.mp3 even though b.mp3 was created first,
        // and there is no cover.jpg entry.
        assertEquals(Arrays.asList("tone1.wav", "tone2.wav", new File(music, "a.ogg").getPath(),
                new File(music, "b.mp3").getPath()), PlaylistManagerHarness.uris(loaded));
        // Item 2 is a.ogg, titled by its file name without the extension.
        assertEquals("a", loaded.getItem(2).title);
        assertEquals(PlaylistManagerStatus.FRESH, Audio351141_PlaylistManager.getStatus(manager.service));
    }

    @Test
    public void loadOfAMissingFileIsNotFoundAndOfAnOldFileIsStale() throws Exception {
        // Nothing has written the file yet, so this first load finds no file.
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                manager.handle(Audio351141_PlaylistManager.createLoadIntent(manager.service, FILE)));

        seedPlaylist();
        manager.handle(manager.expandIntent("Audio351141", FILE));
        File file = manager.service.getFileStreamPath(FILE);
        // Dates the file 2 × 86,400,000 ms back, twice the 86,400,000 ms MAX_AGE_MILLISECS sent
        // with the LOAD below, so that load reports STALE instead of loading.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE"), manager.handle(
                manager.action("LOAD", FILE).putExtra(PlaylistManagerHarness.EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
    }

    @Test
    public void cancelEndsALoadOrExpansionAsCancelled() throws Exception {
        seedPlaylist();
        manager.handle(manager.expandIntent("Audio351141", FILE));

        // After cancel, a load and an expansion both end with a cancelled error instead of
        // running; only the first expansion response is checked.
        manager.cancel();
        assertEquals(Collections.singletonList("ERROR CANCELLED_LOADING"),
                manager.handle(Audio351141_PlaylistManager.createLoadIntent(manager.service, FILE)));
        assertEquals("ERROR CANCELLED_EXPANDING", manager.handle(manager.expandIntent("Audio351141", FILE)).get(0));
    }

    @Test
    public void loadWithAnEmptyFilenameIsAnErrorLoading() throws Exception {
        // An empty file name gives ERROR_LOADING, not NOT_FOUND.
        assertEquals(Collections.singletonList("ERROR ERROR_LOADING"), manager.handle(manager.action("LOAD", "")));
    }
}
