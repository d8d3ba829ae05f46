/*
 * Describes one playlist track: its uri, title, description and audio source, plus tag fields
 * filled in while it plays. Identity goes by uri, title and source through matches, so separate
 * instances can count as the same track. Only the four final fields cross a parcel, so album,
 * artist and station come out null on the far side.
 */
package com.lormelin.rayvannynewsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the playlist's folder, a file path, a URL to download or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from; named by the track types of the resource arrays. */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** "asset", "file", "url" or "stream"; any other type is told by the uri's form. */
        static Source of(String type, String uri) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            // A null uri fails both checks and ends as ASSET.
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return URL;
            }
            return uri != null && uri.startsWith("/") ? FILE : ASSET;
        }
    }

    /**
     * This shared instance is what empty() returns; its album, artist and station are public and
     * mutable, so a write to them is seen by every holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    /** What a track's tags or its stream tell of it, shown beside its title while it plays. */
    public String album;
    public String artist;
    public String station;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean matches(AudioItem other) {
        // Description and tag fields are not compared, and a null other never matches.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && source == other.source;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item through the identity test; a null a with a non-null b is
        // not.
        return a == b || (a != null && a.matches(b));
    }

    /** A live stream has no title of its own to share, so its address is shown with it. */
    public boolean showsUri() {
        return source.isLive();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only URL tracks can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // These four are written in this order, which createFromParcel reads back the same way;
        // source travels as its constant name and Source.valueOf restores it.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
