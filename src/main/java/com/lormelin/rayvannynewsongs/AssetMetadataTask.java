/*
 * Reads the tags of a track packaged in the app's assets on the background thread, by way of the
 * inherited readTags, and always closes the asset's descriptor, whatever readTags returns or
 * throws.
 */
package com.lormelin.rayvannynewsongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** The tags of an asset track; the empty result when they cannot be read. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor is read, so the task expects exactly one; none would throw
            // here.
            return readTags(assets[0]);
        } finally {
            try {
                // Closing in finally frees the descriptor even when reading the tags throws.
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
