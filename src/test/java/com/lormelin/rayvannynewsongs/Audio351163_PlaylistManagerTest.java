/*
 * Tests the Audio351163 playlist manager. An expand, save and load round trip returns the two tone
 * tracks. An unreadable file yields exactly one not-loaded response with ERROR_LOADING.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Audio351163_PlaylistManagerTest {
    private static final String FILE = "Audio351163_playlist.json";

    @Test
    public void expandsSavesAndLoadsTheSameTracks() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351163_PlaylistManager.class, "Audio351163");
        Playlist loaded = manager.expandSaveAndLoad("Audio351163", Audio351163_PlaylistManager::setCurrentPlaylist,
                Audio351163_PlaylistManager::getCurrentPlaylist,
                Audio351163_PlaylistManager.createLoadIntent(manager.service, FILE));

        assertEquals(Arrays.asList("tone1.wav", "tone2.wav"), PlaylistManagerHarness.uris(loaded));
    }

    @Test
    public void aFileThatCannotBeReadIsNotLoadedRatherThanCancelled() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351163_PlaylistManager.class, "Audio351163");
        // An ERROR CANCELLED_LOADING response in place of this one, or any second response, fails
        // the test.
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                manager.loadUnparsable(Audio351163_PlaylistManager.createLoadIntent(manager.service, FILE)));
    }
}
