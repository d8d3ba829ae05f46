/*
 * Reads, on the background thread, the tags of the file at the first path passed to execute,
 * through MetadataTask.readTags.
 */
package com.lormelin.rayvannynewsongs;

/** The tags of a track file, given its path; the empty result when they cannot be read. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        // Only paths[0] is read; further paths are ignored.
        return readTags(paths[0]);
    }
}
