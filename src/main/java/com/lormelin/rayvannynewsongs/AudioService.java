package com.lormelin.rayvannynewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the playlist of a screen.
 */
public class AudioService extends Service {

    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /** The id of the playlist that a PLAY waits for, and the intent that has its manager load it. */
    private String pendingPlaylistId;
    private PendingIntent playlistLoadIntent;

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded: the service
     * takes it when it is the one it plays or waits for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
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

    private void takePlaylist(Playlist loaded) {
        if (loaded.id == null) {
            return;
        }
        if (loaded.id.equals(pendingPlaylistId) || loaded.isSameAs(playlist)) {
            pendingPlaylistId = null;
            playlist = loaded;
        }
    }

    private void requestPlaylist() {
        if (playlistLoadIntent != null) {
            try {
                playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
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
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
