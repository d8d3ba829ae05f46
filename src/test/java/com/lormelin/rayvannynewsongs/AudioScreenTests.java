/*
 * Holds the shared tests every audio screen must pass; each screen's subclass passes its activity
 * class, and ScreenHarness starts, lays out and destroys that screen for each case. The cases
 * cover the listed tracks, the playback buttons and seeking, shuffle and repeat kept across
 * restarts, and track info for assets and live streams. They also cover ringtone settings with
 * their permission flows, sharing, refresh, jumping to the current track, and rotation. setUp
 * mounts simulated external storage so Music files can be created, and tearDown destroys whichever
 * harness the test ended with.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The jobs of an audio screen, each through the real screen as its launcher intent starts it.
 * Each screen's test class runs them through that screen's own code.
 */
public abstract class AudioScreenTests<T extends Activity> {
    static final String P = "com.lormelin.rayvannynewsongs.";

    private final Class<T> screenClass;
    /**
     * Replaced inside a test when the screen must be started again as a new instance.
     */
    ScreenHarness<T> screen;

    AudioScreenTests(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = new ScreenHarness<>(screenClass);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /** A file in the device's Music folder, which the screen's folder entry lists. */
    static File musicFile(String fileName) throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The result is ignored because an earlier call in the same test may already have made the
        // folder.
        music.mkdirs();
        File file = new File(music, fileName);
        // Creates an empty file; the tests only need its name to show up in the list.
        new FileOutputStream(file).close();
        return file;
    }

    void optionsMenu(int id) {
        // Followed by settle() so the tests can assert on the menu's effect at once.
        shadowOf(screen.activity).clickMenuItem(id);
        screen.settle();
    }

    static void setCanWriteSettings(boolean allowed) {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.APP_OPS_SERVICE));
        // Sets the write-settings app-op for this app's own uid and package; MODE_ERRORED stands
        // for a refused grant.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                org.robolectric.RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTracksListed() throws Exception {
        musicFile("Song.mp3");
        screen.start(null);

        // The two tones come first, and the Music file is listed by its name without .mp3.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Song"), screen.rows());
        // Starting the screen has already saved its playlist as the screen name plus
        // _playlist.json.
        assertTrue(screen.app.getFileStreamPath(screen.name() + "_playlist.json").exists());
        // No track is shown until one is played.
        assertEquals(screen.app.getString(R.string.no_track), screen.text(R.id.track_title));
    }

    @Test
    public void aTapOnARowPlaysItsTrack() {
        screen.start(null);
        // Rows are zero-based, so row 1 is Tone B.
        screen.row(1).performClick();
        screen.settle();

        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone B", screen.audio.getCurrentItem().title);
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        // While playing, only the pause button is visible.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void anAutoPlayTrackIntentOpensAndPlaysThatTrack() {
        Bundle extras = new Bundle();
        // AutoPlayTrack is a zero-based row index passed in the launch extras.
        extras.putInt("AutoPlayTrack", 1);
        screen.start(extras);

        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone B", screen.audio.getCurrentItem().title);
    }

    @Test
    public void anAutoPlayTrackDoesNotInterruptPlayback() {
        screen.start(null);
        screen.row(0).performClick();
        screen.settle();
        // The first screen goes away while Tone A keeps playing; a new start with AutoPlayTrack 1
        // must not switch to Tone B.
        screen.controller.pause().stop().destroy();
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 1);
        screen.start(extras);

        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone A", screen.audio.getCurrentItem().title);
    }

    @Test
    public void thePlayerButtonsPlayPauseStepAndSeek() {
        screen.start(null);
        // Play with no track chosen starts the first track.
        screen.click(R.id.play);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone A", screen.audio.getCurrentItem().title);

        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());

        screen.click(R.id.next);
        assertEquals("Tone B", screen.audio.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Tone A", screen.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms; the current-time text must then start
        // with 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.settle();
        assertTrue(screen.audio.getPosition() >= 30000);
        assertEquals("0:30", screen.text(R.id.time_current).substring(0, 4));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptForTheNextStart() {
        screen.start(null);
        // One tap from the starting state sets repeat of the current song.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        optionsMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        // Playing a track is what carries the screen's shuffle and repeat choices to the player.
        screen.row(0).performClick();
        screen.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        optionsMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio.getShuffleMode());
        // This last choice, repeat single, is what the new screen must show after a fresh start.
        optionsMenu(R.id.repeat_mode_single);

        screen.destroy();
        screen = new ScreenHarness<>(screenClass);
        screen.start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
    }

    private int iconOf(int id) {
        // The resource id the button's drawable was created from, so icons can be compared by id.
        return shadowOf(((ImageButton) screen.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Maps every file-descriptor data source to the key "asset", so the metadata added under
        // that key is found for a track opened from app assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rayvanny");
        screen.start(null);
        screen.contextMenu(0, "Track info");
        // A progress dialog is shown first, while the info is gathered.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

        Dialog info = screen.trackInfoDialog();
        assertEquals("Tone A", ScreenHarness.text(info, R.id.title_text));
        assertEquals("Rayvanny", ScreenHarness.text(info, R.id.artist_text));
        // An asset has no stream status, so that field stays empty.
        assertNull(ScreenHarness.text(info, R.id.shoutcast_text));
        assertEquals("A short 440 Hz tone", ScreenHarness.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusEachTime() throws Exception {
        // Saves a one-entry STREAM playlist named Radio that points at a stub server with the
        // given reply.
        screen.savePlaylist(screen.streamServer("12,1,45,100,10,128,Live Song"), "Radio", "STREAM");
        screen.start(null);
        assertEquals(Arrays.asList("Radio"), screen.rows());
        screen.contextMenu(0, "Track info");

        Dialog info = screen.trackInfoDialog();
        assertEquals("Radio\n\nLive Song", ScreenHarness.text(info, R.id.title_text));
        // The listener line is built from the stream server's reply.
        assertTrue(ScreenHarness.text(info, R.id.shoutcast_text).contains("Listeners: 12 of 10 unique"));
        assertNull(ScreenHarness.text(info, R.id.artist_text));

        // Closed, then asked for again after a turn of the device, so the dialog is built anew.
        info.cancel();
        // The dialog was cancelled before the rotation, so the next request has to build it again
        // and still shows the stream's status.
        screen.rotate();
        screen.contextMenu(0, "Track info");
        assertEquals("Radio\n\nLive Song", ScreenHarness.text(screen.trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmGoThroughThePermissions() {
        // Write-settings starts refused, so the screen has to ask for it.
        setCanWriteSettings(false);
        screen.start(null);
        screen.contextMenu(0, "Set as ringtone");
        // The screen asks to change system settings; the user says yes and the system grants it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(true);
        // Returning from the settings screen with the grant in place moves the flow on to the
        // storage permission.
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, granted.
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.settle();
        // The number is the sound type sent to SetRingtoneService: 1 here, then 2 for notification
        // and 4 for alarm below.
        assertEquals("Tone A 1", ringtone());

        // With storage granted up front, the next two requests need no prompt.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextMenu(1, "Set as notification sound");
        assertEquals("Tone B 2", ringtone());
        screen.contextMenu(1, "Set as alarm sound");
        assertEquals("Tone B 4", ringtone());
    }

    @Test
    public void aRefusedPermissionSetsNoSound() {
        // Write-settings is allowed, so only the storage permission is asked for.
        setCanWriteSettings(true);
        screen.start(null);
        screen.contextMenu(0, "Set as alarm sound");
        screen.activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.settle();
        // A denied permission must start no SetRingtoneService.
        assertNull(screen.lastStarted(SetRingtoneService.class));
    }

    /** The track and the type of the last sound SetRingtoneService was asked to set. */
    private String ringtone() {
        Intent intent = screen.lastStarted(SetRingtoneService.class);
        AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        // -1 appears when the type extra is missing.
        return item.title + " " + intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        screen.start(null);
        // From a row's context menu, Share sends that row's track even with nothing playing.
        screen.contextMenu(1, "Share");
        Intent sent = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.row(0).performClick();
        screen.settle();
        // From the options menu, Share names the playing track.
        optionsMenu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        screen.start(null);
        assertEquals(2, screen.rows().size());
        // Added after the first expansion, so only the refresh can list it.
        musicFile("New.mp3");
        optionsMenu(R.id.refresh);

        assertEquals(Arrays.asList("Tone A", "Tone B", "New"), screen.rows());
        MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh action view must be collapsed once the refresh has finished.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void goToTheCurrentTrackAndStop() throws Exception {
        // 30 files, Song 10 to Song 39, plus the two tones give 32 rows, indexed 0 to 31.
        for (int i = 10; i < 40; ++i) {
            musicFile("Song " + i + ".mp3");
        }
        screen.start(null);
        screen.row(0).performClick();
        // Prev from the first track wraps to the last one, index 31.
        screen.click(R.id.prev);
        assertEquals(31, screen.audio.getPlaylist().getIndex());
        // With the list laid out 800 high, row 31 stays off screen until goto_current_track
        // scrolls to it.
        LinearLayoutManager layout = screen.layOut(800);
        assertTrue(layout.findLastVisibleItemPosition() < 31);
        optionsMenu(R.id.goto_current_track);
        assertTrue(screen.layOut(800).findLastVisibleItemPosition() >= 31);

        optionsMenu(R.id.stop);
        // Stop clears the track and brings back the play button.
        assertFalse(screen.audio.hasTrack());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aRotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        for (int i = 10; i < 40; ++i) {
            musicFile("Song " + i + ".mp3");
        }
        screen.start(null);
        screen.layOut(800);
        // Scrolls well into the list so that a kept position cannot pass as the default of 0.
        screen.list().scrollToPosition(25);
        int first = screen.layOut(800).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        String title = ((TextView) screen.row(first).findViewById(android.R.id.text1)).getText().toString();
        screen.contextMenu(first, "Track info");
        screen.trackInfoDialog();

        // After rotation, the dialog is shown again for the same track and the list keeps its
        // first fully visible row.
        screen.rotate();
        Dialog info = screen.trackInfoDialog();
        assertEquals(title, ScreenHarness.text(info, R.id.title_text));
        assertEquals(first, screen.layOut(800).findFirstCompletelyVisibleItemPosition());
    }
}
