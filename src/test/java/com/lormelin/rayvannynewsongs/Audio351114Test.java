/*
 * Robolectric tests of the Audio351114 screen, driven through a ScreenHarness whose started list
 * holds the intents the screen sent. They check the load-then-expand flow and its saved playlist
 * file, and the track info shown for an asset, for a live stream read from a stub status server,
 * and for a failed fetch. Each test gets a new harness and destroys it afterwards.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio351114Test {
    private ScreenHarness<Audio351114> screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness<>(Audio351114.class);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : screen.started) {
            // Keeps only the text after the last dot of each action, e.g. an action ending ".LOAD"
            // gives "LOAD".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void theFirstStartExpandsAndSavesTheNextLoadsTheSavedFile() {
        screen.start(null);
        assertEquals(Arrays.asList("Tone A", "Tone B"), screen.rows());
        // A first start sends LOAD then EXPAND, and the expanded playlist is saved to
        // Audio351114_playlist.json.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertTrue(screen.app.getFileStreamPath("Audio351114_playlist.json").exists());

        screen.destroy();
        // A second screen over the same app files sends only LOAD, because the saved file already
        // holds both tones.
        screen = new ScreenHarness<>(Audio351114.class);
        screen.start(null);
        assertEquals(Arrays.asList("Tone A", "Tone B"), screen.rows());
        assertEquals(Arrays.asList("LOAD"), managerActions());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Maps every asset file descriptor to the "asset" data source, so the album tag added
        // below is found for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        screen.start(null);
        screen.contextMenu(1, "Track info");
        // A progress dialog shows while the tags are read, before the info dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

        Dialog info = screen.trackInfoDialog();
        assertEquals("Tone B", ScreenHarness.text(info, R.id.title_text));
        assertEquals("Tones", ScreenHarness.text(info, R.id.album_text));
        assertEquals("A short 660 Hz tone", ScreenHarness.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The status line "3,1,5,50,2,64,On Air" parses to bitrate 64 and title "On Air", which
        // the dialog shows under the playlist title "Radio".
        screen.savePlaylist(screen.streamServer("3,1,5,50,2,64,On Air"), "Radio", "STREAM");
        screen.start(null);
        screen.contextMenu(0, "Track info");

        Dialog info = screen.trackInfoDialog();
        assertEquals("Radio\n\nOn Air", ScreenHarness.text(info, R.id.title_text));
        assertTrue(ScreenHarness.text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));
        assertNull(ScreenHarness.text(info, R.id.album_text));
    }

    @Test
    public void aFailedFetchShowsTheToast() throws Exception {
        screen.savePlaylist("missing.wav", "Missing", "ASSET");
        screen.start(null);
        screen.contextMenu(0, "Track info");

        assertEquals(screen.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
