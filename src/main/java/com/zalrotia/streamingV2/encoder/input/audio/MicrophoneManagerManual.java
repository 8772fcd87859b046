package com.zalrotia.streamingV2.encoder.input.audio;

import com.zalrotia.streamingV2.encoder.audio.AudioEncoder;

/**
 * A microphone read by its consumer: start() only starts recording, and the audio encoder reads
 * each buffer through getGetFrame() when it has room.
 */
public class MicrophoneManagerManual extends MicrophoneManager {

    public MicrophoneManagerManual() {
        super(null);
    }

    @Override
    public void start() {
        startRecording();
    }

    public AudioEncoder.GetFrame getGetFrame() {
        return this::read;
    }
}
