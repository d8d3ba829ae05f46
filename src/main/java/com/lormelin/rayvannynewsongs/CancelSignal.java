/*
 * Cancelling is only a request; the work must poll isCancelled to stop.
 */
package com.lormelin.rayvannynewsongs;

/** Lets one thread ask work running on another to stop. */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
