/*
 * Exercises AudioCacheService end to end against a local HTTP server. The test sends command
 * intents straight to onStartCommand. It then takes each worker service the cache started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) from the simulated
 * application, builds that worker and runs its onHandleIntent on the test thread. Broadcasts from
 * all of them reach a list through LocalBroadcastManager once the main looper is idled, and
 * received() filters and drains that list.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.lormelin.rayvannynewsongs.";
    /**
     * The 3000-byte audio body; setUp sets byte i to (byte) i, so values repeat every 256 and a
     * misplaced block changes the content.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    /**
     * Counted down by the server once the first 1000 bytes of a /slow response are flushed; JUnit
     * makes a new instance, and so new latches, for each test.
     */
    private final CountDownLatch firstBlockSent = new CountDownLatch(1);
    /**
     * Holds the /slow response after its first block until the test counts it down, or for at most
     * 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Every matching broadcast in arrival order; received() removes the ones it returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending in .mp3 gets the 3000-byte body with its length declared;
            // /missing.mp3x does not match and falls through to the 404 branch.
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The slow response stalls after 1000 bytes so a cancel can arrive
                    // mid-download, then sends the remaining 2000 bytes.
                    if (path.startsWith("/slow")) {
                        out.write(AUDIO, 0, 1000);
                        out.flush();
                        firstBlockSent.countDown();
                        // The await result is ignored, so after 5 seconds the rest is sent anyway
                        // and the handler thread still ends.
                        release.await(5, TimeUnit.SECONDS);
                        out.write(AUDIO, 1000, AUDIO.length - 1000);
                    } else {
                        out.write(AUDIO);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // Declares 5 bytes, the length of "<p/>\n", with an HTML content type, so the
                // download gets a complete reply that is not audio.
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("<p/>\n".getBytes());
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        for (int i = 0; i < AUDIO.length; ++i) {
            AUDIO[i] = (byte) i;
        }
        // Only create() is called, so Robolectric never calls onStartCommand; send() does that
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category the intent carries; adding DEFAULT lets
        // broadcasts tagged with it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.PROGRESS", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach the list only
        // after the looper is idled.
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Released after destroy so a /slow handler still stalled is not left waiting out its 5
        // seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a screen sends to the cache service. */
    private void send(String action, String extra, String value) {
        // Called directly rather than through startService, so the command starts at once on the
        // test thread with start id 1.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action, null, cache, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** The next service the cache service started, which must be of the given class. */
    private static Intent started(Class<?> serviceClass) {
        // Each call removes the intent it returns from the recorded queue, so intents for other
        // services that are skipped here are lost to later calls.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Fails when the cache has started no service of this class since the last lookup.
        assertNotNull(serviceClass.getSimpleName() + " started", intent);
        return intent;
    }

    private FileDownloader runDownloader() {
        // A separate FileDownloader instance handles the intent synchronously; idling the main
        // looper afterwards delivers what it posted and broadcast.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
        return downloader;
    }

    /** The broadcasts of the action so far, emptied. */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates over a copy because matches are removed from broadcasts inside the loop.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
                broadcasts.remove(intent);
            }
        }
        return found;
    }

    private String download(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD command must put the service in the foreground before any download runs.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertFalse(shadowOf(cache).isForegroundStopped());
        runDownloader();
        List<Intent> downloaded = received("AudioCache.broadcast.DOWNLOADED");
        // Exactly one DOWNLOADED broadcast per download; its TO_PATH extra names the file the
        // track was written to.
        assertEquals(1, downloaded.size());
        return downloaded.get(0).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsATrackWithProgressThenFindsItAlreadyInCache() throws Exception {
        String url = url("/song.mp3");
        String path = download(url);

        // The first progress broadcast already reports all 3000 bytes.
        assertEquals(AUDIO.length, received("FileDownloader.broadcast.PROGRESS").get(0)
                .getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isInCache(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A repeat request for a cached URL needs no downloader: idling the looper is enough for
        // ALREADY_IN_CACHE to return the same path, and the foreground stays stopped.
        send("DOWNLOAD", "FROM_URI", url);
        ShadowLooper.idleMainLooper();
        assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theDownloadNotificationStaysUntilTheLastDownloadEnds() {
        // Both downloads are queued before either runs; the notification must outlast the first
        // one and stop only when the second ends.
        send("DOWNLOAD", "FROM_URI", url("/one.mp3"));
        send("DOWNLOAD", "FROM_URI", url("/two.mp3"));

        runDownloader();
        assertFalse(shadowOf(cache).isForegroundStopped());
        runDownloader();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileIsAnErrorAndACancelEndsCancelled() throws Exception {
        // An HTML reply and a 404 each end in one ERROR broadcast and an ERROR item that does not
        // count as cached.
        for (String url : new String[] {url("/page.html"), url("/missing.mp3x")}) {
            send("DOWNLOAD", "FROM_URI", url);
            runDownloader();
            assertEquals(1, received("AudioCache.broadcast.ERROR").size());
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertFalse(cache.isInCache(url));
        }

        String url = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent request = started(FileDownloader.class);
        // The slow download runs on its own thread so the test can cancel while the downloader is
        // blocked reading.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until 1000 bytes have been sent; the 200 ms sleep gives the downloader time to
        // read them before the cancel.
        assertTrue(firstBlockSent.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        // cancelDownload starts the downloader again with a cancel intent, delivered here through
        // onStartCommand with start id 2 while the first request is still inside onHandleIntent.
        cache.cancelDownload(url);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Lets the server send the last 2000 bytes so the blocked read returns; join waits at most
        // 5 seconds.
        release.countDown();
        worker.join(5000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // A cancelled download must leave no partial file at the cache path.
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/delete.mp3");
        String path = download(url);

        send("DELETE", "FROM_URI", url);
        List<Intent> deleted = received("AudioCache.broadcast.DELETED");
        // DELETED may not have arrived right after send, so this polls up to 100 times, 20 ms
        // apart (about 2 seconds), idling the looper each time.
        for (int i = 0; i < 100 && deleted.isEmpty(); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            deleted = received("AudioCache.broadcast.DELETED");
        }

        assertEquals(path, deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void theSavedCacheFileIsLoadedBackAndAMissingOneIsNotFound() throws Exception {
        String url = url("/kept.mp3");
        String path = download(url);

        send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        // Clears the in-memory map stored under this name, so the map read back below can only
        // come from the loader reading the saved file.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received("AudioCacheLoader.broadcast.LOADED").size());
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
        assertTrue(loaded.isCached(url));
        assertEquals(path, loaded.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));

        // A missing cache file yields both the loader's FILE_NOT_FOUND and the cache service's own
        // ERROR.
        send("LOAD_CACHE", "FILENAME", "no_such_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertEquals(1, received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void aDownloadForACacheFileNoLongerSelectedIsRecordedThereByTheUpdater() throws Exception {
        String url = url("/updated.mp3");
        // The download is requested while first_cache.dat is selected, and the selection moves to
        // second_cache.dat before the downloader runs.
        cache.selectFile("first_cache.dat");
        send("DOWNLOAD", "FROM_URI", url);
        cache.selectFile("second_cache.dat");
        runDownloader();
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        // With the selection moved, no DOWNLOADED broadcast has appeared yet, even after the saver
        // runs.
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        // Running the AudioCacheUpdater the cache also started is what sends DOWNLOADED and ends
        // the foreground state.
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(started(AudioCacheUpdater.class));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A fresh map loaded from first_cache.dat shows the download was recorded in the file
        // selected when it was requested.
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(cache, "first_cache.dat", new CancelFlag());
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(url));
    }

    private void runLoader(AudioCacheLoader loader) {
        // ServiceController.of wraps the given instance, so a test can pass a subclass of the
        // loader.
        ServiceController.of(loader, new Intent()).create().get().onHandleIntent(started(AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectingAFileKeepsWhatTheUnnamedCacheHeld() {
        String url = url("/unnamed.mp3");
        download(url);
        // Selecting a named file that has no saved copy must not drop the entry downloaded while
        // no file was named.
        cache.selectFile("named_cache.dat");
        runLoader(new AudioCacheLoader());

        assertEquals(1, received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertTrue(cache.isInCache(url));
    }

    @Test
    public void aChangeMadeWhileTheSaverRunsIsSavedAgain() throws Exception {
        String url = url("/changed.mp3");
        download(url);
        send("SAVE_CACHE", "FILENAME", "changed_cache.dat");
        // The saver's intent is taken now, before the status change, but the saver runs only after
        // that change.
        Intent save = started(AudioCacheSaver.class);
        // The 10 ms sleeps keep the save request, the status change and the saver's run apart in
        // time.
        Thread.sleep(10);
        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
        Thread.sleep(10);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        // The change came after the first save was requested, so even a save asked for only if
        // something changed must start a saver; started() fails otherwise.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, cache, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "changed_cache.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        started(AudioCacheSaver.class);
    }

    @Test
    public void aLoaderStoppedWhileItLoadsEndsCancelled() throws Exception {
        download(url("/kept.mp3"));
        send("SAVE_CACHE", "FILENAME", "stopped_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        // Clears the in-memory map so that the LOAD_CACHE below reads the saved file.
        AudioCacheService.putCacheMap("stopped_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "stopped_cache.dat");

        // The screen leaves: the service is stopped on the main thread as its worker ends the read.
        runLoader(new AudioCacheLoader() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Closing the stream calls onDestroy, so the service is destroyed just as the read
                // ends and the load must report CANCELLED instead of LOADED.
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        onDestroy();
                    }
                };
            }
        });

        assertEquals(1, received("AudioCacheLoader.broadcast.CANCELLED").size());
    }

    @Test
    public void requestsWithoutExtrasAreAnsweredNotCrashed() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel with no URI extra still gets FileDownloader's CANCELLED broadcast.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, cache, FileDownloader.class), 0, 1);
        // A loader request with no file name ends in the loader's ERROR broadcast instead of an
        // exception.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent(cache, AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(1, received("AudioCacheLoader.broadcast.ERROR").size());
    }
}
