/*
 * Has a single constant, STREAM, so every player is of that type.
 */
package com.lormelin.rayvannynewsongs;

/** How the audio screens' player gets its tracks. */
public enum PlayerType {
    STREAM
}
