/*
 * Runs submitted tasks on one shared, lazily created thread pool whose size is fixed at the
 * device's processor count. Each pool thread drops itself to Android's background priority before
 * it runs its first task. Callers use only the static submit, which builds the singleton through
 * getInstance on first use. Up to 20 tasks can wait in the queue. A submit beyond that is rejected
 * by the pool, and submit logs the rejection instead of throwing it.
 */
package com.zalrotia.sdk2.helpers;

import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class which provide access to some functionality required in background.
 */

public class AsyncBackgroundHelper {

    private static final String TAG = "AsyncBackgroundHelper";
    private final ExecutorService executorService;
    /**
     * Read once when the class loads and used as both the core and maximum pool size, so the pool
     * never grows past the processor count.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private static AsyncBackgroundHelper instance;

    private AsyncBackgroundHelper() {
        ThreadFactory priorityThreadFactory = new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // With equal core and maximum sizes and a bounded queue, on an 8-core device 8 tasks run
        // at once and 20 more wait, so a 29th task submitted while all of these are pending is
        // rejected.
        executorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                1,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20),
                priorityThreadFactory);
    }

    public static AsyncBackgroundHelper getInstance() {
        // The first call builds the instance and its pool, and every later call returns that same
        // instance.
        if (instance == null) {
            instance = new AsyncBackgroundHelper();
        }

        return instance;
    }

    /**
     * Null runnables are ignored, and any exception from submitting, including rejection of a full
     * queue, is logged and not rethrown.
     */
    public static void submit(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            getInstance().executorService.submit(runnable);
        } catch (Exception e) {
            Log.e(TAG, "Background task not submitted: " + e);
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private final int mThreadPriority;

        public PriorityThreadFactory(int threadPriority) {
            mThreadPriority = threadPriority;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            // The priority is set inside the new thread because Process.setThreadPriority changes
            // the calling thread; if setting it fails, the error is logged and the task still
            // runs.
            Runnable wrapperRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(mThreadPriority);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.e(TAG, t.getMessage());
                    }
                    runnable.run();
                }
            };
            return new Thread(wrapperRunnable);
        }
    }
}
