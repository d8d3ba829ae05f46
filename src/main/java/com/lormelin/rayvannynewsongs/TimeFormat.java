/*
 * Converts milliseconds to whole seconds, dropping the fraction, and formats them in the US locale
 * so the digits stay ASCII.
 */
package com.lormelin.rayvannynewsongs;

import java.util.Locale;

/** Formats a track position for the player's time labels. */
public class TimeFormat {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // E.g. 3725000 ms is 3725 s and shows "1:02:05"; 65000 ms shows "1:05".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
