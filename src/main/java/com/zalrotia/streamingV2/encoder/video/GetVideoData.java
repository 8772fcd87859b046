package com.zalrotia.streamingV2.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Receives the encoded video of a VideoEncoder.
 */
public interface GetVideoData {

    /**
     * H.264 parameter sets, at each format change.
     */
    void onSpsPps(ByteBuffer sps, ByteBuffer pps);

    /**
     * H.265 parameter sets.
     */
    void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

    void onVideoFormat(MediaFormat mediaFormat);
}
