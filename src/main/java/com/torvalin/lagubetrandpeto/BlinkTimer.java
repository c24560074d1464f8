/*
 * Runs a tick on the main thread and then reposts it every 500 ms for as long as running is true.
 * stop drops any pending post and clears the flag.
 */
package com.torvalin.lagubetrandpeto;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
