/*
 * Tests the Audio351155 playlist manager, which keeps its playlist through setLoadedPlaylist and
 * getLoadedPlaylist. An expand, save and load round trip yields the two tone tracks. A file that
 * cannot be parsed ends as a not-loaded error and does not leave the manager busy.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Audio351155_PlaylistManagerTest {
    private static final String FILE = "Audio351155_playlist.json";

    @Test
    public void expandsSavesAndLoadsTheSameTracks() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351155_PlaylistManager.class, "Audio351155");
        Playlist loaded = manager.expandSaveAndLoad("Audio351155", Audio351155_PlaylistManager::setLoadedPlaylist,
                Audio351155_PlaylistManager::getLoadedPlaylist,
                Audio351155_PlaylistManager.createLoadIntent(manager.service, FILE));

        assertEquals(Arrays.asList("tone1.wav", "tone2.wav"), PlaylistManagerHarness.uris(loaded));
    }

    @Test
    public void aFileThatCannotBeReadIsAnErrorLoadingThatEndsTheLoad() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351155_PlaylistManager.class, "Audio351155");
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                manager.loadUnparsable(Audio351155_PlaylistManager.createLoadIntent(manager.service, FILE)));
        // After the failed load, the manager must no longer report that it is loading or
        // expanding.
        assertFalse(Audio351155_PlaylistManager.isLoadingOrExpanding(manager.service));
    }
}
