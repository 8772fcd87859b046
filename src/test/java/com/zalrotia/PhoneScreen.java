/*
 * Robolectric shadows that turn an app's screen recording into a real MPEG-4 file. Projections
 * hands out a projection only for RESULT_OK with data. The projection's virtual display starts a
 * main-looper loop that draws the resumed activities into a bitmap every FRAME_MILLIS and passes
 * it to the Encoder registered in ENCODERS for the display's surface. Encoder.frame encodes the
 * bitmap with JCodec and posts onOutputBufferAvailable to the app's callback. The app then passes
 * the sample to Muxer.writeSampleData, and Muxer.stop finishes the file and registers its end time
 * with the media retriever shadow. Frames are skipped until an encoder has made the surface and
 * has been started.
 */
package com.zalrotia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of a phone's screen capture, its H.264 encoder and its MPEG-4 muxer, which the
 * screen recorder of the measurements screen (DisplayRecorder over MediaProjection, MediaCodec and
 * MediaMuxer) uses. The user's answer to the system's screen-capture question is the runner's
 * {@code grant}; the projection's virtual display then mirrors the screen (the resumed activity's
 * views drawn into a bitmap, which Robolectric leaves blank) into the encoder's input surface twice a
 * second (a phone passes on each redraw; fewer frames keep the encoding time short); the encoder encodes each frame with JCodec (no audio
 * encoder: there is no microphone); the muxer writes the samples into an MPEG-4 file with JCodec,
 * and the phone's media retriever then knows its duration. Apply with {@code @Config(shadows =
 * {PhoneScreen.Projections.class, PhoneScreen.Projection.class, PhoneScreen.Display.class,
 * PhoneScreen.Encoder.class, PhoneScreen.Muxer.class})}.
 */
public final class PhoneScreen {
    /**
     * Gives two frames a second. Muxer.stop also uses it as the length of the last sample.
     */
    private static final long FRAME_MILLIS = 500;
    /**
     * Maps each input surface to the encoder that created it. Weak keys mean this map does not
     * keep a surface alive.
     */
    private static final Map<Surface, Encoder> ENCODERS = new WeakHashMap<>();

    private PhoneScreen() {
    }

    /** The system's screen-capture service: a projection for each allowed capture. */
    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Any result other than RESULT_OK, or missing data, gives no projection.
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    /** A projection mirrors the screen (the resumed activity) into the surface of each virtual display. */
    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The VirtualDisplay is made without running its constructor, and its Display shadow
            // is started directly with the requested size and surface.
            VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
            Display mirror = Shadow.extract(display);
            mirror.start(width, height, surface);
            return display;
        }

        /**
         * Stopping the projection does nothing; frames keep coming until the display is released.
         */
        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        /**
         * Frames run as tasks on the main looper, so they are drawn only as that looper runs its
         * delayed tasks.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Kept so that release can remove the pending repost.
         */
        private Runnable frames;

        void start(int width, int height, Surface surface) {
            frames = () -> {
                // The encoder is looked up on every frame, so frames before the surface is
                // registered are skipped, but the loop keeps going.
                Encoder encoder = ENCODERS.get(surface);
                if (encoder != null) {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Each resumed activity is drawn over the same bitmap, so when there are
                    // several, the later one drawn ends up on top.
                    for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                        View view = shown.getWindow().getDecorView();
                        Canvas canvas = new Canvas(bitmap);
                        // Scales the view to the display; a 1080x1920 view drawn into a 540x960
                        // display is scaled by 0.5 both ways. Math.max keeps a view that is not
                        // yet laid out (size 0) from causing a division by zero.
                        canvas.scale((float) width / Math.max(view.getWidth(), 1), (float) height / Math.max(view.getHeight(), 1));
                        view.draw(canvas);
                    }
                    encoder.frame(bitmap);
                }
                // Reposts itself even when no encoder is found, so only release ends the loop.
                main.postDelayed(frames, FRAME_MILLIS);
            };
            // The first frame is posted rather than drawn at once, so it runs when the main looper
            // next runs.
            main.post(frames);
        }

        @Implementation
        protected void setSurface(Surface surface) {
        }

        @Implementation
        protected void release() {
            // setSurface is a no-op, so the surface given at creation is used until release.
            main.removeCallbacks(frames);
        }
    }

    /**
     * The phone's encoders: H.264 from an input surface (JCodec); none for audio. The codecs it
     * creates are the screen's encoders; every other codec (the H.264 decoder that ExoPlayer plays
     * through) keeps Robolectric's own behaviour.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        /**
         * True only for codecs made by createEncoderByType. Otherwise each override forwards to
         * MediaCodec's own code through CodecMethods or to ShadowMediaCodec, so other codecs
         * behave as before.
         */
        private boolean screen;
        private MediaCodec.Callback callback;
        private Handler handler;
        private MediaFormat format;
        private H264Encoder h264;
        private int nextIndex;
        /**
         * Holds encoded samples by buffer index from frame until releaseOutputBuffer. It is read
         * and written only while holding its own lock, because frame and the app's buffer calls
         * can run on different threads.
         */
        private final Map<Integer, ByteBuffer> outputs = new HashMap<>();

        @Implementation
        protected static MediaCodec createEncoderByType(String type) throws IOException {
            // Only AVC video has an encoder here; any other type, such as audio, throws
            // IOException.
            if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) {
                throw new IOException("no encoder for " + type);
            }
            MediaCodec codec = Shadow.newInstanceOf(MediaCodec.class);
            ((Encoder) Shadow.extract(codec)).screen = true;
            return codec;
        }

        @Implementation
        protected void setCallback(MediaCodec.Callback callback, Handler handler) {
            if (!screen) {
                reflector(CodecMethods.class, codec).setCallback(callback, handler);
                return;
            }
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected void configure(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (!screen) {
                reflector(CodecMethods.class, codec).configure(format, surface, crypto, flags);
                return;
            }
            // Only the format is kept; start reads its width and height.
            this.format = format;
        }

        @Implementation
        protected Surface createInputSurface() {
            // The surface is backed by a placeholder SurfaceTexture and serves only as the key
            // into ENCODERS; pixels reach the encoder through Display, not through the surface.
            Surface surface = new Surface(new android.graphics.SurfaceTexture(0));
            ENCODERS.put(surface, this);
            return surface;
        }

        @Implementation
        protected void start() {
            if (!screen) {
                reflector(CodecMethods.class, codec).start();
                return;
            }
            // configure and setCallback must come first, because format, handler and callback are
            // used here.
            h264 = H264Encoder.createH264Encoder();
            MediaFormat output = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            // The format change is posted to the app's handler before any frame's buffer, so the
            // app gets it first and can add its muxer track before samples arrive.
            handler.post(() -> callback.onOutputFormatChanged(codec, output));
        }

        /** Encodes a frame of the surface's content, timed by the phone's clock. */
        void frame(Bitmap bitmap) {
            // Frames that arrive before start, or after stop or release, are dropped.
            if (h264 == null) {
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Picture rgb = Picture.create(width, height, ColorSpace.RGB);
            byte[] data = rgb.getPlaneData(0);
            for (int i = 0; i < pixels.length; i++) {
                // Each 0–255 channel is shifted down by 128, so 255 becomes 127 and 0 becomes
                // -128; alpha is dropped.
                data[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
                data[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
                data[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
            }
            Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
            ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
            // The output buffer has room for three bytes a pixel; a 540x960 frame gets 1,555,200
            // bytes.
            VideoEncoder.EncodedFrame encoded = h264.encodeFrame(yuv, ByteBuffer.allocate(width * height * 3));
            ByteBuffer sample = encoded.getData();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The time is uptime converted from milliseconds to microseconds, so frames 500 ms
            // apart differ by 500,000 µs.
            info.set(0, sample.remaining(), SystemClock.uptimeMillis() * 1000,
                    encoded.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            int index;
            synchronized (outputs) {
                // Indexes start at 0 and only go up, so no index is ever reused.
                index = nextIndex++;
                outputs.put(index, sample);
            }
            handler.post(() -> callback.onOutputBufferAvailable(codec, index, info));
        }

        @Implementation
        protected ByteBuffer getOutputBuffer(int index) {
            if (!screen) {
                return reflector(CodecMethods.class, codec).getOutputBuffer(index);
            }
            synchronized (outputs) {
                // Returns null for an index that was already released or never issued.
                return outputs.get(index);
            }
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            if (!screen) {
                super.releaseOutputBuffer(index, render);
                return;
            }
            synchronized (outputs) {
                // The sample is dropped; render has no effect for the screen encoder.
                outputs.remove(index);
            }
        }

        @Implementation
        protected void setParameters(Bundle parameters) {
            // The screen encoder ignores parameters.
            if (!screen) {
                reflector(CodecMethods.class, codec).setParameters(parameters);
            }
        }

        @Implementation
        protected void stop() {
            if (!screen) {
                reflector(CodecMethods.class, codec).stop();
            }
            // Clearing h264 makes frame drop later frames, even though Display keeps calling it
            // until the display is released.
            h264 = null;
        }

        @Implementation
        protected void release() {
            if (!screen) {
                reflector(CodecMethods.class, codec).release();
            }
            h264 = null;
        }
    }

    /** MediaCodec's own methods, for the codecs that are not the screen's. */
    @ForType(MediaCodec.class)
    interface CodecMethods {
        @Direct
        void setCallback(MediaCodec.Callback callback, Handler handler);

        @Direct
        void configure(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags);

        @Direct
        void start();

        @Direct
        ByteBuffer getOutputBuffer(int index);

        @Direct
        void setParameters(Bundle parameters);

        @Direct
        void stop();

        @Direct
        void release();
    }

    /** The phone's MPEG-4 muxer (JCodec); the media retriever then reads the file's duration. */
    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private FileChannelWrapper channel;
        private MP4Muxer mp4;
        private MuxerTrack track;
        /**
         * Holds the latest sample back, because its duration is known only once the next sample's
         * time arrives.
         */
        private ByteBuffer pending;
        private MediaCodec.BufferInfo pendingInfo;
        /**
         * Numbers the packets in the order they are written, starting at 0.
         */
        private int frames;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            // The output file is opened when the muxer is constructed; the format argument is
            // ignored and the output is always MP4.
            channel = NIOUtils.writableChannel(new File(path));
            mp4 = MP4Muxer.createMP4MuxerToChannel(channel);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // There is only one video track, sized from the given format, so the app must add its
            // track from the encoder's output format. The index is always 0, and writeSampleData
            // ignores trackIndex.
            track = mp4.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)), ColorSpace.YUV420J));
            return 0;
        }

        @Implementation
        protected void start() {
        }

        /** A sample is written once the next one gives its duration. */
        @Implementation
        protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
            write(info.presentationTimeUs);
            // Copies through a duplicate so the caller's buffer position does not move, and the
            // copy outlives the encoder's releaseOutputBuffer; flip makes the copy readable from
            // its start.
            pending = ByteBuffer.allocate(buffer.remaining()).put(buffer.duplicate());
            pending.flip();
            pendingInfo = new MediaCodec.BufferInfo();
            // The offset is 0 because the copy starts at 0.
            pendingInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        }

        private void write(long nextUs) throws IOException {
            if (pending != null) {
                // The timescale is 1,000,000, so times are in microseconds. Samples at 1,000,000
                // and 1,500,000 µs give the first one a duration of 500,000.
                track.addFrame(Packet.createPacket(pending, pendingInfo.presentationTimeUs, 1_000_000,
                        nextUs - pendingInfo.presentationTimeUs, frames++,
                        (pendingInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                pending = null;
            }
        }

        @Implementation
        protected void stop() throws IOException {
            // With no track added, the file is only closed and no duration is registered.
            if (track == null) {
                channel.close();
                return;
            }
            // The last sample lasts FRAME_MILLIS: a last sample at 3,000,000 µs gives endUs
            // 3,500,000. With no samples, endUs is 0.
            long endUs = pendingInfo == null ? 0 : pendingInfo.presentationTimeUs + FRAME_MILLIS * 1000;
            write(endUs);
            mp4.finish();
            channel.close();
            // Registers endUs in milliseconds (3,500 for the example above) as the duration for
            // this file's URI, so a media retriever opened on the file reads it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(new File(path))), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(endUs / 1000));
        }

        /**
         * stop has already closed the channel, so release has nothing left to do.
         */
        @Implementation
        protected void release() {
        }
    }
}
