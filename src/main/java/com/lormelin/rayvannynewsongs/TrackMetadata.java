/*
 * A plain holder whose numbers start at 0 and whose strings start empty; StreamMetadataTask fills
 * the listener fields and the title from a status line.
 */
package com.lormelin.rayvannynewsongs;

/**
 * What track info shows of a track: for a live stream, its server's status; for an asset or a
 * file, its tags.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 while the stream is up. */
    public int online;
    public int currentListeners;
    /** Listeners counted once each. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * Package-private: the parser in this package sets it, and other code reads it through
     * getTitle.
     */
    String title = "";

    /** The one empty result, shown as "no track info". */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
