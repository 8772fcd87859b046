package com.zalrotia.streamingV2.encoder.input.audio;

import com.zalrotia.streamingV2.encoder.Frame;

/**
 * Receives the PCM a MicrophoneManager reads.
 */
public interface GetMicrophoneData {
    void inputPCMData(Frame frame);
}
