package com.mivorio.dev137436.app270580;

import android.app.Activity;
import android.content.Context;

/**
 * Labels of the app and of its screens.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string resource of the app's label, or 0 when the label is plain text. */
    public static int getLabelId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string labelId names; without one (0 or -1) the title of the screen context.
     */
    public static String getLabel(Context context, int labelId)
    {
        if (labelId != 0 && labelId != -1) {
            return context.getString(labelId);
        }
        return String.valueOf(((Activity) context).getTitle());
    }
}
