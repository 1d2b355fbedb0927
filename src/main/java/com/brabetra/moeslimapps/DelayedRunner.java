package com.brabetra.moeslimapps;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every delayMillis while running; the first post is the caller's. */
public class DelayedRunner {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delayMillis = 500;
    public boolean running;

    public DelayedRunner(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
