/*
 * Runs each request on the IntentService worker thread. It checks the track and the storage,
 * copies the audio into shared storage through the media store, then sets it as the default for
 * the requested type. Every request ends in exactly one local broadcast, success or error. From
 * Android Q the media store row is inserted first and written through the content resolver; before
 * Q the file is written directly and the row points at its path.
 */
package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a type (RINGTONE_TYPE: 1 ringtone, 2 notification, 4
 * alarm): copies its audio into the shared folder for that kind of sound, registers it with the
 * media store and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lormelin.rayvannynewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and any value other than alarm or
        // notification is named as a ringtone and saved in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent broadcast;
        // A null item and a live stream both get the same refusal message.
        if (item == null || item.source.isLive()) {
            broadcast = error(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcast = error(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                Uri uri = save(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                broadcast = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
            } catch (IOException | RuntimeException e) {
                broadcast = error(e.getMessage());
            }
        }
        // A receiver matches only if its filter lists CATEGORY_DEFAULT, since every category of
        // the intent must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static Intent error(String message) {
        return new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", message);
    }

    /**
     * Registers a sound of the type with the media store, in the shared folder of that kind of
     * sound under the track's file name, and copies the track's audio into it.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment; a uri without a path gives null here, and
        // the failure below becomes an error broadcast.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The text after the last dot picks the MIME type, e.g. "tone.mp3" gives "mp3" and so
        // "audio/mpeg"; a name without a dot is used whole as the extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        OutputStream out;
        // From Q the row carries the name and relative path, and the resolver hands back a stream
        // to fill; this row's uri is what RingtoneManager receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(table, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // The folder is created when missing; if that fails, the IOException becomes an error
            // broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // Deleting any row that already points at this path keeps one row per file when the
            // same track is set again; the FileOutputStream then overwrites the file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
            uri = getContentResolver().insert(table, values);
            out = new FileOutputStream(file);
        }
        InputStream in;
        // The audio comes from the app's assets (under folder when it is non-empty), from a local
        // file path, or else from the uri opened as a URL.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // Both streams close when the copy ends or fails; data goes across in 8192-byte chunks
        // until read returns -1.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
