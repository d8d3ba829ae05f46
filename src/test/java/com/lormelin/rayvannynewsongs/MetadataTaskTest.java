/*
 * Tests the metadata tasks against a local HTTP server and Robolectric's faked media metadata
 * retriever. The server answers only /7.html, with whatever the current test put in page, while
 * the tasks are given the stream URL; these tests pass only if the stream tasks fetch that page
 * from the stream's host and port. Each test starts a task, and finish() waits for it and then
 * drains the main looper so the listener's result is recorded in results.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private String page;
    /**
     * Filled by the listener on the main looper; finish() returns the first entry.
     */
    private final List<TrackMetadata> results = new ArrayList<>();
    private final MetadataTaskListener listener = new MetadataTaskListener() {
        @Override
        public void onFinished(TrackMetadata result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which stream() reads back; backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is read when a request arrives, so each test sets page before it executes
            // its task.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client's read can finish.
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the task that was started, then lets its result reach the main thread. */
    private TrackMetadata finish(MetadataTask<?> task) throws Exception {
        // get() waits for the background work; the callback is then delivered only when the main
        // looper is idled.
        task.get();
        ShadowLooper.idleMainLooper();
        // Returns null if the listener was never called.
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void readsTheStatusLineOfAStreamServer() throws Exception {
        // A comma-separated status line: six numbers, then a title that itself contains a comma
        // and an HTML entity. The test expects the title to keep everything after the sixth comma,
        // with &amp; turned into &.
        page = "<html><body>12,1,45,100,10,128,Artist - Song, Live &amp; Loud</body></html>";

        TrackMetadata metadata = finish((MetadataTask<?>) new StreamMetadataTask(listener).execute(stream()));

        assertEquals(Arrays.asList(12, 1, 45, 100, 10, 128), Arrays.asList(metadata.currentListeners, metadata.online,
                metadata.peakListeners, metadata.maxListeners, metadata.totalListeners, metadata.bitrate));
        assertEquals("Artist - Song, Live & Loud", metadata.getTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineGivesTheEmptyResultAndItsStatus() throws Exception {
        page = "<html><body>SHOUTcast Administrator</body></html>";
        final List<String> statuses = new ArrayList<>();

        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.DataListener() {
            @Override
            public void onStatus(String uri, int status) {
                statuses.add(uri + " " + status);
            }

            @Override
            public void onTrackInfo(TrackMetadata metadata) {
                results.add(metadata);
            }
        });
        // assertSame expects the one shared empty instance, not just an equal one.
        assertSame(TrackMetadata.empty(), finish((MetadataTask<?>) task.execute(stream())));
        // The bad page is reported together with the stream URI it came from.
        assertEquals(Arrays.asList(stream() + " " + StreamMetadataTask.STATUS_BAD_PAGE), statuses);
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor asset = context.getAssets().openFd("Audio351163/playlist_822985_681005_351163/tone1.wav");
        // The retriever shadow finds tags by data source, so this descriptor, offset and length
        // must match what the asset task passes to the retriever, or no tags come back.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rayvanny");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        DataSource fileSource = DataSource.toDataSource("/music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        TrackMetadata tags = finish((MetadataTask<?>) new AssetMetadataTask(listener).execute(asset));
        assertEquals(Arrays.asList("Tone A", "Rayvanny", "Tones", "2020"),
                Arrays.asList(tags.getTitle(), tags.artist, tags.album, tags.year));

        // Cleared because finish() returns the first result, which would otherwise still be the
        // asset's.
        results.clear();
        tags = finish((MetadataTask<?>) new FileMetadataTask(listener).execute("/music/song.mp3"));
        // Tags that were never set are expected as empty strings, not null.
        assertEquals(Arrays.asList("Song", "", "", "2021"), Arrays.asList(tags.getTitle(), tags.artist, tags.album, tags.year));
    }
}
