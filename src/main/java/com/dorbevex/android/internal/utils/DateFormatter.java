package com.dorbevex.android.internal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the SDK: ISO 8601 instants for logs and requests, calendar dates for attributes.
 */
public class DateFormatter {

    private static final String INSTANT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static SimpleDateFormat formatOf(String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return the instant, or null for null
     */
    public static String format(Date date) {
        return date == null ? null : formatOf(INSTANT, true).format(date);
    }

    /**
     * @return the instant that the text gives, or null when it can't be read
     */
    public static Date parse(String text) {
        try {
            return text == null ? null : formatOf(INSTANT, true).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the calendar date, e.g. 2024-03-01, or null for null
     */
    public static String formatDate(Date date) {
        return date == null ? null : formatOf("yyyy-MM-dd", false).format(date);
    }

    /**
     * @return the date as a user reads it, e.g. 01/03/2024, or null for null
     */
    public static String formatDisplay(Date date) {
        return date == null ? null : formatOf("dd/MM/yyyy", false).format(date);
    }
}
