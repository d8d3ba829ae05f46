/*
 * Hands out 1, 2, 3 and so on per process; the atomic increment gives concurrent callers different
 * values.
 */
package com.lormelin.rayvannynewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ for each PendingIntent of the app. */
public class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
