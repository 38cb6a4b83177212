package com.mivorio.dev661033.app997082;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every TICK_MS while started; the player screens use it to
 * blink the current time while playback is paused. start() is safe to repeat: it never stacks
 * callbacks.
 */
public final class BlinkTimer {
    private static final long TICK_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (!running)
                    return;
                action.run();
                handler.postDelayed(this, TICK_MS);
            }
        };
    }

    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, TICK_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
