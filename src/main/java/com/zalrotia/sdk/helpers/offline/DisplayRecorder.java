/*
 * Captures the device screen, and optionally microphone or app playback audio, into a recording
 * file through the platform's media projection API. The caller first gets the screen-capture
 * permission intent from sendIntent and passes its result to setIntentResult, then prepares video
 * and audio, then starts and stops recording. The virtual display draws into the video encoder's
 * input surface. Encoded output and formats come back through the GetAacData and GetVideoData
 * callbacks implemented here, and each is passed to the shared RecordController, which writes the
 * file. stopStream releases the projection and clears the intent data, so a new permission result
 * is needed before the next start.
 */
package com.zalrotia.sdk.helpers.offline;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.zalrotia.streamingV2.encoder.Frame;
import com.zalrotia.streamingV2.encoder.audio.AudioEncoder;
import com.zalrotia.streamingV2.encoder.audio.GetAacData;
import com.zalrotia.streamingV2.encoder.input.audio.CustomAudioEffect;
import com.zalrotia.streamingV2.encoder.input.audio.GetMicrophoneData;
import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneManager;
import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneManagerManual;
import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;
import com.zalrotia.streamingV2.encoder.video.FormatVideoEncoder;
import com.zalrotia.streamingV2.encoder.video.GetVideoData;
import com.zalrotia.streamingV2.encoder.video.VideoEncoder;
import com.zalrotia.streamingV2.rtplibrary.util.FpsListener;
import com.zalrotia.streamingV2.rtplibrary.util.RecordController;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DisplayRecorder implements GetAacData, GetVideoData, GetMicrophoneData {

    /**
     * Platform calls need a context; the projection service is looked up from it in the
     * constructor.
     */
    protected Context context;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Created lazily from resultCode and data by whichever of prepareInternalAudio or
     * startEncoders runs first, and reused by the other.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    protected VideoEncoder videoEncoder;
    private MicrophoneManager microphoneManager;
    private AudioEncoder audioEncoder;

    /**
     * Only read by isVideoEnabled; nothing in this class sets it to false.
     */
    private boolean videoEnabled = true;
    /**
     * Density passed to createVirtualDisplay; prepareVideo overwrites this default.
     */
    private int dpi = 320;
    /**
     * Holds the permission result until startEncoders or prepareInternalAudio builds the
     * projection from it.
     */
    private int resultCode = -1;
    private Intent data = null;

    protected RecordController recordController;
    private FpsListener fpsListener = new FpsListener();
    /**
     * Set by the last prepareAudio or prepareInternalAudio call; it gates starting, stopping,
     * muting and unmuting the microphone.
     */
    private boolean audioInitialized = false;

    public DisplayRecorder(Context context) {
        this.context = context;
        mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        videoEncoder = new VideoEncoder(this);
        // This encoder is replaced straight away by setMicrophoneMode, which builds a new encoder
        // paired with the chosen microphone manager.
        audioEncoder = new AudioEncoder(this);
        setMicrophoneMode(MicrophoneMode.SYNC);
        recordController = new RecordController();
    }

    /**
     * Replaces both the microphone manager and the audio encoder, so any earlier audio preparation
     * is lost; call this before prepareAudio or prepareInternalAudio.
     */
    public void setMicrophoneMode(MicrophoneMode microphoneMode) {
        switch (microphoneMode) {
            case SYNC:
                // In SYNC mode the encoder pulls PCM frames from the manual manager through the
                // getter set on the next lines, rather than having them pushed to it.
                microphoneManager = new MicrophoneManagerManual();
                audioEncoder = new AudioEncoder(this);
                audioEncoder.setGetFrame(((MicrophoneManagerManual) microphoneManager).getGetFrame());
                break;
            case ASYNC:
                // In ASYNC mode the manager pushes PCM to this object's inputPCMData, which
                // forwards it to the encoder.
                microphoneManager = new MicrophoneManager(this);
                audioEncoder = new AudioEncoder(this);
                break;
        }
    }

    public void setCustomAudioEffect(CustomAudioEffect customAudioEffect) {
        microphoneManager.setCustomAudioEffect(customAudioEffect);
    }

    public void setFpsListener(FpsListener.Callback callback) {
        this.fpsListener.setCallback(callback);
    }

    /**
     * The encoder is prepared with SURFACE input, so frames arrive through its input surface from
     * the virtual display rather than as buffers; dpi is only stored here and used when the
     * display is created.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi, int iFrameInterval,
                                int videoCodecImage, int videoProfileImage) {
        this.dpi = dpi;
        return videoEncoder.prepareVideoEncoder(width, height, fps, bitrate, rotation, videoProfileImage,
                FormatVideoEncoder.SURFACE, iFrameInterval, videoCodecImage);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        int videoCodec = -1;
        int videoProfile = 2;
        // Delegates with an iFrameInterval of -1, codec -1 and profile 2, passed to the encoder as
        // they are.
        return prepareVideo(width, height, fps, bitrate, rotation, dpi, -1, videoCodec, videoProfile);
    }

    public boolean prepareVideo(int width, int height, int bitrate) {
        return prepareVideo(width, height, 30, bitrate, 0, 320);
    }

    /**
     * Creates the microphone first because the encoder's input buffer size is taken from the
     * manager's getMaxInputSize.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        microphoneManager.createMicrophone(sampleRate, isStereo, echoCanceler, noiseSuppressor);
        audioInitialized = audioEncoder.prepareAudioEncoder(bitrate, sampleRate, isStereo,
                microphoneManager.getMaxInputSize());
        return audioInitialized;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return prepareAudio(bitrate, sampleRate, isStereo, false, false);
    }

    public boolean prepareInternalAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler,
                                        boolean noiseSuppressor) {
        // Needs setIntentResult to have been called; the projection built here is kept and reused
        // later by startEncoders.
        if (mediaProjection == null) mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        // Captures only playback from other apps tagged as media, game or unknown usage, not the
        // microphone.
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();

        microphoneManager.createInternalMicrophone(config, sampleRate, isStereo, echoCanceler,
                noiseSuppressor);
        audioInitialized = audioEncoder.prepareAudioEncoder(bitrate, sampleRate, isStereo,
                microphoneManager.getMaxInputSize());
        return audioInitialized;
    }

    public boolean prepareInternalAudio(int bitrate, int sampleRate, boolean isStereo) {
        return prepareInternalAudio(bitrate, sampleRate, isStereo, false, false);
    }

    public boolean prepareVideo() {
        // Defaults to 640x480 at 30 fps, 1200 * 1024 = 1,228,800 bps, no rotation and 320 dpi.
        return prepareVideo(640, 480, 30, 1200 * 1024, 0, 320);
    }

    public boolean prepareAudio() {
        // Defaults to 64 * 1024 = 65,536 bps at 32,000 Hz stereo, with no echo canceller or noise
        // suppressor.
        return prepareAudio(64 * 1024, 32000, true, false, false);
    }

    public boolean prepareInternalAudio() {
        return prepareInternalAudio(64 * 1024, 32000, true);
    }

    public void setForce(CodecUtil.Force forceVideo, CodecUtil.Force forceAudio) {
        videoEncoder.setForce(forceVideo);
        audioEncoder.setForce(forceAudio);
    }

    public void startRecord(String path, RecordController.Listener listener) throws IOException {
        // The encoders start with the recording; setIntentResult must have been called.
        if (!recordController.isRunning()) {
            startEncoders(resultCode, data);
        }
        // Encoded data reaches the file through the recordVideo and recordAudio calls in the
        // encoder callbacks below.
        recordController.startRecord(path, listener);
    }

    public void startRecord(String path) throws IOException {
        startRecord(path, null);
    }

    public void startRecord(FileDescriptor fd, RecordController.Listener listener) throws IOException {
    }

    public void startRecord(FileDescriptor fd) throws IOException {
        startRecord(fd, null);
    }

    public void stopRecord() {
        // The controller is stopped first so stopStream sees the recording state after it has
        // ended.
        recordController.stopRecord();
        stopStream();
    }

    public Intent sendIntent() {
        // The caller must launch this intent and pass the activity result to setIntentResult
        // before starting.
        return mediaProjectionManager.createScreenCaptureIntent();
    }

    public void setIntentResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public void startStream(String url) {
        // When the controller is already running, only the video encoder is restarted, and the
        // display and microphone keep running.
        if (!recordController.isRunning()) {
            startEncoders(resultCode, data);
        } else {
            resetVideoEncoder();
        }
    }

    /**
     * Encoders are started before the virtual display is created, because the display is given the
     * video encoder's input surface; the microphone starts last so its data meets a running
     * encoder.
     */
    private void startEncoders(int resultCode, Intent data) {
        if (data == null) {
            throw new RuntimeException("You need send intent data before startRecord or startStream");
        }
        videoEncoder.start();
        if (audioInitialized) {
            audioEncoder.start();
        }
        if (mediaProjection == null) mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        // The display auto-mirrors the main screen at the encoder's width and height and the
        // stored dpi.
        virtualDisplay = mediaProjection.createVirtualDisplay("DisplayRecorder", videoEncoder.getWidth(),
                videoEncoder.getHeight(), dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                videoEncoder.getInputSurface(), null, null);
        if (audioInitialized) {
            microphoneManager.start();
        }
    }

    /**
     * The display is detached before the reset and reattached afterwards to the encoder's current
     * input surface, so it does not draw into a surface being torn down.
     */
    private void resetVideoEncoder() {
        virtualDisplay.setSurface(null);
        videoEncoder.reset();
        virtualDisplay.setSurface(videoEncoder.getInputSurface());
    }

    /**
     * Does nothing while the controller reports recording; otherwise stops the microphone,
     * releases the display and projection, stops both encoders, clears the intent data and resets
     * the controller's stored formats.
     */
    public void stopStream() {
        if (!recordController.isRecording()) {
            if (audioInitialized) {
                microphoneManager.stop();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            videoEncoder.stop();
            audioEncoder.stop();
            // After this, startEncoders throws until setIntentResult supplies new data.
            data = null;
            recordController.resetFormats();
        }
    }

    public void disableAudio() {
        if (audioInitialized) {
            microphoneManager.mute();
        }
    }

    public void enableAudio() {
        if (audioInitialized) {
            microphoneManager.unMute();
        }
    }

    /**
     * Unlike disable and enable, this does not check audioInitialized.
     */
    public boolean isAudioMuted() {
        return microphoneManager.isMuted();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public int getBitrate() {
        return videoEncoder.getBitRate();
    }

    public int getResolutionValue() {
        // Example: 1280 x 720 gives 921,600.
        return videoEncoder.getWidth() * videoEncoder.getHeight();
    }

    public int getStreamWidth() {
        return videoEncoder.getWidth();
    }

    public int getStreamHeight() {
        return videoEncoder.getHeight();
    }

    public void setVideoBitrateOnFly(int bitrate) {
        videoEncoder.setVideoBitrateOnFly(bitrate);
    }

    public void setLimitFPSOnFly(int fps) {
        videoEncoder.setFps(fps);
    }

    public boolean isRecording() {
        return recordController.isRunning();
    }

    public void pauseRecord() {
        recordController.pauseRecord();
    }

    public void resumeRecord() {
        recordController.resumeRecord();
    }

    public RecordController.Status getRecordStatus() {
        return recordController.getStatus();
    }

    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        recordController.recordAudio(aacBuffer, info);
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        // Counts each encoded video frame for the fps callback before handing it to the
        // controller.
        fpsListener.calculateFps();
        recordController.recordVideo(h264Buffer, info);
    }

    @Override
    public void inputPCMData(Frame frame) {
        audioEncoder.inputPCMData(frame);
    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        // The controller receives the encoder's output formats here.
        recordController.setVideoFormat(mediaFormat);
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        recordController.setAudioFormat(mediaFormat);
    }
}
