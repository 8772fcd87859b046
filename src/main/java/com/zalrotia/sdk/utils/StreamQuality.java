/*
 * Holds fixed audio and video encoding values and maps each of three quality levels to a filled
 * StreamQualityData. getDetermineQuality picks the resolution, frame rate, bitrates, channel count
 * and codec for the level. StreamQualityData is a plain holder of those values.
 */
package com.zalrotia.sdk.utils;

public class StreamQuality {

  /**
   * Widths and heights pair up as 1280x720, 480x360 and 176x144 in getDetermineQuality.
   */
  public static final class VideoResolution {
    public static final int VIDEO_WIDTH_1280_PX = 1280;
    public static final int VIDEO_WIDTH_480_PX = 480;
    public static final int VIDEO_WIDTH_176_PX = 176;

    public static final int VIDEO_HEIGHT_720_PX = 720;
    public static final int VIDEO_HEIGHT_360_PX = 360;
    public static final int VIDEO_HEIGHT_144_PX = 144;
  }

  /**
   * One video bitrate per quality level, with the highest used for HD_WIFI and the lowest for
   * SD_CELLULAR.
   */
  public static final class VideoBitrate {
    public static final int VIDEO_BITRATE_2000_KBPS = 2000;
    public static final int VIDEO_BITRATE_500_KBPS = 500;
    public static final int VIDEO_BITRATE_56_KBPS = 56;
  }

  /**
   * SD_CELLULAR uses 12, and both Wi-Fi levels use 30.
   */
  public static final class VideoFrameRates {
    public static final int VIDEO_FRAME_RATE_12_FPS = 12;
    public static final int VIDEO_FRAME_RATE_30_FPS = 30;
  }

  /**
   * Audio bitrates by level: 24 for SD_CELLULAR, 128 for SD_WIFI and 192 for HD_WIFI.
   */
  public static final class AudioBitrate {
    public static final int AUDIO_BITRATE_128_KBPS = 128;
    public static final int AUDIO_BITRATE_192_KBPS = 192;
    public static final int AUDIO_BITRATE_24_KBPS = 24;
  }

  /**
   * SD_CELLULAR gets one channel, and the two Wi-Fi levels get two.
   */
  public static final class AudioChannels {
    public static final int AUDIO_CHANNEL_1 = 1;
    public static final int AUDIO_CHANNEL_2 = 2;
  }

  /**
   * Every quality level uses this single codec string.
   */
  public static final class AudioCodecs {
    public static final String AUDIO_CODEC = "AAC-LC";
  }

  public enum StreamQualityEnum{
    SD_CELLULAR, SD_WIFI, HD_WIFI
  }

  /**
   * This is an instance method because StreamQualityData is a non-static inner class and needs an
   * enclosing StreamQuality. A null level returns a holder with every int at 0 and a null codec.
   */
  public StreamQualityData getDetermineQuality(StreamQualityEnum quality) {
    StreamQualityData qualityData = new StreamQualityData();

    if (quality == StreamQualityEnum.SD_CELLULAR) {

      qualityData.setAudioChannel(AudioChannels.AUDIO_CHANNEL_1);
      qualityData.setAudioCodec(AudioCodecs.AUDIO_CODEC);
      qualityData.setAudioBitrate(AudioBitrate.AUDIO_BITRATE_24_KBPS);
      qualityData.setVideoBitrate(VideoBitrate.VIDEO_BITRATE_56_KBPS);
      qualityData.setVideoFrameRate(VideoFrameRates.VIDEO_FRAME_RATE_12_FPS);
      qualityData.setVideoWidth(VideoResolution.VIDEO_WIDTH_176_PX);
      qualityData.setVideoHeight(VideoResolution.VIDEO_HEIGHT_144_PX);

    } else if (quality == StreamQualityEnum.SD_WIFI) {

      qualityData.setAudioChannel(AudioChannels.AUDIO_CHANNEL_2);
      qualityData.setAudioCodec(AudioCodecs.AUDIO_CODEC);
      qualityData.setAudioBitrate(AudioBitrate.AUDIO_BITRATE_128_KBPS);
      qualityData.setVideoBitrate(VideoBitrate.VIDEO_BITRATE_500_KBPS);
      qualityData.setVideoFrameRate(VideoFrameRates.VIDEO_FRAME_RATE_30_FPS);
      qualityData.setVideoWidth(VideoResolution.VIDEO_WIDTH_480_PX);
      qualityData.setVideoHeight(VideoResolution.VIDEO_HEIGHT_360_PX);

    } else if (quality == StreamQualityEnum.HD_WIFI) {

      qualityData.setAudioChannel(AudioChannels.AUDIO_CHANNEL_2);
      qualityData.setAudioCodec(AudioCodecs.AUDIO_CODEC);
      qualityData.setAudioBitrate(AudioBitrate.AUDIO_BITRATE_192_KBPS);
      qualityData.setVideoBitrate(VideoBitrate.VIDEO_BITRATE_2000_KBPS);
      qualityData.setVideoFrameRate(VideoFrameRates.VIDEO_FRAME_RATE_30_FPS);
      qualityData.setVideoWidth(VideoResolution.VIDEO_WIDTH_1280_PX);
      qualityData.setVideoHeight(VideoResolution.VIDEO_HEIGHT_720_PX);
    }

    return qualityData;
  }

  /**
   * Being a non-static inner class, it is created through a StreamQuality instance, as
   * getDetermineQuality does. Its setters store values without checks.
   */
  public class StreamQualityData {

    private int mVideoWidth;
    private int mVideoHeight;

    private int mVideoFrameRate;
    private int mVideoBitrate;

    private int mAudioChannel;
    private int mAudioBitrate;
    private String mAudioCodec;

    public int getVideoWidth() {
      return mVideoWidth;
    }

    public void setVideoWidth(int videoWidth) {
      mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
      return mVideoHeight;
    }

    public void setVideoHeight(int videoHeight) {
      mVideoHeight = videoHeight;
    }

    public int getVideoFrameRate() {
      return mVideoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
      mVideoFrameRate = videoFrameRate;
    }

    public int getVideoBitrate() {
      return mVideoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
      mVideoBitrate = videoBitrate;
    }

    public int getAudioChannel() {
      return mAudioChannel;
    }

    public void setAudioChannel(int audioChannel) {
      mAudioChannel = audioChannel;
    }

    public int getAudioBitrate() {
      return mAudioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
      mAudioBitrate = audioBitrate;
    }

    public String getAudioCodec() {
      return mAudioCodec;
    }

    public void setAudioCodec(String audioCodec) {
      mAudioCodec = audioCodec;
    }
  }
}
