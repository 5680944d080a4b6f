package com.fenraRex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, every half second from {@link #start()}
 * until {@link #stop()}; the screens blink the time label with it while paused.
 */
public class DelayedRunnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public DelayedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts the runs, the first one interval from now; a running series starts over. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    /** Stops the runs. */
    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
