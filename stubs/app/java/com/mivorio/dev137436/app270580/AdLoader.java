package com.mivorio.dev137436.app270580;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's loader, which the app names but does not ship. It loads no ad:
 * it leaves the ad container empty and logs the request.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void load(Activity activity, LinearLayout adContainer)
    {
        Log.d("AdLoader", "no ad loaded for " + activity.getClass().getSimpleName());
    }
}
