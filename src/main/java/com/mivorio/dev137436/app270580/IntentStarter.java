package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the screens. start throws ActivityNotFoundException when no screen takes the intent.
 */
public final class IntentStarter
{
    private IntentStarter()
    {
    }

    public static void start(Context context, Intent intent)
    {
        context.startActivity(intent);
    }
}
