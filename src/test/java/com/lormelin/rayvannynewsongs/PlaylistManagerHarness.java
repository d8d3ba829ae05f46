/*
 * Drives a real playlist-manager IntentService the way its screen does, building the EXPAND, LOAD
 * and CANCEL intents that screen sends. handle() runs an intent's work on the calling thread
 * through onHandleIntent, drains the main looper, and reduces the local broadcasts the receiver
 * caught to "NAME status" strings. expandSaveAndLoad chains the usual steps: it hands the manager
 * an empty playlist, runs EXPAND with save, clears the playlist and runs LOAD, then returns what
 * was loaded. Tests share the harness's service and its broadcasts list, which each handle() call
 * clears.
 */
package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Drives a playlist manager with the intents its screen sends and records what it broadcasts. */
class PlaylistManagerHarness {
    /**
     * Extra names share one prefix for every screen, unlike the action and broadcast names, which
     * take the screen in prefix.
     */
    static final String EXTRA = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.";

    final IntentService service;
    final String prefix;
    final List<Intent> broadcasts = new ArrayList<>();

    PlaylistManagerHarness(Class<? extends IntentService> managerClass, String screen) {
        service = Robolectric.buildService(managerClass).create().get();
        // For "Audio351163" this gives
        // "com.lormelin.rayvannynewsongs.Audio351163.PlaylistManager.", so actions look like
        // prefix + "action.LOAD".
        prefix = "com.lormelin.rayvannynewsongs." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The EXPAND intent a screen sends for its arrays, saving to the file afterwards. */
    Intent expandIntent(String screen, String filename) {
        Context context = service;
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, service.getClass());
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Looks up arrays by name, e.g. "Audio351163_track_files"; a missing array gives id 0,
            // which is put into the extra as it is.
            int id = context.getResources().getIdentifier(screen + "_track_" + extra[1], "array", context.getPackageName());
            intent.putExtra(EXTRA + extra[0], id);
        }
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    Intent action(String name, String filename) {
        return new Intent(prefix + "action." + name, null, service, service.getClass())
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** A CANCEL as the screen sends it: the service sees it in onStartCommand, ahead of its queue. */
    void cancel() {
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, service, service.getClass()), 0, 1);
    }

    /** Runs the intent on the calling thread, as an IntentService's worker would. */
    static void runWorker(IntentService service, Intent intent) throws ReflectiveOperationException {
        // onHandleIntent is declared protected in IntentService, so it is reached by reflection on
        // that class, and invoke runs the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the intent as the service's worker does; returns the broadcasts, each with its status. */
    List<String> handle(Intent intent) throws Exception {
        // Cleared first so the result covers only this intent.
        broadcasts.clear();
        runWorker(service, intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so the receiver sees
        // nothing until it is idled.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Each broadcast becomes its name, plus its status when it has one, e.g.
            // "PLAYLIST_NOT_LOADED" followed by the status text.
            names.add(broadcast.getAction().substring((prefix + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /** Writes the LOAD intent's file as something that is not a playlist; returns what the LOAD broadcasts. */
    List<String> loadUnparsable(Intent loadIntent) throws Exception {
        // Mode 0 is private mode and replaces any existing file of that name.
        try (java.io.OutputStream out = service.openFileOutput(loadIntent.getStringExtra(EXTRA + "FILENAME"), 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        return handle(loadIntent);
    }

    /**
     * What a screen does: it hands the manager an empty playlist with its folder and id and asks
     * for EXPAND with SAVE; then LOAD of the saved file. Returns the playlist loaded.
     */
    Playlist expandSaveAndLoad(String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
            Intent loadIntent) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        // substring(5) drops the first five characters, so "Audio351163" gives folder
        // "Audio351163/playlist_822985_681005_351163", the same folder AudioServiceTest builds.
        builder.folder = screen + "/playlist_822985_681005_" + screen.substring(5);
        builder.playlistId = "com.lormelin.rayvannynewsongs." + screen;
        // EXPAND works on the manager's current playlist, so that playlist must be set first.
        setPlaylist.accept(builder.build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(expandIntent(screen, loadIntent.getStringExtra(EXTRA + "FILENAME"))));
        // Clearing it means the playlist checked afterwards can only have come from the saved
        // file.
        setPlaylist.accept(null);
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), handle(loadIntent));
        Playlist loaded = getPlaylist.get();
        // Folder and id must survive the save and load.
        assertEquals(builder.folder, loaded.folder);
        assertEquals(builder.playlistId, loaded.id);
        return loaded;
    }

    static List<String> uris(Playlist playlist) {
        // Item URIs in index order, for comparing a playlist's contents.
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }
}
