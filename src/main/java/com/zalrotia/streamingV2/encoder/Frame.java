package com.zalrotia.streamingV2.encoder;

/**
 * A chunk of raw PCM audio: size bytes of buffer from offset.
 */
public class Frame {
    private final byte[] buffer;
    private final int offset;
    private final int size;

    public Frame(byte[] buffer, int offset, int size) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
