package com.zalrotia.sdk.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zalrotia.sdk.LvgApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time strings of the SDK: the server's ISO form, e-mail and info-screen stamps, and the
 * daily sync-override check. Formats use Locale.US so digits stay ASCII on every device.
 */
public class DateUtilities {

    /**
     * The server's form, the same as the shared Gson's, e.g. 2024-03-07T14:25:30.123+0000.
     */
    private static final String ISO_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ";
    /**
     * This pattern and the ones below format in the device's default time zone.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_24H = "HH:mm";
    private static final String TIME_AMPM = "h:mm a";
    private static final String DAILY_TIME_FORMAT = "HH:mm";

    public static Date getCurrentDateAsDate() {
        return new Date();
    }

    /**
     * Local time now, e.g. "2024-03-07 14:25:30".
     */
    public static String getCurrentDateTimeAsString() {
        return getCurrentDateTimeAsString(DATE_TIME_FORMAT, new Date());
    }

    public static String getCurrentDateTimeAsString(String pattern, Date date) {
        // A new formatter is made on each call because SimpleDateFormat keeps state and must not
        // be shared across threads.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getLongDateAsString(String pattern, long dateMs) {
        return getCurrentDateTimeAsString(pattern, new Date(dateMs));
    }

    public static String getDateTimeAsISOString(Date date) {
        return getCurrentDateTimeAsString(ISO_FORMAT, date);
    }

    /**
     * Time of day in the device's clock setting: "14:05" with the 24-hour clock on, "2:05 PM"
     * otherwise.
     */
    public static String getCurrentTimeBy24hoursEnabled(long timeMs) {
        // The device setting is read on every call, so a change of clock style shows on the next
        // stamp.
        String pattern = DateFormat.is24HourFormat(LvgApplication.getContext()) ? TIME_24H : TIME_AMPM;
        return getLongDateAsString(pattern, timeMs);
    }

    /**
     * True once the daily sync time ("HH:mm", local time) has come round since the file was
     * created. E.g. with "02:00", a file made yesterday at 23:00 may upload from 02:00 today on,
     * one made today at 03:00 waits for 02:00 tomorrow. An empty or malformed time gives false.
     */
    public static boolean ifFileShouldBeUploaded(String dailyTime, long createdAtMs) {
        if (TextUtils.isEmpty(dailyTime)) {
            return false;
        }
        Date time;
        try {
            // Text after a valid "HH:mm" is ignored, since parse(String) only needs its start to
            // match.
            time = new SimpleDateFormat(DAILY_TIME_FORMAT, Locale.US).parse(dailyTime.trim());
        } catch (ParseException e) {
            Log.e("DateUtilities", "Wrong daily sync time: " + dailyTime);
            return false;
        }
        // The parsed date falls on 1 Jan 1970; only its hour and minute are used below.
        Calendar parsed = Calendar.getInstance();
        parsed.setTime(time);

        // The last moment the daily time was reached: today's, or yesterday's if today's is ahead.
        Calendar lastSyncTime = Calendar.getInstance();
        lastSyncTime.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        lastSyncTime.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        lastSyncTime.set(Calendar.SECOND, 0);
        lastSyncTime.set(Calendar.MILLISECOND, 0);
        // E.g. it is 01:30 now with a daily time of "02:00": today's 02:00 is still ahead, so
        // yesterday's 02:00 is the last one.
        if (lastSyncTime.getTimeInMillis() > System.currentTimeMillis()) {
            lastSyncTime.add(Calendar.DAY_OF_MONTH, -1);
        }
        // The comparison is strict, so a file created exactly at the sync minute waits a full day.
        return createdAtMs < lastSyncTime.getTimeInMillis();
    }
}
