/*
 * The flag is volatile, so a cancel from one thread is seen by a worker polling isCancelled on
 * another; nothing resets it.
 */
package com.lormelin.rayvannynewsongs;

/** A cancel signal that stays set once cancelled. */
public class CancelFlag implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
