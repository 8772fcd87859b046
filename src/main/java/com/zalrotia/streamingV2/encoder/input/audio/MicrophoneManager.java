package com.zalrotia.streamingV2.encoder.input.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.zalrotia.streamingV2.encoder.Frame;

import java.util.Arrays;

/**
 * Records 16-bit PCM from the microphone (or, from Android 10, the audio other apps play) and
 * hands each buffer to a GetMicrophoneData on its own thread. Muted, it hands over silence.
 */
public class MicrophoneManager {

    private final GetMicrophoneData getMicrophoneData;
    protected AudioRecord audioRecord;
    private byte[] pcmBuffer;
    private volatile boolean muted;
    protected volatile boolean running;
    private Thread thread;
    private CustomAudioEffect customAudioEffect;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    @SuppressLint("MissingPermission")
    public void createMicrophone(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        int channel = channel(isStereo);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize(sampleRate, channel));
        setUp(echoCanceler, noiseSuppressor, sampleRate, channel);
    }

    @SuppressLint("MissingPermission")
    public void createInternalMicrophone(AudioPlaybackCaptureConfiguration config, int sampleRate, boolean isStereo,
                                         boolean echoCanceler, boolean noiseSuppressor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            createMicrophone(sampleRate, isStereo, echoCanceler, noiseSuppressor);
            return;
        }
        int channel = channel(isStereo);
        audioRecord = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channel)
                        .build())
                .setBufferSizeInBytes(bufferSize(sampleRate, channel))
                .build();
        setUp(echoCanceler, noiseSuppressor, sampleRate, channel);
    }

    private static int channel(boolean isStereo) {
        return isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    private static int bufferSize(int sampleRate, int channel) {
        return Math.max(AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT), 4096);
    }

    private void setUp(boolean echoCanceler, boolean noiseSuppressor, int sampleRate, int channel) {
        pcmBuffer = new byte[bufferSize(sampleRate, channel)];
        int session = audioRecord.getAudioSessionId();
        if (echoCanceler && AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler canceler = AcousticEchoCanceler.create(session);
            if (canceler != null) canceler.setEnabled(true);
        }
        if (noiseSuppressor && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor suppressor = NoiseSuppressor.create(session);
            if (suppressor != null) suppressor.setEnabled(true);
        }
    }

    /**
     * The largest PCM buffer handed over, in bytes.
     */
    public int getMaxInputSize() {
        return pcmBuffer == null ? 0 : pcmBuffer.length;
    }

    public void setCustomAudioEffect(CustomAudioEffect customAudioEffect) {
        this.customAudioEffect = customAudioEffect;
    }

    public void start() {
        startRecording();
        thread = new Thread(() -> {
            while (running) {
                Frame frame = read();
                if (frame != null) {
                    getMicrophoneData.inputPCMData(frame);
                }
            }
        }, "MicrophoneManager");
        thread.start();
    }

    protected void startRecording() {
        if (audioRecord != null) {
            audioRecord.startRecording();
            running = true;
        }
    }

    /**
     * Blocks until the next buffer is read; null when the microphone is stopped or failed.
     */
    protected Frame read() {
        AudioRecord record = audioRecord;
        if (!running || record == null) {
            return null;
        }
        byte[] buffer = new byte[pcmBuffer.length];
        int size = record.read(buffer, 0, buffer.length);
        if (size <= 0) {
            return null;
        }
        if (muted) {
            Arrays.fill(buffer, 0, size, (byte) 0);
        } else if (customAudioEffect != null) {
            customAudioEffect.process(buffer, 0, size);
        }
        return new Frame(buffer, 0, size);
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void mute() {
        muted = true;
    }

    public void unMute() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }
}
