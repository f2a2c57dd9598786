package com.mivorio.dev702818.app762183;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkHelper {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
