/*
 * Immutable summary of a video speed test, built through the nested Builder because the
 * constructor is private. The packet-loss ratio is not passed in but derived once at construction
 * from the lost and sent counts.
 */
package com.zalrotia.sdk.activities.speedtest;

public class LvgSpeedTestResult {

  /**
   * Bits per second, as the label in toString says.
   */
  public final long videoBandwidth;
  public final long videoBytes;
  public final long videoPacketsLost;
  public final long videoPacketsSent;
  public final double videoPLRatio;

  private LvgSpeedTestResult(long videoBandwidth, long videoPacketsLost, long videoPacketsSent, long videoBytes) {
    this.videoBandwidth = videoBandwidth;
    this.videoPacketsLost = videoPacketsLost;
    this.videoPacketsSent = videoPacketsSent;
    this.videoBytes = videoBytes;
    // Guards against dividing by zero when no packets were sent; the ratio then stays 0.
    if (videoPacketsSent > 0) {
      // This is lost divided by sent, e.g. 1000 sent and 10 lost gives 0.01, like the
      // lost-over-sent ratio computed in WebRTCSpeedTest.
      this.videoPLRatio = ((double)videoPacketsLost) / videoPacketsSent;
    } else {
      this.videoPLRatio = 0;
    }

  }

  @Override
  public String toString() {
    // Prints every field except videoPacketsSent, which shows up only through the ratio.
    return "Video bandwidth (bps): " + videoBandwidth
          + " Video Bytes sent: " + videoBytes
          + " Video packet lost: " + videoPacketsLost
          + " Video packet loss ratio: " + videoPLRatio;
  }

  /**
   * Unset fields stay 0, so a result built without videoPacketsSent gets a ratio of 0. The static
   * method named Builder is only a factory, and each setter returns this so calls can be chained
   * before build().
   */
  public static final class Builder {
    public long videoBandwidth;
    public long videoPacketsLost;
    public long videoPacketsSent;
    public long videoBytes;

    public static Builder Builder() {
      return new Builder();
    }
    public Builder videoBandwidth(long videoBandwidth) {
      this.videoBandwidth = videoBandwidth;
      return this;
    }

    public Builder videoPacketsLost(long videoPacketsLost) {
      this.videoPacketsLost = videoPacketsLost;
      return this;
    }

    public Builder videoPacketsSent(long videoPacketsSent) {
      this.videoPacketsSent = videoPacketsSent;
      return this;
    }

    public Builder videoBytes(long videoBytes) {
      this.videoBytes = videoBytes;
      return this;
    }

    public LvgSpeedTestResult build() {
      return new LvgSpeedTestResult(videoBandwidth, videoPacketsLost, videoPacketsSent, videoBytes);
    }
  }
}
