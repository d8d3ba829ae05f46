/*
 * Tests SetRingtoneService by calling onHandleIntent directly on the test thread. The main looper
 * is then idled, so the local broadcasts it sent reach the receiver registered in setUp. Each case
 * reads the action of the first broadcast, RINGTONE_SET or ERROR. On success it checks the system
 * default uri for the type, its MediaStore row and its bytes.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's actions and extras; set strips it, so results compare as
     * short names such as "ERROR".
     */
    private static final String P = "com.lormelin.rayvannynewsongs.SetRingtoneService.";
    /**
     * Used both as the AUDIO_FOLDER extra and as the asset directory from which the expected bytes
     * are read.
     */
    private static final String FOLDER = "Audio351163/playlist_822985_681005_351163";

    private SetRingtoneService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Marked as mounted before the service is created, so the service and
        // getExternalStorageDirectory see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The category lets the filter accept broadcasts that carry CATEGORY_DEFAULT; broadcasts
        // without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** What a screen sends for a track and a ringtone type. */
    private String set(AudioItem item, int type) {
        // Cleared on each call, so index 0 is this call's first broadcast.
        broadcasts.clear();
        service.onHandleIntent(new Intent(service, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type));
        // LocalBroadcastManager delivers on the main looper, so idling is needed before reading.
        // If nothing was sent, get(0) throws and the test fails.
        ShadowLooper.idleMainLooper();
        return broadcasts.get(0).getAction().substring(P.length());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = service.getAssets().open(FOLDER + "/" + name)) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem tone = new AudioItem("tone1.wav", "Tone A", "", AudioItem.Source.ASSET);
        // types and folders are parallel arrays: type i is expected under folder i, so TYPE_ALARM
        // pairs with DIRECTORY_ALARMS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; ++i) {
            // The same service instance sets all three types in turn, and each call must change
            // the default for its own type.
            assertEquals("RINGTONE_SET", set(tone, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
            assertNotNull(uri);
            try (Cursor row = service.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // A trailing slash is removed before comparing, so "Ringtones/" becomes
                // "Ringtones".
                assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        .replaceAll("/$", ""));
            }
            try (InputStream in = service.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(asset("tone1.wav"), read(in));
            }
            // A content scheme shows the default points at a MediaStore entry rather than a file
            // path.
            assertEquals("content", uri.getScheme());
        }
    }

    @Test
    public void aFileTrackWhoseNameHasASpaceBecomesTheDefaultRingtone() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/Bongo Flava.mp3");
        // mkdirs returns true only when it created the directory, so this holds only if Music did
        // not exist yet.
        assertTrue(file.getParentFile().mkdirs());
        // The contents do not matter here; only the row's MIME type is checked, and audio/mpeg is
        // expected for this .mp3 name.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertEquals("RINGTONE_SET", set(new AudioItem(file.getPath(), "Bongo Flava", "", AudioItem.Source.FILE),
                RingtoneManager.TYPE_RINGTONE));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = service.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("audio/mpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }

    @Test
    public void aLiveStreamCannotBeSet() {
        assertEquals("ERROR", set(new AudioItem("http://127.0.0.1:8000/", "Live", "", AudioItem.Source.STREAM),
                RingtoneManager.TYPE_RINGTONE));
        // For TYPE_RINGTONE the message is unable_to_set_live_stream formatted with "ringtone".
        assertEquals(service.getString(R.string.unable_to_set_live_stream, "ringtone"),
                broadcasts.get(0).getStringExtra(P + "ERROR_MESSAGE"));
    }
}
