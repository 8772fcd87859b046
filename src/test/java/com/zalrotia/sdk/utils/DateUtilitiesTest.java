package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrotia.sdk.LvgApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import restmodule.models.BaseModel;

/**
 * Dates sent to the server parse as the server's format; the daily sync override lets a file
 * upload only once its daily time has come round after the file was made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class DateUtilitiesTest {

    @Test
    public void isoStringIsTheServerDateFormat() throws Exception {
        // The 123 ms part makes the round trip fail if the ISO string drops milliseconds: Gson
        // must give back exactly 1_700_000_000_123.
        Date date = new Date(1_700_000_000_123L);
        String iso = DateUtilities.getDateTimeAsISOString(date);
        // the server parses it the way the shared Gson does
        assertEquals(date, BaseModel.getGson().fromJson("\"" + iso + "\"", Date.class));
        // This pattern has no fraction of a second, so only whole seconds survive:
        // 1_700_000_000_123 / 1000 * 1000 = 1_700_000_000_000.
        assertEquals(date.getTime() / 1000 * 1000,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US)
                        .parse(DateUtilities.getCurrentDateTimeAsString("yyyy-MM-dd'T'HH:mm:ssZZ", date)).getTime());
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .parse(DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss.SSS", date.getTime())));
    }

    @Test
    public void filesWaitForTheNextDailySyncTime() {
        Calendar now = Calendar.getInstance();
        Calendar lastHour = (Calendar) now.clone();
        lastHour.add(Calendar.HOUR_OF_DAY, -1);
        // Zero-padded HH:mm of an hour ago, e.g. 09:05 when it is now 10:05.
        String dailyTime = String.format(Locale.US, "%02d:%02d", lastHour.get(Calendar.HOUR_OF_DAY), lastHour.get(Calendar.MINUTE));

        // made before the sync time came round an hour ago: due
        assertTrue(DateUtilities.ifFileShouldBeUploaded(dailyTime, now.getTimeInMillis() - 2 * 3600_000L));
        // made after it: waits until tomorrow
        assertFalse(DateUtilities.ifFileShouldBeUploaded(dailyTime, now.getTimeInMillis() - 60_000L));
        // An empty or unparseable daily time never lets a file upload, whatever its age.
        assertFalse(DateUtilities.ifFileShouldBeUploaded("", 0));
        assertFalse(DateUtilities.ifFileShouldBeUploaded("soon", 0));
    }
}
