/*
 * Drives Log end to end. It puts a backdated file into the logs folder, writes an error line and a
 * Retrofit line, runs the cleanup, and then reads the remaining log file back to find both lines.
 */
package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrotia.sdk.LvgApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The support e-mail and the debug zip attach the log files, so every line lands there; files
 * older than a week are removed by the cleanup job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class LogTest {

    @Test
    public void linesGoToTheDailyFileAndOldFilesAreCleared() throws Exception {
        File old = new File(Log.getLogsDir(), "log_2000-01-01.txt");
        Files.write(old.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        // Setting the modification time 30 days back gives the cleanup a file well outside its
        // one-week window.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));

        Log.e("SendEmail", "Email not sent");
        // Retrofit lines are written at debug level under the Retrofit tag, as the second
        // assertion checks.
        new Log.RetrofitLog().log("---> GET /api/settings");
        Log.clearOldLogFiles();
        // The half-second pause lets any writing or cleanup done off the test thread finish before
        // the folder is listed.
        Thread.sleep(500);

        File[] files = Log.getLogsDir().listFiles();
        assertFalse(old.exists());
        // Reading only files[0] relies on the old file being gone, which leaves today's file as
        // the one entry.
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("E/SendEmail: Email not sent"));
        assertTrue(text, text.contains("D/Retrofit: ---> GET /api/settings"));
    }
}
