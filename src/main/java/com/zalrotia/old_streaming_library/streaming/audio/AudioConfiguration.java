package com.zalrotia.old_streaming_library.streaming.audio;

/**
 * Audio settings of a recording: sampling rate in Hz and bit rate in bit/s.
 */
public class AudioConfiguration {

    public final int samplingRate;
    public final int bitRate;

    public AudioConfiguration(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AudioConfiguration
                && samplingRate == ((AudioConfiguration) obj).samplingRate
                && bitRate == ((AudioConfiguration) obj).bitRate;
    }

    @Override
    public int hashCode() {
        // Equal configurations give equal hashes, as equals requires. An overflow only wraps and
        // never throws.
        return 31 * samplingRate + bitRate;
    }
}
