package com.lormelin.rayvannynewsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a track file, given its path; the empty result when they cannot be read. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
