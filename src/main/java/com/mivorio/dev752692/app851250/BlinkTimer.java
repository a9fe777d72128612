/*
 * Calls a task on the main thread every 500 ms while running; start schedules the first call one
 * period later and each tick reposts itself.
 */
package com.mivorio.dev752692.app851250;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second between start and stop.
 */
public class BlinkTimer {
    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked again on each tick, so a stop made from inside the task still ends the loop.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
