package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text of play positions, durations and download progress.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** "m:ss", or "h:mm:ss" from one hour on, for a position or length in milliseconds. */
    public static String formatPosition(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** formatPosition for a length in seconds. */
    public static String formatDuration(int seconds)
    {
        return formatPosition(seconds * 1000);
    }

    /** template with %1$s the bytes and %2$s the total, both as file sizes ("1.2 MB"). */
    public static String formatProgress(Context context, long bytes, long totalBytes, String template)
    {
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** template with %1$s the bytes as a file size. */
    public static String formatProgress(Context context, long bytes, String template)
    {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** Kibibytes: byte counts scaled to fit a ProgressBar's ints, in the same ratio. */
    public static long toProgressUnits(long bytes)
    {
        return bytes / 1024;
    }
}
