/*
 * Repeats a Runnable every intervalMs milliseconds on a Handler created in the constructor. That
 * Handler binds to the constructing thread's Looper, so the runner must be built on a thread that
 * has one.
 */
package com.mivorio.dev710560.app830305;

import android.os.Handler;

/**
 * Runs a routine on an interval
 */
public final class PeriodicRunner {
    int intervalMs = 500; // milliseconds
    Runnable task;
    Handler handler;
    Runnable repeater;
    private boolean running;

    public PeriodicRunner(Runnable task) {
        this.task = task;
        this.repeater = new Runnable() {
            @Override
            public void run() {
                if (PeriodicRunner.this.task == null) {
                    // Don't continue to do anything if the task is null
                    return;
                }

                PeriodicRunner.this.task.run();
                // Rescheduling only while running lets stop() end the chain even when it is called
                // during a run.
                if (PeriodicRunner.this.running) {
                    PeriodicRunner.this.handler.postDelayed(repeater, intervalMs);
                }
            }
        };

        this.handler = new Handler();
    }

    public void start() {
        if (this.running) {
            return;
        }

        // The first run happens one interval after start, not immediately.
        this.handler.postDelayed(this.repeater, this.intervalMs);
        this.running = true;
    }

    public void stop() {
        this.handler.removeCallbacks(this.repeater);
        this.running = false;
    }
}
