package com.zalrotia.streamingV2.encoder.input.audio;

/**
 * SYNC: the audio encoder reads the microphone when it has room. ASYNC: the microphone reads on
 * its own thread and pushes to the encoder.
 */
public enum MicrophoneMode {
    SYNC, ASYNC
}
