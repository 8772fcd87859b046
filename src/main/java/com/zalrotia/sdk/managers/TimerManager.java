/*
 * Counts elapsed time in one-second ticks and pushes each value to an IOnTimer listener. Each
 * start appends a new session entry to durations, a java.util.Timer adds 1000 ms to the newest
 * entry every second, and getValue sums all entries. Total time therefore accumulates across stop
 * and start until prepare clears the list. The listener must be set before start.
 */
package com.zalrotia.sdk.managers;

import com.zalrotia.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {

  private Timer timer;
  /**
   * One entry per started session, in milliseconds; only the last entry grows.
   */
  private List<Long> durations = new ArrayList<>();
  private IOnTimer iOnTimer;

  public void prepare() {
    Log.d("WebRTC TimeManager prepare");
    durations.clear();
  }

  public void start() {
    Log.d("WebRTC TimeManager started!");
    // A second start while running is ignored, so no new session entry is added.
    if (timer != null) {
      return;
    }

    if (iOnTimer == null) {
      throw new ErrorIOnTimer("Listener for IOnTimer not set");
    }

    durations.add(0L);

    // Fires once immediately with the running total and a session time of 0, one second before the
    // first tick.
    iOnTimer.timer(new TimerMessage(getValue(), 0L));

    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // If prepare cleared the list while the timer runs, ticks do nothing.
        if (durations.size() <= 0) {
          return;
        }

        // With durations [3000, 0], the first tick gives [3000, 1000], so the message carries a
        // total of 4000 and a session of 1000.
        long duration = durations.get(durations.size() - 1) + 1000;
        durations.set(durations.size() - 1, duration);
        iOnTimer.timer(new TimerMessage(getValue(), duration));
      }
    }, 1000, 1000);
  }

  public void stop() {
    Log.e("WebRTC TimeManager stopped!");
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  public long stopAndGetValue() {
    stop();
    return getValue();
  }

  public synchronized Long getValue() {
    long value = 0;
    for (long duration : durations) {
      value += duration;
    }
    return value;
  }

  public void setOnTimer(IOnTimer iOnTimer) {
    Log.d("WebRTC TimeManager setOnTimer");
    this.iOnTimer = iOnTimer;
  }

  public interface IOnTimer {
    void timer(TimerMessage timerMessage);
  }

  public static class TimerMessage {
    public String durationStr;
    public long duration;
    public int seconds;
    public int minutes;
    public long sessionDuration;

    private String getTimerValue(long value) {
      // 125 000 ms gives 125 s, which is 2 minutes and 5 seconds, formatted "02:05"; minutes are
      // not capped, so an hour shows as "60:00".
      int seconds = (int) (value / 1000);
      int minutes = seconds / 60;
      seconds = seconds % 60;
      return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    private TimerMessage(long duration, long sessionDuration) {
      this.sessionDuration = sessionDuration;
      this.duration = duration;
      this.durationStr = getTimerValue(duration);
      // Unlike the string, seconds holds the whole total (125 in the example above), not the
      // remainder after minutes.
      this.seconds = (int) (this.duration / 1000);
      this.minutes = seconds / 60;
    }
  }

  private static class ErrorIOnTimer extends Error {
    public ErrorIOnTimer(String message) {
      super(message);
    }
  }

  private static class ErrorTimerIsStarted extends Error {
    public ErrorTimerIsStarted(String message) {
      super(message);
    }
  }
}
