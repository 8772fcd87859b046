/*
 * Sets up a session's video track either for live streaming or for recording to a file.
 * updateOnlineQuality takes the HD_MODE Quality from StreamQualitySettings, hands it to the
 * session together with the snapshot size, and copies the resulting values into the shared Video
 * and app settings. updateOfflineQuality picks a CamcorderProfile and switches the track to
 * MediaRecorder output, using a bitrate taken from server settings when one is given. The static
 * mVideoBitrate is shared across calls, so a server value stays in effect until another one
 * replaces it.
 */
package com.zalrotia.old_streaming_library.helpers.online.quality;

import android.content.Context;
import android.media.CamcorderProfile;

import com.zalrotia.old_streaming_library.streaming.ZalrotiaSession;
import com.zalrotia.old_streaming_library.streaming.ZalrotiaStream;
import com.zalrotia.old_streaming_library.streaming.audio.AudioConfiguration;
import com.zalrotia.old_streaming_library.streaming.video.VideoConfiguration;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.helpers.NetworkStateHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import restmodule.models.Video;

public class StreamQualityHelper {

    /**
     * Starting value of 2000000 for the offline bitrate, used until server settings supply a value
     * other than -1.
     */
    private static int DEFAULT_BITRATE = 2000000;
    /**
     * Because this is static, a bitrate taken from server settings carries over to later offline
     * calls even if the setting later returns -1.
     */
    private static int mVideoBitrate = DEFAULT_BITRATE;

    /**
     * Always returns 0. The stream settings always come from HD_MODE whatever the network state;
     * the network type is only recorded.
     */
    public static int updateOnlineQuality(Context context, ZalrotiaSession session) {
        ConnectionInfo connectionInfo = CommonUtils.getConnectionInfo();
        NetworkStateHelper.updateNetworkState();
        final int snapshotHeight = CommonSingleton.getInstance().getSnapshotHeight();
        final int snapshotWidth = CommonSingleton.getInstance().getSnapshotWidth();
        printToLog("SNAPSHOT RESOLUTION " + snapshotWidth + "x" + snapshotHeight);

        Quality quality = StreamQualitySettings.getInstance().getQuality(StreamQualityMode.HD_MODE);
        CommonSingleton.getNetworkInfo().setCurrentNetworkType(connectionInfo.getmTypeNetwork());
        boolean isDebuggable = CommonSingleton.getDebug().isDebuggable();

        // The track is switched to MediaCodec buffer streaming before the configuration is set.
        session.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIACODEC_BUFFER);
        // The stream and screen sizes both use the Quality's width and height, and the last size
        // is the snapshot size read above.
        session.setVideoQuality(new VideoConfiguration(null,
                new VideoConfiguration.StreamConfiguration(quality.getWidth(), quality.getHeight(), quality.getFps(), quality.getVideoBitrate()),
                new VideoConfiguration.ScreenSize(quality.getWidth(), quality.getHeight()),
                new VideoConfiguration.ScreenSize(snapshotWidth, snapshotHeight)));

        printToLog(quality.toString());
        // Read back from the track after setting, so config holds what the track reports, e.g.
        // "640x480" for HD_MODE as built by StreamQualitySettings.
        String config = session.getVideoTrack().getVideoQuality().getStreamConfiguration().width + "x" +
                session.getVideoTrack().getVideoQuality().getStreamConfiguration().height;

        Video video = CommonSingleton.getInstance().getVideo();
        // The Video record is updated only when one exists, and the changed object is stored back
        // in the singleton.
        if (video != null) {
            video.setAvgFps(quality.getFps());

            video.setHeight(quality.getHeight());
            video.setWidth(quality.getWidth());
            video.setAudioBitrate(quality.getAudioBitrate());
            video.setAudioChannels(quality.getAudioChannels());
            video.setAvgQuality(config);

            CommonSingleton.getInstance().setVideo(video);
        }

        // App settings are updated even when no Video exists. The frame rate is stored as text
        // taken from the track's stream configuration.
        CommonSingleton.getInstance().getAppSetting().setVideoQuality(config);
        CommonSingleton.getInstance().getAppSetting().setFrame(String.valueOf(session.getVideoTrack().getVideoQuality().getStreamConfiguration().fps));

        return 0;
    }

    public static void updateOfflineQuality(Context context, ZalrotiaSession session) {
        // The profile supplies the width, height, frame rate and audio settings for the stream,
        // the recorder and the preview.
        CamcorderProfile profile = getOptimalProfile();
        int bitrate = CommonSingleton.getInstance().getServerSetting().getVideoBitrateOffline();
        // -1 means the server gave no value, and then mVideoBitrate keeps its previous or default
        // value.
        if (bitrate != -1) {
            mVideoBitrate = bitrate;
        }

        final int snapshotHeight = CommonSingleton.getInstance().getSnapshotHeight();
        final int snapshotWidth = CommonSingleton.getInstance().getSnapshotWidth();

        // Starts from the track's current configuration and replaces its stream, snapshot,
        // recorder and preview settings before handing it back to the session.
        VideoConfiguration configuration = session.getVideoTrack().getVideoQuality();
        configuration.setStreamConfiguration(new VideoConfiguration.StreamConfiguration(
                profile.videoFrameWidth,
                profile.videoFrameHeight,
                profile.videoFrameRate,
                mVideoBitrate));
        configuration.setSnapshotSize(new VideoConfiguration.ScreenSize(snapshotWidth, snapshotHeight));
        // Recorder audio comes from the profile's sample rate and audio bitrate, not from a
        // Quality.
        configuration.setRecorderConfiguration(new VideoConfiguration.RecorderConfiguration(profile.videoFrameWidth,
                profile.videoFrameHeight,
                profile.videoFrameRate,
                mVideoBitrate,
                new AudioConfiguration(profile.audioSampleRate,
                        profile.audioBitRate)));
        configuration.setPreviewSize(new VideoConfiguration.ScreenSize(profile.videoFrameWidth, profile.videoFrameHeight));

        printToLog("video recorder resolution: " + configuration.getRecorderConfiguration().width + "x" + configuration.getRecorderConfiguration().height);
        printToLog("video recorder fps: " + configuration.getRecorderConfiguration().fps);
        printToLog("video recorder bitrate: " + configuration.getRecorderConfiguration().bitrate);
        printToLog("Snapshot: " + configuration.getRecorderConfiguration().width + "x" + configuration.getRecorderConfiguration().height);
        printToLog("Preview: " + configuration.getPreviewSize().width + "x" + configuration.getPreviewSize().height);

        // The method is switched to MediaRecorder file output before the configuration is set.
        session.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIARECORDER_TO_FILE);
        session.setVideoQuality(configuration);
    }

    /**
     * Prefers 480p, then 720p, then QUALITY_HIGH. For example, a device without a 480p profile but
     * with a 720p profile gets 720p.
     */
    public static CamcorderProfile getOptimalProfile() {
        int quality = CamcorderProfile.QUALITY_480P;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            quality = CamcorderProfile.QUALITY_480P;
            return CamcorderProfile.get(quality);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            quality = CamcorderProfile.QUALITY_720P;
            return CamcorderProfile.get(quality);
        }
        return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    }

    /**
     * Tries 1080p, 720p and 480p in turn, otherwise QUALITY_LOW. A device with only 720p and 480p
     * gets 720p.
     */
    public static CamcorderProfile getHighestProfile() {
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else {
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                } else
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }
    }


    /**
     * All configuration messages share one tag so they can be filtered together.
     */
    private static void printToLog(String message) {
        Log.v("LVG_CONFIGURED_SETTINGS", message);
    }
}
