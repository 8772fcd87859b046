package com.zalrotia.streamingV2.rtplibrary.network;

/**
 * Holds the one listener that the stream's sender reports its progress to.
 */
public class VideoStreamBandwidth {

    /**
     * What a stream sender reports.
     */
    public interface OnStreamListener {
        /**
         * The sender's state; 2 when frames are being sent.
         */
        void startSendFrame(int state);

        /**
         * Bytes sent so far and for how long, in milliseconds.
         */
        void sendTCPData(long data, long duration);

        void stopStream();

        void networkTCPTimeOut();
    }

    private static final VideoStreamBandwidth INSTANCE = new VideoStreamBandwidth();
    private OnStreamListener listener;

    public static VideoStreamBandwidth getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the listener there was.
     */
    public synchronized void register(OnStreamListener listener) {
        this.listener = listener;
    }

    public synchronized void unregister() {
        listener = null;
    }

    public synchronized OnStreamListener getListener() {
        return listener;
    }
}
