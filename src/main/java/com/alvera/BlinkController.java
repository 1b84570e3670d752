/*
 * Runs a task through a Runnable that calls it and then reposts itself on a main-looper handler.
 * start schedules the first tick one interval later, and stop removes the pending tick. The
 * running flag keeps a second start from adding a second chain.
 */
package com.alvera;

import android.os.Handler;
import android.os.Looper;

/** Runs a task again and again on the main thread, every half second, between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second call while running does nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    /**
     * stop may be called while not running; clearing the flag lets a later start begin again.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
