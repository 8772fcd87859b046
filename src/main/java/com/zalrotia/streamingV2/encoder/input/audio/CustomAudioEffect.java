package com.zalrotia.streamingV2.encoder.input.audio;

/**
 * An effect applied to the microphone's PCM before it is encoded.
 */
public abstract class CustomAudioEffect {

    /**
     * Changes size bytes of 16-bit PCM in pcm from offset, in place.
     */
    public abstract void process(byte[] pcm, int offset, int size);
}
