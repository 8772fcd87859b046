package com.zalrotia;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The host's part of a phone's back camera for the camera2 screens. Robolectric's camera shadows
 * hold the camera (its characteristics, device and capture sessions, the recorder's states); what
 * they leave out, the phone does here: a texture view gets its SurfaceTexture at its first frame
 * (the hardware renderer's part), a session's callbacks reach the caller's looper when no handler
 * is given (as on a phone), a capture session exposes a frame of a plain sensor (mid-grey
 * with a little noise, YUV_420_888) into the image readers and recorders its requests target, once
 * for a capture and 30 times a second for a repeating request, the recorder encodes the frames it
 * gets into its MPEG-4 file (H.264, JCodec), and YuvImage compresses to JPEG (the platform's
 * libjpeg; javax.imageio here). The phone's H.264 decoder (MediaCodec), which ExoPlayer plays videos
 * through, hands each sample on as its frame (there is no picture to draw). Apply with {@code @Config(shadows = {PhoneCamera.Display.class,
 * PhoneCamera.Device.class, PhoneCamera.Session.class, PhoneCamera.Frame.class, PhoneCamera.Recorder.class,
 * PhoneCamera.Jpeg.class})} and {@link #install} before a camera screen opens.
 */
public final class PhoneCamera {
    private static final int FPS = 30;
    private static final Map<Surface, Recorder> RECORDERS = new WeakHashMap<>();
    /**
     * The HAL pixel formats of the stream map: implementation-defined for previews and recorders,
     * BLOB for JPEG, and YCbCr 4:2:0.
     */
    private static final int HAL_BLOB = 0x21, HAL_IMPLEMENTATION_DEFINED = 0x22, HAL_YCBCR_420_888 = 0x23;
    private static final int[][] SIZES = {{1280, 720}, {720, 480}, {640, 480}, {320, 240}};

    private PhoneCamera() {
    }

    /**
     * The phone's back camera "0" (also through the older Camera API, which CamcorderProfile asks), with a 480p profile,
     * and its H.264 decoder.
     */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
        // The id "0" matches index 0 of the older Camera API and of the camcorder profile.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // 720×480 at 30 frames a second, H.264 at 2 Mbit/s in MPEG-4, with AAC audio.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2_000_000, FPS, 720, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 1));
        // The decoder's largest format is 1920×1080.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.h264.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(
                        new MediaCodecInfo.CodecProfileLevel[]{level}).setColorFormats(new int[]{COLOR_FormatYUV420Flexible}).build()).build());
        // The decoder copies each input buffer to its output unchanged; both buffers are 524,288
        // bytes.
        ShadowMediaCodec.addDecoder("phone.h264.decoder", new ShadowMediaCodec.CodecConfig(1 << 19, 1 << 19, (in, out) -> out.put(in)));
    }

    /** Each size for previews and recorders, JPEG and YUV, at 30 frames a second. */
    private static StreamConfigurationMap streams() {
        int[] formats = {HAL_IMPLEMENTATION_DEFINED, HAL_BLOB, HAL_YCBCR_420_888};
        // 3 formats times 4 sizes gives 12 configurations, each with one minimum frame duration.
        StreamConfiguration[] configurations = new StreamConfiguration[formats.length * SIZES.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
        int i = 0;
        for (int format : formats) {
            for (int[] size : SIZES) {
                configurations[i] = new StreamConfiguration(format, size[0], size[1], false);
                // 1,000,000,000 / 30 = 33,333,333 ns, the minimum frame duration for 30 frames a
                // second.
                durations[i++] = new StreamConfigurationDuration(format, size[0], size[1], 1_000_000_000L / FPS);
            }
        }
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        // The other configuration kinds get empty arrays, so only the 12 output streams are
        // offered.
        return new StreamConfigurationMap(configurations, durations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations,
                null, null, false);
    }

    /** Frame n of the sensor: the luma of a mid-grey scene with the sensor's noise (the chroma is neutral). */
    private static byte[] luma(int width, int height, long n) {
        byte[] luma = new byte[width * height];
        // Seeding with n makes frame n the same every time it is drawn.
        Random noise = new Random(n);
        for (int i = 0; i < luma.length; i++) {
            // nextInt(3) gives 0..2, so each pixel is 127, 128 or 129.
            luma[i] = (byte) (127 + noise.nextInt(3));
        }
        return luma;
    }

    /** A texture view gets its SurfaceTexture at its first frame after it is attached, as the hardware renderer gives it. */
    @Implements(TextureView.class)
    public static class Display extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            // The real attach runs first, so the view keeps its normal behaviour.
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            // Posted, so the texture arrives after attaching has finished; the check skips views
            // detached meanwhile or already given a texture.
            view.post(() -> {
                if (view.isAttachedToWindow() && view.getSurfaceTexture() == null) {
                    SurfaceTexture texture = new SurfaceTexture(false);
                    view.setSurfaceTexture(texture);
                    if (view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }

    /** A session's callbacks go to the caller's looper when no handler is given, as the platform's CameraDeviceImpl.checkHandler does. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // A null handler is replaced by one on the calling thread's looper, so callbacks run
            // on that thread.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A capture exposes one frame into its targets; a repeating request one each 1/30 s until another one replaces it or the camera closes. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private static Runnable repeating;
        private static long frames;
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            expose(request);
            return super.capture(request, callback, handler);
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            // Repeating frames always run on the main looper, whatever handler the caller passed.
            Handler main = new Handler(Looper.getMainLooper());
            // Only one repeating request runs at a time: the earlier one's pending frame is
            // dropped before the new loop starts.
            main.removeCallbacks(repeating);
            repeating = new Runnable() {
                @Override
                public void run() {
                    // The loop ends once the device shadow's "closed" field is true; nothing is
                    // reposted after that.
                    if (!(Boolean) ReflectionHelpers.getField(Shadow.extract(session.getDevice()), "closed")) {
                        expose(request);
                        // Integer division gives 33 ms, so the loop runs slightly above 30 frames
                        // a second (about 30.3).
                        main.postDelayed(this, 1000 / FPS);
                    }
                }
            };
            main.post(repeating);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Resetter
        public static void reset() {
            // Static state would otherwise carry a repeating loop and frame count into the next
            // test.
            repeating = null;
            frames = 0;
        }

        private static void expose(CaptureRequest request) {
            // One counter for all sessions, cleared by reset; a recorder's frame n draws the same
            // noise as luma(n).
            frames++;
            for (Surface target : request.getTargets()) {
                Recorder recorder = RECORDERS.get(target);
                if (recorder != null) {
                    recorder.encode(frames);
                } else if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    // an image reader's surface: the frame becomes its next image
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
        }
    }

    /** An image of an image reader holds the sensor's frame in its planes (Y, then U and V at half size). */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int width = getWidth();
            int height = getHeight();
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(planeType, 3);
            // Each chroma plane is a quarter of the luma, e.g. 640×480 gives 76,800 bytes; every
            // size in SIZES is even, so nothing is lost to rounding.
            byte[] chroma = new byte[width * height / 4];
            java.util.Arrays.fill(chroma, (byte) 128);
            // The luma is seeded by the image's timestamp; U and V get separate buffers so a
            // reader writing one plane leaves the other intact.
            byte[][] data = {luma(width, height, image.getTimestamp()), chroma, chroma.clone()};
            for (int i = 0; i < 3; i++) {
                // The plane takes its image, its row stride (width for Y, width/2 for U and V), a
                // pixel stride of 1, and its bytes.
                planes[i] = ReflectionHelpers.callConstructor(planeType,
                        ReflectionHelpers.ClassParameter.from(image.getClass(), image),
                        ReflectionHelpers.ClassParameter.from(int.class, i == 0 ? width : width / 2),
                        ReflectionHelpers.ClassParameter.from(int.class, 1),
                        ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(data[i])));
            }
            return planes;
        }
    }

    /** The recorder writes the frames its surface gets between start and stop, H.264 in MPEG-4, at its frame rate. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private SequenceEncoder encoder;

        @Implementation
        protected Surface getSurface() {
            Surface surface = super.getSurface();
            // Weak keys let an entry go once its surface is no longer referenced; Session.expose
            // looks the recorder up by the surface a request targets.
            RECORDERS.put(surface, this);
            return surface;
        }

        @Implementation
        protected void start() {
            super.start();
            try {
                // The output path and frame rate must be set before start; the file uses the
                // MPEG-4 container JCodec writes as MOV.
                encoder = new SequenceEncoder(NIOUtils.writableChannel(new File(getOutputPath())),
                        Rational.R(getVideoFrameRate(), 1), Format.MOV, Codec.H264, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void encode(long n) {
            // Frames that arrive before start or after stop are dropped.
            if (encoder == null) {
                return;
            }
            Picture picture = Picture.create(getVideoWidth(), getVideoHeight(), ColorSpace.RGB);
            byte[] luma = luma(getVideoWidth(), getVideoHeight(), n);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < luma.length; i++) {
                // JCodec's 8-bit planes hold values shifted down by 128, so the grey 127..129
                // becomes -1..1, the same in R, G and B.
                rgb[3 * i] = rgb[3 * i + 1] = rgb[3 * i + 2] = (byte) ((luma[i] & 0xff) - 128);
            }
            try {
                encoder.encodeNativeFrame(picture);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void stop() {
            super.stop();
            try {
                encoder.finish();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                // Cleared even when finish fails, so later frames are dropped rather than written
                // to a broken file.
                encoder = null;
            }
        }
    }

    /** YuvImage's JPEG compression (NV21, the format YUVtoJpeg gives it). */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            int width = image.getWidth();
            byte[] yuv = image.getYuvData();
            int chroma = width * image.getHeight();
            BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = rectangle.top; y < rectangle.bottom; y++) {
                for (int x = rectangle.left; x < rectangle.right; x++) {
                    // NV21 keeps the chroma after width×height luma bytes, one V,U pair per 2×2
                    // block; at width 640, pixel (3, 5) reads chroma + 2×640 + 2.
                    int c = chroma + (y / 2) * width + (x / 2) * 2;
                    int l = yuv[y * width + x] & 0xff, v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                    // Full-range BT.601 conversion as JPEG uses it; clamp keeps each channel in
                    // 0..255.
                    int r = clamp(l + 1.402 * v), g = clamp(l - 0.344 * u - 0.714 * v), b = clamp(l + 1.772 * u);
                    // Pixels are placed relative to the rectangle's corner, so only that region is
                    // written.
                    rgb.setRGB(x - rectangle.left, y - rectangle.top, r << 16 | g << 8 | b);
                }
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // The platform's quality 0..100 becomes ImageIO's 0..1, e.g. 90 becomes 0.9.
            param.setCompressionQuality(quality / 100f);
            // Closing the cache stream flushes the JPEG into the caller's stream, which stays
            // open.
            try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
                writer.setOutput(out);
                writer.write(null, new IIOImage(rgb, null, null), param);
            } finally {
                writer.dispose();
            }
            // Always reports success; write failures surface as an IOException instead.
            return true;
        }

        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, value));
        }
    }
}
