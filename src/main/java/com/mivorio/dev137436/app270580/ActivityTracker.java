package com.mivorio.dev137436.app270580;

import android.app.Activity;
import android.util.Log;

/**
 * Tracks screen starts and stops and playlist refreshes. No analytics service is named, so the
 * reports go to the log only.
 */
public final class ActivityTracker
{
    private static final String TAG = "ActivityTracker";

    private ActivityTracker()
    {
    }

    /** Reports the start and runs runner, which starts the screen. */
    public static void startTracked(Activity from, Runnable runner)
    {
        Log.i(TAG, "start from " + from.getClass().getSimpleName());
        runner.run();
    }

    public static void activityStopped(Activity activity)
    {
        Log.i(TAG, "stopped " + activity.getClass().getSimpleName());
    }

    /** Reports that a screen refreshes its playlist on its return. */
    public static void refresh()
    {
        Log.i(TAG, "refresh on restart");
    }
}
