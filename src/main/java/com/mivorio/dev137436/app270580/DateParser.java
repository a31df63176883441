package com.mivorio.dev137436.app270580;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds, entries and episodes. The app stores dates as UTC ISO-8601 text
 * ("2026-12-16T08:45:00Z"), which sorts by time; parse also reads the RSS (RFC 822) and Atom
 * (RFC 3339) forms.
 */
public final class DateParser
{
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Tried in this order; each must take the whole text. */
    private static final String[] FORMATS = {
            STORED_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd",
    };

    private DateParser()
    {
    }

    /** The current time in the stored form. */
    public static String now()
    {
        return format(new Date());
    }

    /** date in the stored form. */
    public static String format(Date date)
    {
        return newFormat(STORED_FORMAT).format(date);
    }

    /** The date that text gives, or null when it is in none of the known forms. */
    public static Date parse(String text)
    {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = newFormat(pattern).parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** "5 min. ago" style text for when, seen from now. */
    public static String formatRelative(Date when, Date now)
    {
        return DateUtils.getRelativeTimeSpanString(when.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    private static SimpleDateFormat newFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
