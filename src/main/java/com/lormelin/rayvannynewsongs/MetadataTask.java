/*
 * Base class for background tasks that read a track's tags. Subclasses turn their parameters into
 * a track and call readTags in doInBackground. The result reaches the listener on the main thread
 * in onPostExecute. readTags takes an AssetFileDescriptor or a path string and returns
 * TrackMetadata.empty() instead of letting a RuntimeException out.
 */
package com.lormelin.rayvannynewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets the metadata of a track in the background and hands it to its listener.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final MetadataTaskListener listener;

    protected MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Title, artist, album and year of a track, an asset or a file path; the empty result when
     * they cannot be read.
     */
    static TrackMetadata readTags(Object track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (track instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) track;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                // Any other object is cast to String; a wrong type fails the cast, which the
                // RuntimeException catch turns into the empty result.
                retriever.setDataSource((String) track);
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open, which
            // lands here.
            return TrackMetadata.empty();
        } finally {
            try {
                // release runs on both paths so the retriever's native resources are freed; the
                // IOException it declares is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "" rather than null, so every field of a successful result is
        // non-null.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // With a null listener the result is dropped.
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
