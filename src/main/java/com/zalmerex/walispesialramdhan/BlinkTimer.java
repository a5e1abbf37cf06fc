/*
 * Repeats a Runnable on the main looper every 500 ms. start posts the first tick one interval
 * later, each tick runs and then reposts itself, and stop clears the flag and drops any pending
 * post.
 */
package com.zalmerex.walispesialramdhan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped. start() while running changes
 * nothing, so ticks never stack.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Read only by start; stop clears it so the next start posts again.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
