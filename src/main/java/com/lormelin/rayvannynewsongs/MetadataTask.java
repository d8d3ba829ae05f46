package com.lormelin.rayvannynewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets the metadata of a track in the background and hands it to its listener.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final MetadataTaskListener listener;

    protected MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    /** Title, artist, album and year of a retriever given its data source; empty when it has none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
