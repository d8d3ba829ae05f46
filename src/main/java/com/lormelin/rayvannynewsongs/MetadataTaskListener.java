/*
 * Receives the tags a MetadataTask read, or the empty result on failure.
 */
package com.lormelin.rayvannynewsongs;

/** Told the result of a metadata task, on the main thread. */
public interface MetadataTaskListener {
    void onFinished(TrackMetadata result);
}
