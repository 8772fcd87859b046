/*
 * Captures the device screen through MediaProjection and hands each frame to the video capturer as
 * a raw buffer. The constructor fixes the output at 1280 pixels wide, with a height scaled from
 * the display's aspect ratio. The caller launches the intent from sendIntent and passes its result
 * to setIntentResult. It then calls startCaptureScreen, which builds an ImageReader and a virtual
 * display that draws into it. Frames arrive in onImageAvailable and are forwarded only while the
 * isCapturing flag is true.
 */
package com.zalrotia.sdk.helpers.online.stream.camera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.opentok.android.BaseVideoCapturer;

import java.nio.ByteBuffer;

public class DisplayCapture extends BaseCapture implements ImageReader.OnImageAvailableListener {
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
    private static final int PIXEL_FORMAT = 10;
    private static final String SCREEN_CAPTURE_NAME = "screencapture";
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private final MediaProjectionManager mediaProjectionManager;
    private ImageReader imageReader;
    private int resultCode = -1;
    private Intent data;
    private final int dpi;
    private int height;
    private final int width = 1280;
    private boolean isCapturing;

    public DisplayCapture(AppCompatActivity activity) {
        mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Resources resources = LvgApplication.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Fills the metrics object with this display's values before the output height is derived
        // from its pixel size.
        display.getMetrics(metrics);
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        height = scaleByHeight(metrics, 1280);
        dpi = metrics.densityDpi;
    }

    /**
     * Scales the display height by the factor that maps the display width to the given width, then
     * rounds down to an even number. Example: a 1080 x 2340 display gives 1080 / 1280 = 0.84375,
     * then 2340 / 0.84375 = 2773.33, which is cast to 2773 and, being odd, becomes 2772.
     */
    private int scaleByHeight(DisplayMetrics metrics, float width) {
        float aspectRatio = metrics.widthPixels / width;
        int scaleHeight = (int) (metrics.heightPixels / aspectRatio);
        if (scaleHeight % 2 > 0) {
            scaleHeight--;
        }
        return scaleHeight;
    }

    @Override
    public void init() {
    }

    @Override
    public int startCapture() {
        DebugStream.toLog("DisplayCapture startCapture()");
        // Only raises the flag; frames flow once startCaptureScreen has created the reader and the
        // virtual display.
        isCapturing = true;

        return 0;
    }

    @Override
    public int stopCapture() {
        DebugStream.toLog("DisplayCapture stopCapture()");
        isCapturing = false;

        // Stopping the projection ends the screen content; the reader stays until destroy or the
        // next startCaptureScreen.
        if (mediaProjection != null)
            mediaProjection.stop();

        return 0;
    }

    @Override
    public boolean isCaptureStarted() {
        return isCapturing;
    }

    @Override
    public BaseVideoCapturer.CaptureSettings getCaptureSettings() {
        BaseVideoCapturer.CaptureSettings settings = new BaseVideoCapturer.CaptureSettings();
        settings.fps = 15;
        // Integer division: 1000 / 15 gives 66 ms.
        settings.expectedDelay = 1000 / settings.fps;
        settings.width = 1280;
        settings.height = height;
        settings.format = 2;

        return settings;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void destroy() {
        DebugStream.toLog("DisplayCapture destroy()");
        if (imageReader != null) {
            // The listener is removed before closing so that no callback reaches a closed reader;
            // the null field also makes onImageAvailable return at once.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
    }

    public void startCaptureScreen() {
        DebugStream.toLog("DisplayCapture startCaptureScreen()");
        startCapture();

        DebugStream.toLog("Creating Virtual Display [" + width + " x " + height + "]");
        // Tears down any earlier display, projection and reader so that a repeated call does not
        // leave them attached.
        if (virtualDisplay != null)
            virtualDisplay.release();
        if (mediaProjection != null)
            mediaProjection.stop();
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        }
        // Four bytes per pixel, with at most two images held at once.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        DebugStream.toLog("Creating image reader [" + imageReader.getWidth() + " x " + imageReader.getHeight() + "]");
        // Needs the result code and intent stored by setIntentResult from the consent screen
        // launched through sendIntent.
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        virtualDisplay = mediaProjection.createVirtualDisplay(SCREEN_CAPTURE_NAME, width, height, dpi, VIRTUAL_DISPLAY_FLAGS, imageReader.getSurface(), null, null);
        try {
            DebugStream.toLog("Setting Image Available Listener");
            // Callbacks are posted to the main looper, so onImageAvailable runs on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            imageReader.setOnImageAvailableListener(this, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopCaptureScreen() {
        DebugStream.toLog("DisplayCapture stopCaptureScreen()");

        stopCapture();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (imageReader == null || !isCaptureStarted()) {
            return;
        }

        // Takes the newest frame and drops older queued ones, so a slow consumer skips frames
        // instead of falling behind.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }

        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            return;
        }

        Image.Plane plane = planes[0];
        int pixelStride = plane.getPixelStride();
        // Counts the bytes left over at the end of each row. Example: width 1280, pixel stride 4
        // and row stride 5184 give 5184 - 5120 = 64 bytes, so bufferWidth is 1280 + 64 / 4 = 1296.
        int rowPadding = plane.getRowStride() - pixelStride * width;

        // Row stride in pixels, including any padding at the end of each row
        int bufferWidth = width + rowPadding / pixelStride;
        int bufferHeight = image.getHeight();

        ByteBuffer buffer = planes[0].getBuffer();
        sendFrame(buffer, bufferWidth, bufferHeight);
        image.close();
    }

    private void sendFrame(ByteBuffer buffer, int bufferWidth, int bufferHeight) {
        provideBufferFrame(buffer, PIXEL_FORMAT, bufferWidth, bufferHeight, 0, false);
    }

    /**
     * The caller must launch the returned intent and hand its result to setIntentResult.
     */
    public Intent sendIntent() {
        return mediaProjectionManager.createScreenCaptureIntent();
    }

    public void setIntentResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
