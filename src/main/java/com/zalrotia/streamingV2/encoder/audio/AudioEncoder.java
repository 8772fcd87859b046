package com.zalrotia.streamingV2.encoder.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zalrotia.streamingV2.encoder.BaseEncoder;
import com.zalrotia.streamingV2.encoder.Frame;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * AAC encoder of 16-bit PCM. The PCM is either pulled from a GetFrame source whenever the encoder
 * has room (setGetFrame), or pushed through inputPCMData.
 */
public class AudioEncoder extends BaseEncoder {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * A source of PCM that blocks until it has a frame.
     */
    public interface GetFrame {
        Frame getInputFrame();
    }

    private final GetAacData getAacData;
    private GetFrame getFrame;
    private final LinkedBlockingQueue<Integer> freeInputBuffers = new LinkedBlockingQueue<>();

    public AudioEncoder(GetAacData getAacData) {
        this.getAacData = getAacData;
    }

    public void setGetFrame(GetFrame getFrame) {
        this.getFrame = getFrame;
    }

    public boolean prepareAudioEncoder(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, isStereo ? 2 : 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        freeInputBuffers.clear();
        return configure(format);
    }

    /**
     * Queues pushed PCM; dropped when the encoder has no free input buffer.
     */
    public void inputPCMData(Frame frame) {
        Integer index = freeInputBuffers.poll();
        if (index != null && isRunning()) {
            queue(index, frame);
        }
    }

    @Override
    public void stop() {
        super.stop();
        freeInputBuffers.clear();
    }

    @Override
    protected void onInputBufferAvailable(int index) {
        if (getFrame == null) {
            freeInputBuffers.offer(index);
            return;
        }
        Frame frame = getFrame.getInputFrame();
        if (frame != null) {
            queue(index, frame);
        } else {
            // No PCM yet (the microphone starts after the encoder): the buffer goes back empty
            // and comes round again.
            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, 0);
        }
    }

    private void queue(int index, Frame frame) {
        MediaCodec codec = this.codec;
        if (codec == null || !isRunning()) return;
        try {
            ByteBuffer input = codec.getInputBuffer(index);
            int size = Math.min(frame.getSize(), input.remaining());
            input.put(frame.getBuffer(), frame.getOffset(), size);
            // The same clock as the frames of a surface, so both tracks share one time base.
            codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
        } catch (IllegalStateException e) {
            if (isRunning()) throw e;
        }
    }

    @Override
    protected void onOutputFormat(MediaFormat mediaFormat) {
        getAacData.onAudioFormat(mediaFormat);
    }

    @Override
    protected void onOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        getAacData.getAacData(buffer, info);
    }
}
