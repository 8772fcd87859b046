/*
 * Captures the back camera for an OpenTok publisher through the old Camera API. The constructor
 * turns the resolution and frame-rate enums into a target frame size and fps and registers for the
 * activity's lifecycle. openCamera opens the camera chosen by init, sets its sizes and formats and
 * starts a preview into an off-screen texture; releaseCamera undoes this. The shared flag
 * isCapturing decides whether each preview frame is passed to provideByteArrayFrame, and the
 * camera field, null while released, guards takePhoto and the torch.
 */
package com.zalrotia.sdk.helpers.online.stream.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.log.debug.DebugStream;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.io.IOException;
import java.util.List;

/**
 * Back camera capturer of the live stream. The camera runs while the activity is resumed (so
 * snapshots and the torch work before streaming); preview frames go to the publisher only between
 * startCapture and stopCapture. Snapshots are JPEG pictures at the size nearest the snapshot size.
 */
public class CameraCapture extends BaseCapture implements LifecycleObserver {

    /**
     * Receives the JPEG bytes of each picture that takePhoto takes.
     */
    public interface OnTakePhoto {
        void onTakePhoto(byte[] picture);
    }

    /**
     * The wanted picture size; when it is null the camera keeps its default picture size.
     */
    private final Size snapshotSize;
    /**
     * The requested preview size; the camera uses the nearest size it supports, which is kept in
     * previewSize.
     */
    private final int frameWidth;
    private final int frameHeight;
    private final int fps;
    private Camera camera;
    /**
     * -1 until init picks a camera, and it stays -1 on a device that has no camera.
     */
    private int cameraId = -1;
    /**
     * The chosen camera's sensor orientation in degrees, used both for the JPEG rotation and for
     * every frame sent to the publisher.
     */
    private int rotation;
    private Camera.Size previewSize;
    private SurfaceTexture previewTexture;
    /**
     * True from a successful startCapture until stopCapture or destroy; pausing does not clear it.
     */
    private boolean isCapturing;
    private boolean isLanternEnabled;
    private boolean isTakingPhoto;
    private OnTakePhoto onTakePhoto;

    public CameraCapture(AppCompatActivity activity, Size snapshotSize, Publisher.CameraCaptureResolution resolution,
                         Publisher.CameraCaptureFrameRate frameRate) {
        this.snapshotSize = snapshotSize;
        // LOW gives 352x288, MEDIUM gives 640x480, and any other value gives 1280x720.
        switch (resolution) {
            case LOW:
                frameWidth = 352;
                frameHeight = 288;
                break;
            case MEDIUM:
                frameWidth = 640;
                frameHeight = 480;
                break;
            default:
                frameWidth = 1280;
                frameHeight = 720;
                break;
        }
        // Any value not listed here gives 30 fps.
        switch (frameRate) {
            case FPS_1:
                fps = 1;
                break;
            case FPS_7:
                fps = 7;
                break;
            case FPS_15:
                fps = 15;
                break;
            default:
                fps = 30;
                break;
        }
        // From now on the activity's resume, pause and destroy events open and release the camera.
        activity.getLifecycle().addObserver(this);
    }

    public void setOnTakePhoto(OnTakePhoto onTakePhoto) {
        this.onTakePhoto = onTakePhoto;
    }

    @Override
    public void init() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Example: with camera 0 facing front and camera 1 facing back, camera 0 is taken first,
        // camera 1 then replaces it and the loop stops; with only front cameras, camera 0 stays.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // The first back camera wins; without one the first camera is used.
            if (cameraId == -1 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                rotation = info.orientation;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
        }
    }

    @Override
    public int startCapture() {
        DebugStream.toLog("CameraCapture startCapture()");
        // openCamera returns at once if onResume has already opened the camera, so in that case
        // starting capture only switches the frames on.
        openCamera();
        isCapturing = camera != null;
        return isCapturing ? 0 : -1;
    }

    @Override
    public int stopCapture() {
        DebugStream.toLog("CameraCapture stopCapture()");
        // The camera stays open here.
        isCapturing = false;
        return 0;
    }

    @Override
    public void destroy() {
        DebugStream.toLog("CameraCapture destroy()");
        isCapturing = false;
        releaseCamera();
    }

    @Override
    public boolean isCaptureStarted() {
        return isCapturing;
    }

    @Override
    public BaseVideoCapturer.CaptureSettings getCaptureSettings() {
        BaseVideoCapturer.CaptureSettings settings = new BaseVideoCapturer.CaptureSettings();
        // Before the camera has been opened this reports the requested size; after that it reports
        // the size the camera really uses.
        settings.width = previewSize != null ? previewSize.width : frameWidth;
        settings.height = previewSize != null ? previewSize.height : frameHeight;
        settings.fps = fps;
        // Milliseconds per frame in integer division: 30 fps gives 33, 7 gives 142 and 1 gives
        // 1000.
        settings.expectedDelay = 1000 / fps;
        settings.format = BaseVideoCapturer.NV21;
        return settings;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Override
    public void onResume() {
        openCamera();
    }

    /**
     * The camera is given back while the activity is paused; a running capture keeps its flag
     * and gets frames again on resume.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Override
    public void onPause() {
        releaseCamera();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Calling destroy more than once does no harm, because releaseCamera returns when no
        // camera is open.
        destroy();
    }

    /**
     * Takes a JPEG picture and hands it to the OnTakePhoto listener; the preview starts again
     * afterwards. Does nothing without a camera or while a picture is being taken.
     */
    public void takePhoto() {
        if (camera == null || isTakingPhoto) {
            DebugStream.toErrorLog("CameraCapture takePhoto() -> no camera or busy");
            return;
        }
        // Set before takePicture so that a second call is ignored while a picture is taken.
        // releaseCamera clears it too, so a pause during a picture does not block the pictures
        // that follow.
        isTakingPhoto = true;
        // Only the JPEG callback is passed. The camera stops its preview to take a picture, so the
        // preview is started again here if the camera is still open.
        camera.takePicture(null, null, (data, takenBy) -> {
            isTakingPhoto = false;
            if (camera != null) {
                camera.startPreview();
            }
            if (onTakePhoto != null && data != null) {
                onTakePhoto.onTakePhoto(data);
            }
        });
    }

    public boolean isLanternEnabled() {
        return isLanternEnabled;
    }

    public void enableLantern() {
        // The flag outlives a released camera; openCamera applies it again to the next camera it
        // opens.
        isLanternEnabled = true;
        applyLantern();
    }

    public void disableLantern() {
        isLanternEnabled = false;
        applyLantern();
    }

    private void openCamera() {
        // Keeps repeated resume and startCapture calls from opening the camera twice.
        if (camera != null) {
            return;
        }
        // init runs here if the publisher has not called it first.
        if (cameraId == -1) {
            init();
        }
        if (cameraId == -1) {
            DebugStream.toErrorLog("CameraCapture -> no camera");
            return;
        }
        try {
            // Camera.open throws when the camera is in use or not allowed; the capturer then stays
            // without a camera and startCapture returns -1.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            DebugStream.toErrorLog("CameraCapture -> camera open failed: " + e.getMessage());
            camera = null;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Example: MEDIUM targets an area of 307200; among 320x240, 640x480 and 1280x720, the size
        // 640x480 matches exactly.
        previewSize = nearest(parameters.getSupportedPreviewSizes(), frameWidth, frameHeight);
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        if (snapshotSize != null) {
            Camera.Size pictureSize = nearest(parameters.getSupportedPictureSizes(), snapshotSize.getWidth(), snapshotSize.getHeight());
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setRotation(rotation);
        camera.setParameters(parameters);
        // Read back from the camera so that previewSize is set even when no supported sizes were
        // listed, and so it always matches what the camera delivers.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, frameOf) -> {
            // Frames arrive whenever the preview runs, but they reach the publisher only while
            // capturing. The last argument, false, means the frame is not mirrored.
            if (isCapturing && previewSize != null) {
                provideByteArrayFrame(data, BaseVideoCapturer.NV21, previewSize.width, previewSize.height, rotation, false);
            }
        });
        try {
            // The preview goes to an off-screen texture; the frames reach the publisher above.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            DebugStream.toErrorLog("CameraCapture -> preview texture: " + e.getMessage());
        }
        camera.startPreview();
        // Puts back the torch state, because a newly opened camera starts without it.
        applyLantern();
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        // The callback is removed first so that no frame is handled while the camera is stopping.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        isTakingPhoto = false;
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    private void applyLantern() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // This list is null when the camera has no flash. The mode is then left as it is and only
        // the flag records the request.
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = isLanternEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The supported size with the area nearest to width x height, or null when there is none.
     */
    private static Camera.Size nearest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size result = null;
        if (sizes == null) {
            return null;
        }
        // The areas are multiplied as long values so the products cannot overflow.
        long target = (long) width * height;
        for (Camera.Size size : sizes) {
            // Strictly less, so on a tie the earlier size in the list wins. Example: for 307200,
            // 720x480 is 38400 away and 640x360 is 76800 away, so 720x480 wins.
            if (result == null || Math.abs((long) size.width * size.height - target)
                    < Math.abs((long) result.width * result.height - target)) {
                result = size;
            }
        }
        return result;
    }
}
