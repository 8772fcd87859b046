/*
 * Formats and parses dates for display and for server exchange. It covers relative "time ago"
 * text, parsing a month-first default pattern, and formatting second counts or Dates with a
 * pattern chosen by an int code. Some codes use the device's locale date pattern and its
 * 12/24-hour setting. It also converts to and from the server's year-first pattern. The codes
 * returned by the *PatternCode methods pick the branch in convertSecondsToFormat and
 * dateToDeviceFormat, and any other code falls back to the default pattern.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helper class to operate with date and time
 */
public class DateUtils {

    // Default date format
    private static final String DEFAULT_DATE_FORMAT = "MM'-'dd'-'yyyy'T'HH':'mm':'ss'.'SSSZ";
    private static final String VIDEO_PLAYBACK_FORMAT = "mm:ss";
    private static final String DEFAULT_SEPARATOR = ".";
    private static final String TIME_24H = "HH:mm";
    private static final String TIME_AMPM = "h:mm a";

    /**
     * Source-retention marker for int pattern-code parameters; it is discarded at compile time and
     * performs no checking.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface DatePattern {
    }

    /**
     * Only these values select non-default branches in the formatting switches.
     */
    private static final int VIDEO_PLAYBACK = 0;
    private static final int CLAIM = 1;
    private static final int VIDEO_LIST = 2;
    private static final int HELP_SCREEN = 3;

    public static int videoPatternCode() {
        return VIDEO_PLAYBACK;
    }

    public static int claimPatternCode() {
        return CLAIM;
    }

    public static int videoListPatternCode() {
        return VIDEO_LIST;
    }

    public static int helpScreenPatternCode() {
        return HELP_SCREEN;
    }

    // Time constants
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Hidden constructor
     */
    private DateUtils() {
    }

    /**
     * Compares against the current UTC time; a non-positive time returns null. Counts are
     * truncated by integer division. Examples: a 30-minute gap gives "30 minutes ago", 75 minutes
     * gives "an hour ago", 150 minutes gives "2 hours ago", 30 hours gives "yesterday" and 72
     * hours gives "3 days ago". A future time gives a negative diff and so "just now".
     */
    public static String getTimeAgo(long time) {
        long now = new DateTime(DateTimeZone.UTC).getMillis();
        if (time <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    /**
     * Parses with the month-first default pattern in UTC. On a parse failure it returns the
     * current time, so callers cannot tell a bad string apart from now.
     */
    public static long convertDateToMillis(String dateStr) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.ROOT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (final ParseException e) {
            e.printStackTrace();
            date = new Date(System.currentTimeMillis());
        }
        return date.getTime();
    }

    /**
     * Only VIDEO_PLAYBACK gives minutes and seconds, and the sign is dropped by Math.abs. Example:
     * 125 seconds becomes 125000 ms, formatted as "02:05".
     */
    public static String convertSecondsToFormat(int timeInSeconds, @DatePattern int codePattern) {
        String pattern;
        switch (codePattern) {
            case VIDEO_PLAYBACK: {
                pattern = VIDEO_PLAYBACK_FORMAT;
                break;
            }
            default: {
                pattern = DEFAULT_DATE_FORMAT;
                break;
            }
        }
        Date date = new Date(Math.abs(timeInSeconds) * 1000);//needs date as milliseconds
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /**
     * Extracts date pattern from Android user configured Settings
     *
     * @return date pattern for the device's locale
     */
    private static String getDeviceDateFormatPattern(Context context) {
        // toPattern yields the locale's short date pattern as configured in the device settings.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String pattern = simpleDateFormat.toPattern();
        return pattern;
    }

    public static String dateToDeviceFormat(Context context, @DatePattern int codePattern, Date date) {
        return dateToDeviceFormat(context, codePattern, date, DEFAULT_SEPARATOR);
    }

    /**
     * CLAIM replaces every "." in the device pattern with the separator, so "dd.MM.yyyy" with "/"
     * becomes "dd/MM/yyyy". VIDEO_LIST and HELP_SCREEN append " | " plus "HH:mm" or "h:mm a",
     * depending on the device's 24-hour setting. Locale.ROOT keeps month names and AM/PM markers
     * locale-neutral.
     */
    public static String dateToDeviceFormat(Context context, @DatePattern int codePattern, Date date, String separator) {
        String pattern;
        String amOrPmTimer = DateFormat.is24HourFormat(context) ? TIME_24H : TIME_AMPM;
        switch (codePattern) {
            case VIDEO_PLAYBACK: {
                pattern = VIDEO_PLAYBACK_FORMAT;
                break;
            }
            case CLAIM: {
                if (TextUtils.equals(DEFAULT_SEPARATOR, separator)) {
                    pattern = getDeviceDateFormatPattern(context);
                } else {
                    pattern = getDeviceDateFormatPattern(context).replace(DEFAULT_SEPARATOR, separator);
                }
                break;
            }
            case VIDEO_LIST: {
                pattern = getDeviceDateFormatPattern(context) + " | " + amOrPmTimer;
                break;
            }
            case HELP_SCREEN: {
                pattern = getDeviceDateFormatPattern(context) + " | " + amOrPmTimer;
                break;
            }
            default: {
                pattern = DEFAULT_DATE_FORMAT;
                break;
            }
        }
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /**
     * Converts date to server format
     */
    public static String convertToServerFormat(Date date) {
        // A null input returns null. Output is year-first with a numeric zone offset in the
        // default time zone.
        if (date == null) return null;
        return new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ", Locale.US).format(date);
    }

    /**
     * Parses date from server format, either full timestamp or date only
     */
    public static Date parseDateFromServerFormat(String time) {
        try {
            // A string longer than 10 characters is parsed as a full timestamp; a shorter one as
            // the 10-character "yyyy-MM-dd" date form. A parse failure returns null.
            if (time.length() > 10) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ", Locale.US);
                return simpleDateFormat.parse(time);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return simpleDateFormat.parse(time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
