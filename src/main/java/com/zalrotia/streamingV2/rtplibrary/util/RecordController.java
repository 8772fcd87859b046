package com.zalrotia.streamingV2.rtplibrary.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.zalrotia.sdk.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded video and audio to an MP4 file. The file starts at the first video key frame after
 * startRecord once the video format is known; the audio track is in it when the audio format was
 * known by then. Time spent paused is left out.
 */
public class RecordController {
    private static final String TAG = "RecordController";

    public enum Status {
        STARTED, RECORDING, PAUSED, STOPPED
    }

    public interface Listener {
        void onStatusChange(Status status);
    }

    private Status status = Status.STOPPED;
    private Listener listener;
    private MediaMuxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private long firstTimeUs;
    private long pausedTotalUs;
    private long pauseStartUs;
    private long lastVideoUs;
    private long lastAudioUs;

    public synchronized void startRecord(String path, Listener listener) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.listener = listener;
        videoTrack = -1;
        audioTrack = -1;
        pausedTotalUs = 0;
        lastVideoUs = 0;
        lastAudioUs = 0;
        setStatus(Status.STARTED);
    }

    /**
     * Closes the file; one that never got a key frame is left empty.
     */
    public synchronized void stopRecord() {
        if (muxer != null) {
            try {
                if (videoTrack >= 0) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "muxer stop failed: " + e.getMessage());
            }
            muxer.release();
            muxer = null;
        }
        videoTrack = -1;
        audioTrack = -1;
        if (status != Status.STOPPED) {
            setStatus(Status.STOPPED);
        }
    }

    public synchronized void pauseRecord() {
        if (status == Status.RECORDING) {
            pauseStartUs = System.nanoTime() / 1000;
            setStatus(Status.PAUSED);
        }
    }

    public synchronized void resumeRecord() {
        if (status == Status.PAUSED) {
            pausedTotalUs += System.nanoTime() / 1000 - pauseStartUs;
            setStatus(Status.RECORDING);
        }
    }

    public synchronized Status getStatus() {
        return status;
    }

    /**
     * Started and not stopped (also while paused or waiting for the first key frame).
     */
    public synchronized boolean isRunning() {
        return status != Status.STOPPED;
    }

    /**
     * Writing to the file.
     */
    public synchronized boolean isRecording() {
        return status == Status.RECORDING;
    }

    public synchronized void setVideoFormat(MediaFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public synchronized void setAudioFormat(MediaFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    /**
     * Forgets the formats, for encoders that will report new ones.
     */
    public synchronized void resetFormats() {
        videoFormat = null;
        audioFormat = null;
    }

    public synchronized void recordVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (status == Status.STARTED && videoFormat != null
                && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            videoTrack = muxer.addTrack(videoFormat);
            if (audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            muxer.start();
            firstTimeUs = info.presentationTimeUs;
            setStatus(Status.RECORDING);
        }
        if (status == Status.RECORDING) {
            lastVideoUs = write(videoTrack, buffer, info, lastVideoUs);
        }
    }

    public synchronized void recordAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (status == Status.RECORDING && audioTrack >= 0) {
            lastAudioUs = write(audioTrack, buffer, info, lastAudioUs);
        }
    }

    /**
     * Writes a sample at its time from the start less the paused time; a sample from before the
     * start, or not after the track's last one, is dropped. Returns the track's last time.
     */
    private long write(int track, ByteBuffer buffer, MediaCodec.BufferInfo info, long lastUs) {
        long timeUs = info.presentationTimeUs - firstTimeUs - pausedTotalUs;
        if (timeUs < 0 || (timeUs <= lastUs && lastUs > 0)) {
            return lastUs;
        }
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        out.set(info.offset, info.size, timeUs, info.flags);
        muxer.writeSampleData(track, buffer, out);
        return timeUs;
    }

    private void setStatus(Status status) {
        this.status = status;
        if (listener != null) {
            listener.onStatusChange(status);
        }
    }
}
