/*
 * Lazily created singleton that, on start, posts a runnable to the main looper with a one-second
 * delay, and on stop cancels that runnable and zeroes its minutes and seconds counters; upTime
 * advances those counters one second at a time.
 */
package com.zalrotia.sdk.voip;

import android.os.Handler;
import android.os.Looper;

public class VoipHeartBeat {

    private static final int DELAY_MILLISECONDS = 1 * 1000;

    private Handler heartBeatHandler;
    private static VoipHeartBeat voipHeartbeat;
    private int minutes = 0;
    private int seconds = 0;

    private VoipHeartBeat() {
    }

    public static VoipHeartBeat getInstance() {
        if (voipHeartbeat == null) {
            voipHeartbeat = new VoipHeartBeat();
        }
        return voipHeartbeat;
    }
    /**
     * Calls stop first, so a restart resets the counters and removes any callback still pending on
     * the previous handler.
     */
    public void start() {
        stop();
        heartBeatHandler = new Handler(Looper.getMainLooper());
        heartBeatHandler.postDelayed(heartBeatRunnable, DELAY_MILLISECONDS);
    }

    public void stop() {
        minutes = 0;
        seconds = 0;
        if (heartBeatHandler != null) {
            heartBeatHandler .removeCallbacks(heartBeatRunnable);
        }
    }

    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };




    /**
     * Seconds roll over at 59. For example, 0:59 becomes 1:00, while 1:05 becomes 1:06.
     */
    private void upTime() {
        if (seconds == 59) {
            minutes++;
            seconds = 0;
        } else
            seconds++;
    }



}
