package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.LvgApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;

/**
 * Logcat wrapper of the SDK that also appends every line to a file of the day in the logs folder
 * (FileUtils.getCustomLogsPath()); those files go into the support e-mail and the debug zip.
 * Writes run on one background thread, in call order.
 */
public class Log {

    private static final String TAG = "Zalrotia";
    private static final String LOGS_FOLDER = "logs";
    /**
     * Log files last changed more than this long ago are removed by clearOldLogFiles().
     */
    private static final long KEEP_LOG_FILES_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * One thread, so lines reach the file in call order and two appends never interleave.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into "null" rather than handing logcat a null.
        android.util.Log.d(tag, String.valueOf(message));
        write("D", tag, message);
    }

    /**
     * The values are joined with spaces, e.g. d("tag", new Object[]{"a", 1}) logs "a 1".
     */
    public static void d(String tag, Object... values) {
        StringBuilder message = new StringBuilder();
        for (Object value : values) {
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(value);
        }
        d(tag, message.toString());
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
        write("E", tag, message);
    }

    public static void e(String tag, Object value) {
        e(tag, String.valueOf(value));
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
        write("I", tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
        write("V", tag, message);
    }

    /**
     * Deletes the log files not written to for KEEP_LOG_FILES_MS; today's file always stays.
     */
    public static void clearOldLogFiles() {
        // Runs on the writer thread, so it comes after every write queued before it and never
        // alongside one.
        writer.execute(() -> {
            File dir = getLogsDirIfReady();
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                return;
            }
            long oldest = System.currentTimeMillis() - KEEP_LOG_FILES_MS;
            for (File file : files) {
                if (file.isFile() && file.lastModified() < oldest) {
                    file.delete();
                }
            }
        });
    }

    /**
     * The folder the log files are written to; made on first use.
     */
    static File getLogsDir() {
        File dir = new File(LvgApplication.getContext().getFilesDir(), LOGS_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Null while there is no application context yet (or the application is not the SDK's), so
     * logging then goes to logcat only.
     */
    private static File getLogsDirIfReady() {
        // Any RuntimeException while finding the folder, such as no context yet, sends that line
        // to logcat only.
        try {
            return getLogsDir();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One file per day, e.g. "log_2024-03-07.txt", with lines like
     * "2024-03-07 14:25:30.123 D/SendEmail: message".
     */
    private static void write(String level, String tag, String message) {
        // The time is taken at the call, not when the queue reaches the line. A line logged at
        // 23:59:59.999 goes into that day's file even if it is written after midnight.
        final Date date = new Date();
        writer.execute(() -> {
            File dir = getLogsDirIfReady();
            if (dir == null) {
                return;
            }
            // Locale.US keeps ASCII digits in names and stamps whatever the device locale is.
            File file = new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".txt");
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
            // The file is opened in append mode and closed after each line.
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(time + " " + level + "/" + tag + ": " + message + "\n");
            } catch (IOException e) {
                // Written to logcat directly: Log.e here would queue another write to the same
                // file.
                android.util.Log.e(TAG, "Can't write the log file " + file.getPath(), e);
            }
        });
    }

    /**
     * Retrofit's request and response log, written through this class.
     */
    public static class RetrofitLog implements RestAdapter.Log {
        @Override
        public void log(String message) {
            d("Retrofit", message);
        }
    }
}
