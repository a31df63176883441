/*
 * Pairs a context with an intent as a Runnable so a screen start can be deferred. Each run hands
 * both to IntentStarter.start.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.Intent;

/**
 * Starts one screen when run; handed to ActivityTracker.startTracked.
 */
public class ActivityIntentRunner implements Runnable
{
    private final Context context;
    private final Intent intent;

    public ActivityIntentRunner(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        IntentStarter.start(context, intent);
    }
}
