/*
 * Runs a camera preview and offline video recording in a fragment, using the first camera that is
 * not front-facing. When the TextureView is ready, setupCamera picks the camera, sizes, rotation
 * and a YUV ImageReader, then the camera is opened and the open callback starts a preview session.
 * prepareRecord creates an upload record and calls beforeRecord, which prepares the MediaRecorder
 * and replaces the preview session with one that also feeds the recorder. Snapshots are single
 * captures on whichever session isRecording selects; frames arrive on a photo thread, are
 * converted to JPEG, rotated and handed to a one-shot callback. Stopping or pausing stops the
 * recorder, and saveFile validates the video before queuing it for upload.
 */
package camera2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.ValidateFile;
import com.zalrotia.sdk2.R;
import com.zalrotia.streamingV2.encoder.utils.YUVtoJpeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/**
 * The camera is opened from onResume, once the texture is available, and closed in onPause, so
 * every session, recorder and photo thread lives only between those two calls.
 */
public class Camera2Fragment extends Fragment {

    /**
     * Hooks for the host. onCameraOpened is called, always with true, only when the camera reopens
     * after a pause during recording. onRecordStarted fires once the recording session is
     * configured, and onRecordStopped fires whenever the recorder is stopped by stop, pause or
     * error.
     */
    protected interface Camera2Callback {
        void onCameraOpened(final boolean openedByResume);
        void onRecordStarted();
        void onRecordStopped();
    }

    private static final String TAG = "Camera2Fragment";
    /**
     * setFlashEnabled compares the selected camera id with this value, so torch changes apply only
     * when the chosen camera has id "0".
     */
    public static final String CAMERA_BACK = "0";
    public static final String CAMERA_FRONT = "1";

    private Camera2Callback mCallback;

    private Camera2Utils mCameraUtils;

    /**
     * Result of the hardware-level check against FULL; when true, snapshots taken while recording
     * use the video-snapshot template.
     */
    private boolean isSupportedDevice;
    /**
     * Degrees from the sensor-to-device conversion, used as the recorder orientation hint, as
     * JPEG_ORIENTATION and to rotate snapshot bitmaps.
     */
    private int mTotalRotation;
    protected AutoFitTextureView mTextureView;
    private Size mVideoSize;
    private Size mPreviewSize;
    private Size mImageSize;
    /**
     * Holds at most two YUV frames; its surface is part of both the preview and the recording
     * session, so snapshots work in either mode.
     */
    private ImageReader mImageReader;

    private String mCameraId;
    private CameraDevice mCameraDevice;

    /**
     * The preview and recording sessions are kept in separate fields; isRecording decides which
     * one gets repeating requests and snapshot captures.
     */
    private CameraCaptureSession mPreviewCaptureSession;
    private CameraCaptureSession mRecordCaptureSession;
    private Surface mPreviewSurface;
    private Surface mRecordSurface;
    /**
     * Shared builder that the preview, recording and still-capture code each replace; it stays
     * null until a session has been started, which setFlashEnabled relies on.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;

    private MediaRecorder mMediaRecorder;

    /**
     * isPause is set when a recording is interrupted by onPause; onOpened reads it to report a
     * reopen, and beforeRecord, cancelRecordingAfterPause and onBackButtonPressed clear it.
     */
    private boolean isRecording = false;
    private boolean isPause;
    private Handler photoHandler;
    /**
     * Database record for the current video; while it is null, saveFile does nothing and snapshots
     * carry no offline id.
     */
    private UploadFiles uploadFile;
    private OfflineVideoCfg mOfflineVideoCfg;
    private File mVideoFile;
    /**
     * Wall-clock milliseconds at the moment beforeRecord ran, not a duration.
     */
    private long timeFromStart;

    protected boolean isFlashSupported;
    private boolean isFlashEnabled;

    public void setCallback(final Camera2Callback callback) {
        mCallback = callback;
    }

    public static Camera2Fragment getNewInstance() {
        return new Camera2Fragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Camera2Utils is created here, so the transform, timer and texture callbacks all need the
        // view to be created first.
        mCameraUtils = new Camera2Utils();
        return inflater.inflate(R.layout.fragment_camera2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mTextureView = view.findViewById(R.id.textureView);
    }

    public AutoFitTextureView getTextureView() {
        return mTextureView;
    }

    /**
     * Each startPreview or beforeRecord replaces this surface, and it is null until the first one
     * runs.
     */
    public Surface getPreviewSurface() {
        return mPreviewSurface;
    }

    /**
     * setupCamera must run first, because configureTransform needs mPreviewSize and openCamera
     * needs mCameraId. If camera access fails, the host activity is finished.
     */
    private void textureViewIsAvailable() {
        try {
            setupCamera(mTextureView.getWidth(), mTextureView.getHeight());
            mCameraUtils.configureTransform(mTextureView.getWidth(), mTextureView.getHeight(), mTextureView, mPreviewSize, getActivity());
            connectCamera();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "CameraAccessException ! -> " + e.getMessage());
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Takes the TextureView size in pixels. Only the first camera whose LENS_FACING is not FRONT
     * is configured, because the loop breaks after it.
     */
    private void setupCamera(final int width, final int height) throws CameraAccessException {
        final FragmentActivity activity = getActivity();
        final CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        final String[] cameraIds = cameraManager.getCameraIdList();
        for (final String cameraId : cameraIds) {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            final int pWidth;
            final int pHeight;
            // In portrait the preview dimensions are swapped relative to the sensor.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pWidth = width;
                pHeight = height;
            } else {
                pWidth = height;
                pHeight = width;
            }
            final int deviceOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
            mTotalRotation = Camera2Utils.sensorToDeviceRotation(deviceOrientation, sensorOrientation);
            final CamcorderProfile profile = StreamQualityHelper.getOptimalProfile();
            mPreviewSize = Camera2Utils.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), pWidth, pHeight);
            // The video size is matched to the frame size of the optimal CamcorderProfile, not to
            // the view.
            mVideoSize = Camera2Utils.chooseOptimalSize(map.getOutputSizes(MediaRecorder.class), profile.videoFrameWidth, profile.videoFrameHeight);

            final int sW = CommonSingleton.getInstance().getSnapshotSize().getWidth();
            final int sH = CommonSingleton.getInstance().getSnapshotSize().getHeight();
            mImageSize = Camera2Utils.chooseImageOptimalSize(map.getOutputSizes(ImageFormat.JPEG), sW, sH);
            // A new photo thread is started on every setup; closeCamera quits its looper, and the
            // ImageReader listener runs on it.
            final HandlerThread imageProcessingThread = new HandlerThread(TAG + " PhotoHandlerThread Id = " + cameraId);
            imageProcessingThread.start();
            photoHandler = new Handler(imageProcessingThread.getLooper());
            // The YUV format is converted to JPEG in the image listener; up to two frames may be
            // held.
            mImageReader = ImageReader.newInstance(mImageSize.getWidth(), mImageSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, photoHandler);

            mCameraId = cameraId;
            final Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE value counts as no flash.
            isFlashSupported = available == null ? false : available;
            isSupportedDevice = Camera2Utils.isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            break;
        }
    }

    public void setFlashEnabled(final boolean flashEnabled) {
        // Does nothing unless the camera is "0", flash exists, the value actually changes and a
        // session has already created a builder.
        if (!mCameraId.equals(CAMERA_BACK) || !isFlashSupported || isFlashEnabled == flashEnabled || mCaptureRequestBuilder == null) {
            return;
        }
        isFlashEnabled = flashEnabled;
        // A fresh builder is made from the matching template with the new FLASH_MODE, so a
        // still-capture builder left in the field is never reused as the repeating request.
        mCaptureRequestBuilder = isRecording ? getDefaultRecordingRequestBuilder() : getDefaultPreviewRequestBuilder();
        try {
            if (isRecording) {
                mRecordCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);
            } else {
                mPreviewCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void connectCamera() throws CameraAccessException {
        final CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        // A null handler makes the camera deliver state callbacks on the calling thread's looper.
        cameraManager.openCamera(mCameraId, mCameraDeviceStateCallback, null);
    }

    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            // A new recorder is created on each open, because closeCamera releases the previous
            // one.
            mMediaRecorder = new MediaRecorder();
            try {
                startPreview();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }
            // Reached when the camera reopens after onPause interrupted a recording. The global
            // recording flag stays true while the local one is reset, and the host is told the
            // open came from a resume.
            if (isPause) {
                CommonSingleton.getInstance().setRecording(true);
                isRecording = false;
                if (mCallback != null) {
                    mCallback.onCameraOpened(true);
                }
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Disconnect and error both close the device and clear the field; neither finishes the
            // activity.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * Starts an offline demonstration for the selected ticket, picks the output file, saves an
     * upload record and counts the video. isRecording is set before beforeRecord because
     * beforeRecord only prepares the recorder when that flag is true. Any exception is routed to
     * stopRecordByError.
     */
    protected void prepareRecord() {
        try {
            final Claims ticket = Claims.getSelectedCurrentTicket();
            final Demonstrations mOfflineDemonstration = com.zalrotia.sdk.singletons.CommonSingleton.getInstance().startOfflineDemonstration(ticket);
            mVideoFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
            uploadFile = new UploadFiles();
            uploadFile.setStatus(-4);
            uploadFile.setDemonstration(mOfflineDemonstration);
            uploadFile.setClaims(ticket);
            uploadFile.save();
            com.zalrotia.sdk.singletons.CommonSingleton.getInstance().getStreamActivityResult().incVideoCount();
            isRecording = true;
            CommonSingleton.getInstance().setRecording(isRecording);
            beforeRecord();
            // Called after beforeRecord has prepared the recorder, at which point its input
            // surface is already part of the new session.
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopRecordByError();
        }
    }

    /**
     * Reconfigures the camera for recording. A null recorder here can only come from closeCamera,
     * which is the only place that nulls it.
     */
    private void beforeRecord() throws CameraAccessException {
        isPause = false;
        timeFromStart = System.currentTimeMillis();
        if (isRecording) {
            setupMediaRecorder();
        }
        if (mMediaRecorder == null) {
            stopRecordByError();
            return;
        }
        // MediaRecorder provides its input surface only after prepare, which setupMediaRecorder
        // has just called.
        mRecordSurface = mMediaRecorder.getSurface();
        SurfaceTexture surface = mTextureView.getSurfaceTexture();
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surface);
        mCaptureRequestBuilder = getDefaultRecordingRequestBuilder();
        // The repeating request targets only the preview and recorder surfaces. The ImageReader
        // surface is included so that single snapshot captures can run in this session. Creating
        // this session replaces the preview session.
        mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mRecordSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                mRecordCaptureSession = session;
                try {
                    mRecordCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);
                    if (mCallback != null) {
                        mCallback.onRecordStarted();
                    }
                    // The timer starts only after the repeating request is accepted; if
                    // configuration fails, the failure is only logged and neither the timer nor
                    // onRecordStarted runs.
                    mCameraUtils.startTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull final CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG, "onConfigureFailed: beforeRecord");
            }
        }, null);
    }

    private void startPreview() throws CameraAccessException {
        SurfaceTexture surface = mTextureView.getSurfaceTexture();
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surface);
        mCaptureRequestBuilder = getDefaultPreviewRequestBuilder();
        // The preview session holds the view surface and the ImageReader, and its repeating
        // request draws only to the view.
        mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                Log.d(TAG, "onConfigured: startPreview");
                mPreviewCaptureSession = session;
                try {
                    mPreviewCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull final CameraCaptureSession cameraCaptureSession) {
                Log.e(TAG, "onConfigureFailed: startPreview");
            }
        }, null);
    }

    /**
     * Returns null if request creation throws. The builder targets both the view and the recorder
     * surface, with the torch on or off to match isFlashEnabled.
     */
    private CaptureRequest.Builder getDefaultRecordingRequestBuilder() {
        CaptureRequest.Builder captureRequestBuilder;
        try {
            captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        captureRequestBuilder.addTarget(mPreviewSurface);
        captureRequestBuilder.addTarget(mRecordSurface);
        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, isFlashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        return captureRequestBuilder;
    }

    private CaptureRequest.Builder getDefaultPreviewRequestBuilder() {
        try {
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            builder.set(CaptureRequest.FLASH_MODE, isFlashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one capture, not a repeating request, so the ongoing preview or recording continues.
     * The video-snapshot template is used only when recording on a FULL-level device; otherwise,
     * for example in preview or on a LIMITED device, the still-capture template is used.
     * Exceptions are only logged.
     */
    private void startStillCaptureRequest() {
        try {
            final int template = (isRecording && isSupportedDevice)
                    ? CameraDevice.TEMPLATE_VIDEO_SNAPSHOT : CameraDevice.TEMPLATE_STILL_CAPTURE;
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(template);
            mCaptureRequestBuilder.addTarget(mImageReader.getSurface());
            // The same rotation as the video hint; the camera applies it only to JPEG output, so
            // the image listener turns these YUV frames by it.
            mCaptureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, mTotalRotation);
            // When the flash is off, FLASH_MODE is left at the template default instead of being
            // set to OFF.
            if (isFlashEnabled) {
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            if (isRecording) {
                mRecordCaptureSession.capture(mCaptureRequestBuilder.build(), null, null);
            } else {
                mPreviewCaptureSession.capture(mCaptureRequestBuilder.build(), null, null);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * quitSafely lets the photo thread finish messages already queued before its looper stops;
     * setupCamera creates a new thread next time.
     */
    protected void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (photoHandler != null) {
            photoHandler.getLooper().quitSafely();
            photoHandler = null;
        }
    }

    /**
     * Applies the server bitrate, with -1 or 0 falling back to 1,000,000 bps; for example, a
     * setting of 0 records at 1,000,000 bps.
     */
    private void setupMediaRecorder() {
        int videoBitrate = com.zalrotia.sdk.singletons.CommonSingleton.getInstance().getServerSetting().getVideoBitrateOffline();
        if (videoBitrate == -1 || videoBitrate == 0) {
            videoBitrate = 1000000;
        }
        // While a GSM call is active, no audio source or encoder is set, so the file holds video
        // only.
        final boolean gsmCallActive = CommonSingleton.getInstance().isGSMCallActive();
        final CamcorderProfile profile = StreamQualityHelper.getOptimalProfile();
        // The config is kept in a field and passed to the upload record in saveFile.
        mOfflineVideoCfg = new OfflineVideoCfg.Builder()
                .width(mVideoSize.getWidth())
                .height(mVideoSize.getHeight())
                .fps(profile.videoFrameRate)
                .videoBitRate(videoBitrate)
                .audioSampleRate(profile.audioSampleRate)
                .audioBitrate(profile.audioBitRate)
                .build();
        try {
            // MediaRecorder requires sources first, then output format and file, then encoders and
            // their settings, then prepare; reordering these calls makes it throw.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            if (!gsmCallActive) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mVideoFile.getPath());
            mMediaRecorder.setVideoEncodingBitRate(videoBitrate);
            mMediaRecorder.setVideoFrameRate(mOfflineVideoCfg.getFps());
            mMediaRecorder.setVideoSize(mOfflineVideoCfg.getWidth(), mOfflineVideoCfg.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setOrientationHint(mTotalRotation);
            if (!gsmCallActive) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            }
            mMediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            stopRecordByError();
        }
    }

    /**
     * Stops the recorder and saves the file but leaves isRecording true; onOpened clears it when
     * the camera comes back. Repeated calls while already paused do nothing.
     */
    protected void pauseRecord() {
        if (isRecording && !isPause) {
            isPause = true;
            stopMediaRecorder();
            saveFile();
        }
    }

    /**
     * isRecording is cleared first so later snapshots and flash changes go to the new preview
     * session. The recorder is stopped and the file saved in the finally block even if the preview
     * fails to start.
     */
    protected void stopRecord() {
        if (isRecording) {
            isRecording = false;
            try {
                startPreview();
            } catch (Exception e) {
                Log.e(TAG, "error during start preview. ");
                e.printStackTrace();
            } finally {
                stopMediaRecorder();
                saveFile();
            }
        }
    }

    /**
     * stop followed by reset returns the recorder to its initial state, so setupMediaRecorder can
     * configure it again. An exception from stop, for example when no data was recorded yet, is
     * only logged.
     */
    private void stopMediaRecorder() {
        if (mCallback != null) {
            mCallback.onRecordStopped();
        }
        if (mCameraUtils != null) {
            mCameraUtils.stopTimer();
            mCameraUtils.releaseTimer();
        }
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setRecording(false);
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the failure, a new recorder replaces the old one so the next setup starts from a fresh
     * instance.
     */
    private void stopRecordByError() {
        isRecording = false;
        stopMediaRecorder();
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setRecording(false);
        mMediaRecorder = new MediaRecorder();
    }

    /**
     * Only failing the first validation deletes the record. A failed media check or a short
     * duration is only logged, so a 3-second clip is still queued. The demonstration is stopped
     * before the video is attached to the record by its id.
     */
    private void saveFile() {
        if (uploadFile != null) {
            com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());
            ValidateFile.FilesStatus videoStatus = ValidateFile.validationFile(mVideoFile);
            if (ValidateFile.FilesStatus.VALID_FILE != videoStatus) {
                Log.e(TAG, "Validation video file error (validationFile). Status: " + videoStatus);
                uploadFile.delete();
                return;
            }
            videoStatus = ValidateFile.validateAsMediaFile(LvgApplication.getContext(), mVideoFile);
            if (ValidateFile.FilesStatus.VALID_FILE != videoStatus) {
                Log.e(TAG, "Validation video file error (validateAsMediaFile). Status: " + videoStatus);
            }
            int duration = getDuration(mVideoFile);
            if (duration <= 4) {
                Log.e(TAG, "getDuration() video file error. Size: " + duration);
            }
            com.zalrotia.sdk.singletons.CommonSingleton.getInstance().stopOfflineDemonstration();
            UploadFiles.saveVideoAsUploadFile(mVideoFile, uploadFile.getId(), mOfflineVideoCfg);
            if (CommonSingleton.getInstance().isManualManualStoppedRecord()) {
                CommonSingleton.getInstance().clearOfflineDemonstration();
            }
        }
    }

    /**
     * Converts the millisecond duration metadata to whole seconds by integer division, so "4999"
     * becomes 4. Missing metadata or any exception returns 0.
     */
    private int getDuration(final File videoFile) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(LvgApplication.getContext(), Uri.fromFile(videoFile));
            final String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (TextUtils.isEmpty(time)) {
                return 0;
            }

            final long duration = Long.parseLong(time);
            final int dur = (int) duration / 1000; // Seconds.
            mediaMetadataRetriever.release();

            return dur;
        } catch (final Exception e) {
            Log.e(TAG, "getDuration() video file error. CRASH: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the texture is not ready, opening waits for onSurfaceTextureAvailable.
        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        } else {
            textureViewIsAvailable();
        }
    }

    @Override
    public void onPause() {
        // A running recording is paused, which stops and saves it, before the camera and recorder
        // are released.
        if (isRecording) {
            pauseRecord();
        }
        closeCamera();
        super.onPause();
    }

    public void takeSnapshot(final Camera2Activity.SnapshotCallback snapshotCallback) {
        // The callback is stored before the capture is issued because the image listener delivers
        // to it on the photo thread and then clears it.
        this.snapshotCallback = snapshotCallback;
        startStillCaptureRequest();
    }

    /**
     * Drops the record reference so no later saveFile acts on it, and clears the pause and global
     * streaming, recording and demonstration state.
     */
    public void cancelRecordingAfterPause() {
        mCameraUtils.releaseTimer();
        uploadFile = null;
        isPause = false;
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
        CommonSingleton.getInstance().clearOfflineDemonstration();
    }

    /**
     * After a pause, this drops the record and the pause flag so a later reopen is not reported as
     * a resume.
     */
    public void onBackButtonPressed() {
        if (isPause) {
            isPause = false;
            uploadFile = null;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public long getTimeFromStart() {
        return timeFromStart;
    }

    protected TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            textureViewIsAvailable();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Reapplies the preview transform with the new view size.
            mCameraUtils.configureTransform(width, height, mTextureView, mPreviewSize, getActivity());
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false leaves releasing the SurfaceTexture to the caller, as the
            // TextureView contract defines for that return value.
            closeCamera();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * One-shot; set by takeSnapshot, read and cleared on the photo thread.
     */
    private Camera2Activity.SnapshotCallback snapshotCallback;

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader reader) {
            // Frames are handled only while a snapshot callback is waiting.
            if (snapshotCallback != null) {
                // The upload record id is attached only when the snapshot was taken during
                // recording.
                final Long offlineId = isRecording && uploadFile != null ? uploadFile.getId() : null;
                final Image image = reader.acquireLatestImage();
                byte[] data = YUVtoJpeg.imageToByteArray(image, 100);
                // JPEG_ORIENTATION turns only the camera's own JPEG output, so the converted frame
                // is turned here.
                if (mTotalRotation != 0) {
                    // The JPEG is decoded, turned with a matrix and encoded again at quality 100;
                    // for example, a rotation of 90 turns a 1920x1080 frame into 1080x1920.
                    final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(mTotalRotation);
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true)
                            .compress(Bitmap.CompressFormat.JPEG, 100, out);
                    data = out.toByteArray();
                }
                snapshotCallback.onSnapshotTaken(data, offlineId);
                // Clearing the callback makes later frames skip delivery, and closing the image
                // returns its buffer to the reader, which holds at most two.
                snapshotCallback = null;
                image.close();
            }
        }
    };
}
