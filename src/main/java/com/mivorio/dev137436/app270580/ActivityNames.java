package com.mivorio.dev137436.app270580;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the sections that R.array.activity_000_classes lists (names relative to the package).
 */
public final class ActivityNames
{
    private ActivityNames()
    {
    }

    /** The label of the section at index, its class name when it has none, "" past the list. */
    public static String get(Context context, int index)
    {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + names[index]);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return names[index];
        }
    }
}
