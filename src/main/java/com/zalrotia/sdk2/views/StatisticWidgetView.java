/*
 * Shows live upload statistics in one of two layout variants, long or short, chosen by the view
 * type passed to the constructor. The constructor binds the views, sets pixel text sizes and
 * starts a polling loop on its own background thread that reads UploadStatistic once a second.
 * Each poll posts work to the main thread. With no statistic it posts stop; otherwise it posts
 * start plus updates of file count, size and percent, speed, remaining time and status text. The
 * loop reschedules itself until clearLoop removes the pending callback and quits the thread.
 */
package com.zalrotia.sdk2.views;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.zalrotia.sdk.utils.CommonUtils.pxNotScaledByDimension;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.StringDef;

import com.zalrotia.sdk.services.statistic.Statistic;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StatisticWidgetView {
    private static final String TAG = StatisticWidgetView.class.getSimpleName();
    /**
     * Polling period of the update loop: one second, expressed in milliseconds.
     */
    private static final long UPDATE_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Thresholds for the Medium and Fast labels in setSpeed: 102400 and 512000, in the same unit
     * as the speed that is also passed to bytesToString.
     */
    private static final int MEDIUM = 100 * 1024;
    private static final int FAST = 500 * 1024;
    private final View rootView;

    private View statisticWidgetView;
    /**
     * When true, start keeps the widget GONE, so polling still runs but nothing is shown.
     */
    private final boolean isWidgetDisabledBySettings;
    private TextView percentsTitle;
    private TextView megabytesTitle;
    private TextView tvUploadedFiles;
    private TextView tvSpeed;
    private TextView tvTime;
    private TextView tvTimeTitle;
    private TextView tvInformation;
    private TextView tvLeftBracket;
    private TextView tvRightBracket;
    private TextView tvSpeedTitle;
    private TextView tvAlert;

    /**
     * A source-only string enum, so lint limits viewType arguments to these two constants without
     * a runtime enum type.
     */
    @StringDef({ViewType.LONG_VIEW, ViewType.SHORT_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
        String LONG_VIEW = "long_view";
        String SHORT_VIEW = "short_view";
    }

    private ProgressBar progressBar;
    /**
     * Runs looperRunnable on the private HandlerThread. It is null before init and after
     * clearLoop, and restartLoop uses that null as its signal to stop.
     */
    private Handler looperHandler;
    private Runnable looperRunnable;
    /**
     * Main-thread handler; all view changes from the polling loop go through it, because views may
     * only be touched on the UI thread.
     */
    private Handler mainHandler;

    public StatisticWidgetView(View rootView, @ViewType String viewType, boolean isWidgetDisabledBySettings) {
        this.rootView = rootView;
        this.isWidgetDisabledBySettings = isWidgetDisabledBySettings;
        init(viewType);
        updateFonts(viewType);
        // Schedules the first poll one second after construction; until then the widget keeps the
        // visibility set in its layout.
        restartLoop();
    }

    private void restartLoop() {
        // Returning here once clearLoop has cleared the handler ends the polling cycle.
        if (looperHandler == null) {
            return;
        }
        looperHandler.postDelayed(looperRunnable, UPDATE_DELAY);
    }

    /**
     * Runs on the background thread. It reads the shared statistic there, hands all view work to
     * mainHandler and then schedules the next poll, so polling continues whether or not a
     * statistic exists.
     */
    private void updateWidget() {
        Statistic statistic = UploadStatistic.getInstance().getStatistic();
        if (statistic == null) {
            mainHandler.post(this::stop);
        } else {
            mainHandler.post(() -> {
                // start is called on every update, so the widget reappears as soon as a statistic
                // exists again after stop has hidden it.
                start();
                setUploadedFiles(statistic.getUploadedFiles(), statistic.getTotalFiles());
                setMegabytes(statistic.getSizeUploaded(), statistic.getSizeTotal());
                setSpeed(statistic.getSpeed());
                setTime(statistic.getEstimateTime());
                setInformation(statistic.getInformation());
            });
        }
        restartLoop();
    }

    private void init(@ViewType String viewType) {
        statisticWidgetView = rootView.findViewById(R.id.statistic_widget_root_view);
        // Each case binds the text, progress and root fields to the view ids used by that layout
        // variant.
        switch (viewType) {
            case ViewType.LONG_VIEW:
                statisticWidgetView = rootView.findViewById(R.id.swv_default_long_root);
                progressBar = rootView.findViewById(R.id.swv_long_progress_bar);
                percentsTitle = rootView.findViewById(R.id.swv_long_tv_files_uploaded_percents);
                megabytesTitle = rootView.findViewById(R.id.swv_long_tv_files_megabytes);
                tvUploadedFiles = rootView.findViewById(R.id.swv_long_tv_files_uploaded);
                tvSpeed = rootView.findViewById(R.id.swv_long_tv_upload_speed_value);
                tvTime = rootView.findViewById(R.id.swv_long_tv_upload_time_value);
                tvTimeTitle = rootView.findViewById(R.id.swv_long_tv_upload_time_title);
                tvInformation = rootView.findViewById(R.id.swv_long_tv_upload_status);
                tvLeftBracket = rootView.findViewById(R.id.swv_long_tv_files_uploaded_left_bracket);
                tvRightBracket = rootView.findViewById(R.id.swv_long_tv_files_uploaded_right_bracket);
                tvSpeedTitle = rootView.findViewById(R.id.swv_long_tv_upload_speed_title);
                tvAlert = rootView.findViewById(R.id.swv_long_tv_alert);
                break;
            case ViewType.SHORT_VIEW:
                statisticWidgetView = rootView.findViewById(R.id.swv_default_short_root);
                progressBar = rootView.findViewById(R.id.swv_short_progress_bar);
                percentsTitle = rootView.findViewById(R.id.swv_short_tv_files_uploaded_percents);
                megabytesTitle = rootView.findViewById(R.id.swv_short_tv_files_megabytes);
                tvUploadedFiles = rootView.findViewById(R.id.swv_short_tv_files_uploaded);
                tvSpeed = rootView.findViewById(R.id.swv_long_tv_upload_speed_value);
                tvTime = rootView.findViewById(R.id.swv_long_tv_upload_time_value);
                tvTimeTitle = rootView.findViewById(R.id.swv_long_tv_upload_time_title);
                tvInformation = rootView.findViewById(R.id.swv_long_tv_upload_status);
                tvLeftBracket = rootView.findViewById(R.id.swv_short_tv_files_uploaded_left_bracket);
                tvRightBracket = rootView.findViewById(R.id.swv_short_tv_files_uploaded_right_bracket);
                tvSpeedTitle = rootView.findViewById(R.id.swv_long_tv_upload_speed_title);
                tvAlert = rootView.findViewById(R.id.swv_long_tv_alert);
                break;
        }
        // The thread is started here and quit by clearLoop, which also removes pending callbacks.
        HandlerThread handlerThread = new HandlerThread(TAG + " HandlerThread");
        handlerThread.start();
        this.looperHandler = new Handler(handlerThread.getLooper());
        // The runnable is kept in a field so that clearLoop can remove the exact instance that was
        // posted.
        this.looperRunnable = () -> updateWidget();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void updateFonts(String viewType) {
        boolean isLong = ViewType.LONG_VIEW.equals(viewType);
        // Two size tiers: the counters, percent, size and brackets share one dimen, and the
        // status, time, speed and alert texts share another. The short view uses its progress bar
        // title size for both tiers.
        @DimenRes int defaultTextSize = isLong ? R.dimen.swv_long_uploaded_files_text_size : R.dimen.swv_short_progress_bar_title_text_size;
        // Sizes are set with COMPLEX_UNIT_PX, so the values from pxNotScaledByDimension are
        // applied as raw pixels, with no sp font scaling on top.
        tvUploadedFiles.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        percentsTitle.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        megabytesTitle.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvLeftBracket.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvRightBracket.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));

        defaultTextSize = isLong ? R.dimen.swv_long_progress_bar_title_text_size : R.dimen.swv_short_progress_bar_title_text_size;
        tvInformation.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvTime.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvTimeTitle.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvSpeed.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvSpeedTitle.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
        tvAlert.setTextSize(COMPLEX_UNIT_PX, pxNotScaledByDimension(defaultTextSize));
    }

    public void start() {
        statisticWidgetView.setVisibility(isWidgetDisabledBySettings ? GONE : VISIBLE);
    }

    public void stop() {
        statisticWidgetView.setVisibility(GONE);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        statisticWidgetView.setOnClickListener(onClickListener);
    }

    public void setProgress(long currentProgress, long maxProgress) {
        // Integer percent of maxProgress, truncated: 50 of 200 gives 25, and 1 of 3 gives 33. A
        // current value of zero gives 0 directly.
        long progressPercent = currentProgress == 0 ? 0 : currentProgress * 100 / maxProgress;
        progressBar.setProgress((int) progressPercent);
        // The bar always uses a 0 to 100 scale, which matches the computed percent.
        progressBar.setMax(100);
        percentsTitle.setText(progressPercent + "%");
    }

    public void clearLoop() {
        if (looperHandler != null) {
            // Removes any pending poll, then quits the looper so the background thread can end.
            // Setting the handler to null stops restartLoop from posting again.
            looperHandler.removeCallbacks(looperRunnable);
            looperHandler.getLooper().quit();
            looperRunnable = null;
            looperHandler = null;
        }
        if (mainHandler != null) {
            // A null token removes every pending main-thread post, including start, stop and
            // update lambdas from the last poll.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setUploadedFiles(int uploaded, int total) {
        // swv_uploaded_files is used as a format string that takes the uploaded count and then the
        // total count, formatted with the device locale.
        tvUploadedFiles.setText(String.format(Locale.getDefault(), App.toString(R.string.swv_uploaded_files), uploaded, total));
    }

    private void setMegabytes(long sizeUploaded, long sizeTotal) {
        // The byte counts drive both the progress bar percent and the size label.
        setProgress(sizeUploaded, sizeTotal);
        String megabytesAsString = TextFormatterUtils.bytesToString(sizeUploaded) + " / " + TextFormatterUtils.bytesToString(sizeTotal);
        megabytesTitle.setText(megabytesAsString);
    }

    private void setSpeed(long speed) {
        // Zero gets a fixed label with no category. Other values get bytesToString plus a Slow,
        // Medium or Fast tag; for example, 204800 is at least MEDIUM but below FAST, so it is
        // labelled Medium.
        if (speed == 0) {
            tvSpeed.setText("0Kb/s");
        } else {
            String speedDetails;
            if (speed >= FAST) {
                speedDetails = "Fast";
            } else if (speed >= MEDIUM) {
                speedDetails = "Medium";
            } else {
                speedDetails = "Slow";
            }
            String speedTitle = TextFormatterUtils.bytesToString(speed) + "/s (" + speedDetails + ")";
            tvSpeed.setText(speedTitle);
        }
    }

    private void setTime(long timeInMillis) {
        // Splits the estimate into whole units, each taken modulo the next larger unit, while
        // weeks are left unbounded.
        int seconds = (int) (timeInMillis / 1000) % 60;
        int minutes = (int) (timeInMillis / (1000 * 60) % 60);
        int hours = (int) (timeInMillis / (1000 * 60 * 60) % 24);
        int days = (int) (timeInMillis / (1000 * 60 * 60 * 24) % 7);
        int weeks = (int) (timeInMillis / (1000 * 60 * 60 * 24 * 7));
        // A nonzero hour count clears seconds, a nonzero day count clears minutes, and a nonzero
        // week count clears days. Example: 90061000 ms gives 1d 1h 1m 1s; seconds and minutes are
        // then cleared, so the label is 1d1h.
        if (hours > 0) {
            seconds = 0;
        }
        if (days > 0) {
            minutes = 0;
        }
        if (weeks > 0) {
            days = 0;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (weeks > 0) {
            stringBuilder.append(weeks + "w");
        }
        if (days > 0) {
            stringBuilder.append(days + "d");
        }
        if (hours > 0) {
            stringBuilder.append(hours + "h");
        }
        if (minutes > 0) {
            stringBuilder.append(minutes + "m");
        }
        if (seconds > 0) {
            stringBuilder.append(seconds + "s");
        }
        // A zero, negative or sub-second estimate appends nothing, so the label shows n/a.
        String time = TextUtils.isEmpty(stringBuilder.toString()) ? "n/a" : stringBuilder.toString();
        tvTime.setText(time);
    }

    private void setInformation(String information) {
        // A null or empty status falls back to a fixed waiting message.
        tvInformation.setText(TextUtils.isEmpty(information) ? "Please wait, preparing to upload" : information);
    }
}
