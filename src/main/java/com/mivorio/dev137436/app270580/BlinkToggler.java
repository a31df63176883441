package com.mivorio.dev137436.app270580;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread on a steady beat, from start until stop.
 */
public class BlinkToggler
{
    static final long BEAT_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkToggler(final Runnable runnable)
    {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, BEAT_MS);
            }
        };
    }

    /** Starts the beat at once; a running beat starts over. */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
