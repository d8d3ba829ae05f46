/*
 * Checks that the Audio351114 playlist manager, driven through the shared harness, expands a
 * playlist, writes it to Audio351114_playlist.json and reads back the same two tone tracks. The
 * harness gets the manager's own setter and getter so it can seed the playlist and collect the
 * result.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio351114_PlaylistManagerTest {
    private static final String FILE = "Audio351114_playlist.json";

    @Test
    public void expandsSavesAndLoadsTheSameTracks() throws Exception {
        PlaylistManagerHarness manager = new PlaylistManagerHarness(Audio351114_PlaylistManager.class, "Audio351114");
        Playlist loaded = manager.expandSaveAndLoad("Audio351114", Audio351114_PlaylistManager::setCurrentPlaylist,
                Audio351114_PlaylistManager::getCurrentPlaylist,
                Audio351114_PlaylistManager.createLoadIntent(manager.service, FILE));

        assertEquals(Arrays.asList("tone1.wav", "tone2.wav"), PlaylistManagerHarness.uris(loaded));
    }
}
