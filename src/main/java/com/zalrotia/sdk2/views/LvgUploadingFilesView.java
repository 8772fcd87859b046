/*
 * Upload progress banner: it inflates a layout with a progress bar, a label and a sync icon, and
 * spins the icon while progress is enabled. enableProgress shows the banner and starts the spin on
 * its first call and updates the label on every call. setProgress moves the bar. disableProgress
 * resets both, stops the spin and hides the view. Visibility follows the progressEnabled flag, but
 * is applied only once the view has been laid out.
 */
package com.zalrotia.sdk2.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

public class LvgUploadingFilesView extends FrameLayout {
    private static final String TAG = "LvgUploadingFilesView";

    private static final long SYNC_ICON_ANIMATION_DELAY = 150;
    private static final long SYNC_ICON_ANIMATION_DURATION = 1000;
    private static final float START_DEGREE = 0;
    private static final float END_DEGREE = 360;

    private static final long FADE_ANIMATION_DELAY = 300;
    private static final long FADE_ANIMATION_DURATION = 300;

    private ProgressBar progressBar;
    private TextView label;
    /**
     * Spins the sync icon one full turn per second after a 150 ms delay, repeating until
     * cancelled.
     */
    private ValueAnimator rotation;

    /**
     * ready is set on every layout pass; init records that the first pass has applied the initial
     * visibility.
     */
    private boolean init;
    private boolean ready;

    private boolean progressEnabled;

    public LvgUploadingFilesView(Context context) {
        super(context);
        init();
    }

    public LvgUploadingFilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LvgUploadingFilesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View inflate = inflate(getContext(), R.layout.layout_uploading_files_progress, null);
        addView(inflate, params);

        progressBar = (ProgressBar) findViewById(R.id.ufpvUploadingFilesProgressView);
        label = (TextView) findViewById(R.id.ufpvUploadingFilesTextLabel);

        ImageView icon = (ImageView) findViewById(R.id.ufpvUploadingFilesSyncIcon);

        progressBar.setMax(100);

        rotation = ObjectAnimator.ofFloat(icon, "rotation", START_DEGREE, END_DEGREE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(SYNC_ICON_ANIMATION_DURATION);
        rotation.setStartDelay(SYNC_ICON_ANIMATION_DELAY);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ready = true;
        // On the first layout the view takes the visibility that matches progressEnabled, which is
        // gone unless enableProgress already ran.
        if (!init) {
            // to init the view have to know its shape
            // that means this method should be called at least once
            // on correct view initialization
            showOrHide(false);
            init = true;
        }
    }

    public void setProgress(int value) {
        value = checkProgressArgsOrThrow(value);
        progressBar.setProgress(value);
    }

    public boolean isProgressEnabled() {
        return progressEnabled;
    }

    public void enableProgress(int value) {
        // Only the first call after disabling resets the bar, starts the spin and shows the view.
        // value goes only into the label text, not the bar.
        if (!isProgressEnabled()) {
            setProgress(0);
            progressEnabled = true;
            openView();
        }
        String text = getContext().getString(R.string.uploaded_progress, value);
        label.setText(text);
    }


    public void disableProgress() {
        if (isProgressEnabled()) {
            progressBar.setProgress(0);
            String text = getContext().getString(R.string.uploaded_progress, 0);
            label.setText(text);

            progressEnabled = false;
            // The cancel also covers an animator still in its start delay, which counts as started
            // but not yet running.
            if (rotation.isRunning() || rotation.isStarted()) {
                rotation.cancel();
            }
            showOrHide(true);
        }
    }

    private void showOrHide(boolean animate) {
        // Before the first layout nothing happens here; onLayout applies the flag then.
        if (ready) {
            int visibility = progressEnabled ? View.VISIBLE : View.GONE;
            setVisibility(visibility);
        }
    }

    private void openView() {
        try {
            if (!rotation.isRunning() || !rotation.isStarted()) {
                rotation.start();
            }
            setProgress(0);
            showOrHide(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range values are logged and clamped rather than rejected: 130 becomes 100 and -5
     * becomes 0.
     */
    private static int checkProgressArgsOrThrow(int value) {
        if (value < 0 || value > 100) {
            Log.e(TAG, "The progress value should be in 0...100. Now is " + value);
        }
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        return value;
    }

    /**
     * size is taken in pixels, not scaled units.
     */
    public void setTextSize (int size) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
