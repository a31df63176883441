package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the browser. open throws ActivityNotFoundException when there is none.
 */
public final class UrlOpener
{
    private UrlOpener()
    {
    }

    public static void open(Context context, String url)
    {
        IntentStarter.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
