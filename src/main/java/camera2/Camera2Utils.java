package camera2;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.Surface;

import androidx.fragment.app.FragmentActivity;

import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Size choice and preview transform for the camera2 screen, and the recording timer that feeds
 * the timer box.
 */
public class Camera2Utils {

    /**
     * A recording stops with a timeout once it reaches this many minutes.
     */
    private static final int MAX_RECORD_MINUTES = 60;

    private TimerManager timerManager;

    /**
     * The smallest size that covers width x height; with none that large, the largest one.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height) {
        // An empty choices array returns null.
        Size bigEnough = null;
        Size largest = null;
        // Example: choices 640x480, 1280x720 and 1920x1080 for 1000x700 give 1280x720. For
        // 2000x1200 none is large enough, so 1920x1080 is returned.
        for (Size option : choices) {
            if (option.getWidth() >= width && option.getHeight() >= height
                    && (bigEnough == null || area(option) < area(bigEnough))) {
                bigEnough = option;
            }
            if (largest == null || area(option) > area(largest)) {
                largest = option;
            }
        }
        return bigEnough != null ? bigEnough : largest;
    }

    /**
     * The largest size within width x height (the snapshot size is a limit); with none that small,
     * the smallest one.
     */
    public static Size chooseImageOptimalSize(Size[] choices, int width, int height) {
        // Example: choices 640x480, 1280x720 and 4000x3000 within 1920x1080 give 1280x720. Within
        // 320x240 none fits, so 640x480 is returned. An empty array gives null.
        Size fitting = null;
        Size smallest = null;
        for (Size option : choices) {
            if (option.getWidth() <= width && option.getHeight() <= height
                    && (fitting == null || area(option) > area(fitting))) {
                fitting = option;
            }
            if (smallest == null || area(option) < area(smallest)) {
                smallest = option;
            }
        }
        return fitting != null ? fitting : smallest;
    }

    private static long area(Size size) {
        // The product is formed in long so that large sizes cannot overflow int.
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * Whether the camera's hardware level is at least requiredLevel. LEGACY is the lowest level
     * and EXTERNAL counts as LIMITED.
     */
    public static boolean isHardwareLevelSupported(CameraCharacteristics characteristics, int requiredLevel) {
        Integer deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // A camera that reports no level counts as below any required level.
        if (deviceLevel == null) {
            return false;
        }
        return levelRank(deviceLevel) >= levelRank(requiredLevel);
    }

    private static int levelRank(int level) {
        switch (level) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                return 0;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                return 1;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                return 2;
            default:
                // LEVEL_3 and any level not listed rank above FULL.
                return 3;
        }
    }

    /**
     * Degrees to turn the back camera's image so it stands upright on the screen: the sensor
     * orientation less the display rotation (Surface.ROTATION_*).
     */
    public static int sensorToDeviceRotation(int deviceRotation, int sensorOrientation) {
        int deviceDegrees = deviceRotation * 90;
        // Adding 360 keeps the value non-negative before %, since Java's % keeps the sign.
        // Example: sensor 90 and ROTATION_270 (3) give (90 - 270 + 360) % 360 = 180.
        return (sensorOrientation - deviceDegrees + 360) % 360;
    }

    /**
     * Fits the preview to the view: sets the view's aspect ratio for the orientation, and turns and
     * scales the image when the display is rotated to landscape or upside down.
     */
    public void configureTransform(int viewWidth, int viewHeight, AutoFitTextureView textureView, Size previewSize,
                                   FragmentActivity activity) {
        if (textureView == null || previewSize == null || activity == null) {
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            // In portrait the ratio is swapped, so a 1920x1080 preview makes the view 1080:1920.
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Also swapped, so the buffer compares with the view in the same orientation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger factor makes the preview cover the whole view, cropping the overflowing
            // side rather than leaving bars.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Starts counting a recording from zero; each second goes to the timer box and the video
     * timer.
     */
    public void startTimer() {
        // The listener is built only once; later starts reuse the same manager until releaseTimer
        // drops it.
        if (timerManager == null) {
            timerManager = new TimerManager();
            timerManager.setOnTimer(timerMessage -> {
                CommonSingleton.getStreamInfo().setDuration(timerMessage.seconds);
                CommonSingleton.getInstance().setVideoTimerValue(timerMessage.seconds);
                EventUpdateUI.postUpdateStreamInfo(timerMessage.durationStr, timerMessage.seconds, null);
                // The minute count is checked on every tick; reaching 60 posts a timeout stop with
                // the timer as its source.
                if (timerMessage.minutes == MAX_RECORD_MINUTES) {
                    EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
                }
            });
        }
        timerManager.prepare();
        timerManager.start();
    }

    public void stopTimer() {
        if (timerManager != null) {
            timerManager.stop();
        }
    }

    /**
     * Stops the timer and drops it with its count; the video timer goes back to 0.
     */
    public void releaseTimer() {
        stopTimer();
        // With the manager dropped, the next startTimer builds a new one with a new listener.
        timerManager = null;
        CommonSingleton.getInstance().setVideoTimerValue(0);
    }
}
