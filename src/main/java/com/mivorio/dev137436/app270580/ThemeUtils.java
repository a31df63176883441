package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of a theme overlay named by a theme attribute, such as R.attr.toolbar_theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource that the attribute of the context's theme names, or 0 when it names none. */
    public static int resolveAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style themeResId laid over it. */
    public static Resources.Theme obtainTheme(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, or -1 when it has none. */
    public static int getPrimaryColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback)
    {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the theme gives the attribute, or fallback when it gives none. */
    public static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
