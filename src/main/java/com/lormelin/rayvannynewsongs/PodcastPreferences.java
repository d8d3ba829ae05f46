/*
 * Every call answers STREAM; the context is not read, so no stored choice can change the player
 * type.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;

/**
 * The player settings. The app has no settings screen: its screens play their playlists as
 * streams.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
