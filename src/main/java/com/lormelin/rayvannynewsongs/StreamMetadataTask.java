/*
 * Runs as a MetadataTask: doInBackground fetches and parses the page off the main thread and
 * stores the uri and a status code in fields that onPostExecute then reads. A task built with a
 * DataListener passes no MetadataTaskListener to its parent and reports the status, then the
 * result, to that listener. A task built with a MetadataTaskListener hands the result only to the
 * parent class. Every failure, whether connection, HTTP or parse, ends in the shared empty result.
 */
package com.lormelin.rayvannynewsongs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's SHOUTcast v1 server, /7.html: one line of current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song
 * title. A page that cannot be read gives the empty result, with its status.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    static final int STATUS_OK = 0;
    /** The server answered with a page that is not a status line. */
    static final int STATUS_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int STATUS_NO_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int STATUS_HTTP_ERROR = -3;

    /** Told the status of the stream's page, then its result. */
    public interface DataListener {
        void onStatus(String uri, int status);

        void onTrackInfo(TrackMetadata metadata);
    }

    private final DataListener dataListener;
    private String uri;
    /**
     * Written on the background thread and read in onPostExecute; it is STATUS_OK only after all
     * six numbers parse.
     */
    private int status;

    public StreamMetadataTask(MetadataTaskListener listener) {
        super(listener);
        dataListener = null;
    }

    public StreamMetadataTask(DataListener listener) {
        super(null);
        dataListener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Keeps the stream's scheme, host and port and replaces the path with /7.html; a port
            // of -1 means the scheme's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends its status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read; a timeout is an IOException and is
            // reported as STATUS_NO_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_HTTP_ERROR;
                    return TrackMetadata.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Stops once 65536 bytes are gathered, but the chunk that crosses the mark is
                    // kept, so the page can reach 65535 + 4096 = 69631 bytes.
                    for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
                        page.write(buffer, 0, n);
                    }
                }
                // Html.fromHtml strips the markup, e.g. "<body>3,1,5,50,2,64,On Air</body>"
                // becomes "3,1,5,50,2,64,On Air".
                return parse(Html.fromHtml(page.toString("UTF-8")).toString().trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_NO_CONNECTION;
            return TrackMetadata.empty();
        }
    }

    private TrackMetadata parse(String line) {
        // The limit of 7 leaves commas in the title, e.g. "3,1,5,50,2,64,On Air, Live" gives the
        // title "On Air, Live"; fewer than seven fields is a bad page.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            status = STATUS_BAD_PAGE;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            status = STATUS_BAD_PAGE;
            return TrackMetadata.empty();
        }
        metadata.title = fields[6].trim();
        status = STATUS_OK;
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (dataListener != null) {
            dataListener.onStatus(uri, status);
            dataListener.onTrackInfo(result);
        }
        super.onPostExecute(result);
    }
}
