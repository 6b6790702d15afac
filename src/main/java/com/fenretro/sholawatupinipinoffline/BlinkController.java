package com.fenretro.sholawatupinipinoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread now and then every half second until stopped (the screens blink
 * the current time with it while paused).
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * The first tick runs immediately on start, then every INTERVAL_MS until stop removes the
     * pending run.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a start while running starts them over (never two at once). */
    public void start() {
        // Removing before posting keeps a single chain when start is called twice.
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
