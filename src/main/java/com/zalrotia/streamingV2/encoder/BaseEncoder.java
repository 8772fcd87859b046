/*
 * Subclasses call configure with a format, then start. The codec then calls back on a handler
 * thread of its own, which hands input slots and finished output to the subclass only while
 * running is set. stop clears running and releases the codec and the thread. configure releases
 * any earlier codec first, so the same object can be configured again.
 */
package com.zalrotia.streamingV2.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder run in callback mode on its own thread: subclasses configure it, feed its
 * input and get its encoded output and format.
 */
public abstract class BaseEncoder {
    private static final String TAG = "BaseEncoder";

    protected MediaCodec codec;
    protected CodecUtil.Force force = CodecUtil.Force.FIRST_COMPATIBLE_FOUND;
    private HandlerThread thread;
    /**
     * Written on the caller's thread and read on the codec thread, hence volatile.
     */
    private volatile boolean running;

    public void setForce(CodecUtil.Force force) {
        this.force = force;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Makes a codec of the format's type and configures it for encoding; false when the device
     * has none that accepts the format.
     */
    protected boolean configure(MediaFormat format) {
        // Drops any earlier codec and thread before making new ones.
        release();
        try {
            codec = CodecUtil.createEncoder(format.getString(MediaFormat.KEY_MIME), force);
            thread = new HandlerThread(getClass().getSimpleName());
            thread.start();
            // The callback is set before configure, which MediaCodec needs for callback mode.
            codec.setCallback(callback, new Handler(thread.getLooper()));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "encoder not configured: " + e.getMessage());
            // Leaves codec null, so a later start does nothing.
            release();
            return false;
        }
    }

    public void start() {
        if (codec == null || running) {
            return;
        }
        codec.start();
        running = true;
    }

    public void stop() {
        // Cleared before release so that callbacks still queued on the codec thread are ignored.
        running = false;
        release();
    }

    private void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignore) {
                // never started
            }
            codec.release();
            codec = null;
        }
        if (thread != null) {
            // quitSafely lets messages that are already due run before the thread ends.
            thread.quitSafely();
            thread = null;
        }
    }

    protected abstract void onInputBufferAvailable(int index);

    protected abstract void onOutputFormat(MediaFormat format);

    protected abstract void onOutput(ByteBuffer buffer, MediaCodec.BufferInfo info);

    private final MediaCodec.Callback callback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
            if (running) {
                BaseEncoder.this.onInputBufferAvailable(index);
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo info) {
            if (!running) {
                return;
            }
            ByteBuffer buffer = mediaCodec.getOutputBuffer(index);
            // Codec config data goes to the muxer through the output format instead.
            if (buffer != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // Limits the buffer to the encoded bytes: offset 0 and size 4096 give position 0
                // and limit 4096.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                // The buffer goes back to the codec right after onOutput returns, so subclasses
                // must use or copy its bytes before then.
                onOutput(buffer, info);
            }
            // Released even when skipped, or the codec would run out of output buffers.
            mediaCodec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
            Log.e(TAG, "encoder error: " + e.getMessage());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat format) {
            // Passed on whether or not running is set.
            onOutputFormat(format);
        }
    };
}
