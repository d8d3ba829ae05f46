/*
 * Repeats a task on the main thread every 500 ms between start and stop, the first run coming one
 * interval after start.
 */
package com.lormelin.rayvannynewsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second from start until stop. */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing any pending tick first keeps a second start from running two chains at once.
        stop();
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
