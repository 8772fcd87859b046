/*
 * Holds the video settings for recording, streaming, preview and snapshots, and matches them
 * against the sizes and frame-rate ranges an Android Camera reports. A VideoConfiguration groups
 * four size objects: ScreenSize with a final width and height, StreamConfiguration adding fps and
 * bitrate, and RecorderConfiguration adding an audio setting. The static helpers pick the closest
 * supported stream resolution and the highest preview frame-rate range. The instance methods
 * choose a camera size by width, and the snapshot choice may overwrite the stored snapshot size.
 * Setters return this so calls can be chained.
 */
package com.zalrotia.old_streaming_library.streaming.video;

import android.hardware.Camera;

import com.zalrotia.old_streaming_library.streaming.audio.AudioConfiguration;
import com.zalrotia.sdk.utils.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VideoConfiguration {

    public final static String TAG = "VideoConfiguration";

    /**
     * Static initializers run top to bottom, so these four defaults must stay declared above
     * DEFAULT_VIDEO_QUALITY, which reads them; declared below it, they would still be null when it
     * is built.
     */
    private static ScreenSize SNAPSHOT_SIZE_CONFIGURE = new ScreenSize(320, 240);
    private static ScreenSize PREVIEW_SIZE_CONFIGURE = new ScreenSize(320, 240);
    private static StreamConfiguration STREAM_DEFAULT_CONFIGURE =
                new StreamConfiguration(320, 240, 20, 500000);
    private static RecorderConfiguration RECORDER_DEFAULT_CONFIGURATION =
                new RecorderConfiguration(320, 240, 30, 500000, null);

    /**
     * A configuration for video resolution.
     */
    public final static VideoConfiguration DEFAULT_VIDEO_QUALITY = new VideoConfiguration(
            RECORDER_DEFAULT_CONFIGURATION,
            STREAM_DEFAULT_CONFIGURE,
            PREVIEW_SIZE_CONFIGURE,
            SNAPSHOT_SIZE_CONFIGURE
    );

    private RecorderConfiguration recorderConfiguration = RECORDER_DEFAULT_CONFIGURATION;
    private StreamConfiguration streamConfiguration;
    private ScreenSize previewSize;
    private ScreenSize snapshotSize;

    public VideoConfiguration(RecorderConfiguration recorderConfiguration,
                              StreamConfiguration streamConfiguration,
                              ScreenSize previewSize,
                              ScreenSize snapshotSize) {
        this.recorderConfiguration = recorderConfiguration;
        this.streamConfiguration = streamConfiguration;
        this.snapshotSize = snapshotSize;
        this.previewSize = previewSize;
    }

    /**
     * Equal when stream, preview and snapshot settings match by value; the recorder setting is not
     * compared, and this object's three compared fields must be non-null.
     */
    public boolean equals(VideoConfiguration obj) {
        return  obj != null
                && streamConfiguration.equals(obj.streamConfiguration)
                && previewSize.equals(obj.previewSize)
                && snapshotSize.equals(obj.snapshotSize);
    }

    /**
     * Shallow copy: the new object refers to the same four configuration objects, so later setter
     * calls on either copy do not affect the other.
     */
    public VideoConfiguration clone() {
        return new VideoConfiguration(recorderConfiguration,
                                      streamConfiguration,
                                      previewSize,
                                      snapshotSize);
    }

    /**
     * Returns a copy of the default quality; the given string is not used.
     */
    public static VideoConfiguration parseQuality(String quality) {
        final VideoConfiguration adjustedQuality = DEFAULT_VIDEO_QUALITY.clone();
        return adjustedQuality;
    }

    /**
     * Bitrate uses integer division, so the default gives "320x240 px, 20 fps, 500 kbps".
     */
    public String toString() {
        return getStreamConfiguration().width+"x"+getStreamConfiguration().height+" px, "+
                getStreamConfiguration().fps+" fps, "+ getStreamConfiguration().bitrate / 1000 +" kbps";
    }

    /**
     * Returns the requested configuration when a camera size matches it exactly, otherwise the
     * size with the nearest width, carrying the requested fps and bitrate.
     */
    public static StreamConfiguration determineClosestSupportedResolution(List<Camera.Size> resolutions,
                                                                      StreamConfiguration quality) {
        int minDist = Integer.MAX_VALUE;
        // Stays the caller's own object when the list is empty.
        StreamConfiguration closestSupportedQuality = quality;
        String resList = "Supported resolutions: ";
        Camera.Size size;
        for (Iterator<Camera.Size> it = resolutions.iterator(); it.hasNext();) {
            size = it.next();
            resList = resList+size.width+"x"+size.height+(it.hasNext() ? ", " : "");
            // Only width is scored and the height comes from the camera size; with <= the later of
            // equally near sizes wins. Asking 640x480 against 320x240, 640x360, 640x480 gives
            // distances 320, 0, then the exact match stops the loop.
            int dist = Math.abs(quality.width-size.width);
            if (dist <= minDist) {
                minDist = dist;
                closestSupportedQuality = new StreamConfiguration(size.width, size.height,
                        quality.fps, quality.bitrate);
            }
            // An exact match hands back the caller's object itself and ends the search, so later
            // sizes cannot replace it.
            if (quality.width == size.width && quality.height == size.height) {
                closestSupportedQuality = quality;
                break;
            }
        }

        Log.v(TAG,resList);
        // Logs only when the size returned differs from the one requested.
        if (closestSupportedQuality.width != quality.width || closestSupportedQuality.height != quality.height) {
            Log.v(TAG, "Resolution modified: "+quality.width+"x"+quality.height+"->"+closestSupportedQuality.width+"x"+closestSupportedQuality.height);
        }

        return closestSupportedQuality;
    }

    /**
     * Preview fps ranges from the Camera API are scaled by 1000, so the pair returned is in that
     * unit; {0,0} comes back when the list is empty.
     */
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        int[] maxFps = new int[]{0,0};
        String supportedFpsList = "Supported frame rates: ";
        for (Iterator<int[]> it = parameters.getSupportedPreviewFpsRange().iterator(); it.hasNext();) {
            int[] fps = it.next();
            supportedFpsList = supportedFpsList + fps[0]/1000+"-"+fps[1]/1000+"fps"+(it.hasNext()?", ":"");
            // Prefers the higher upper bound, and on a tie the higher lower bound: from
            // [15000,30000] and [30000,30000] the second is kept.
            if (fps[1]> maxFps[1] || (fps[0] > maxFps[0] && fps[1]==maxFps[1])) {
                maxFps = fps;
            }
        }
        Log.v(TAG, supportedFpsList);
        return maxFps;
    }

    /**
     * Sorts the caller's list in place by ascending width, then returns the narrowest size at
     * least as wide as needed, or null when none is wide enough.
     */
    private Camera.Size getOptimalResolutionByWidth(final List<Camera.Size> resolutions,
                                                    ScreenSize needScreenSize) {
        Collections.sort(resolutions, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width > rhs.width)
                    return 1;
                else if (lhs.width < rhs.width)
                    return  -1;
                else
                    return 0;
            }
        });

        Camera.Size optimalResolution = null;
        for (Camera.Size size : resolutions) {
            if (size.width >= needScreenSize.width) {
                optimalResolution = size;
                break;
            }
        }

        return optimalResolution;
    }

    public Camera.Size getOptimalSnapshotResolution(List<Camera.Size> resolutions,
                                                    ScreenSize snapshotConfiguration) {
        // The helper's sort leaves the list ascending by width, so the last entry below is the
        // widest one.
        Camera.Size optimalResolution = getOptimalResolutionByWidth(resolutions, snapshotConfiguration);
        if (optimalResolution == null) {
            // With no size wide enough, falls back to the widest and records it as the new
            // snapshot size; an empty list makes get(-1) throw IndexOutOfBoundsException.
            optimalResolution = resolutions.get(resolutions.size() - 1);
            snapshotSize = new ScreenSize(optimalResolution.width, optimalResolution.height);
        }

        return optimalResolution;
    }

    public Camera.Size getOptimalStreamResolution(List<Camera.Size> resolutions,
                                                  StreamConfiguration streamConfiguration) {

        // An exact width and height match is returned without sorting the list.
        for (Camera.Size size: resolutions) {
            if (streamConfiguration.height == size.height && streamConfiguration.width == size.width)
                return size;
        }

        ScreenSize streamScreenSize = new ScreenSize(streamConfiguration.width, streamConfiguration.height);
        // Otherwise takes the narrowest size at least as wide, which may be null; unlike the
        // snapshot path, the stored stream configuration is not updated.
        return getOptimalResolutionByWidth(resolutions, streamScreenSize);
    }

    public ScreenSize getSnapshotSize() {
        return snapshotSize;
    }

    public VideoConfiguration setSnapshotSize(ScreenSize snapshotConfigure) {
        this.snapshotSize = snapshotConfigure;
        return this;
    }

    public ScreenSize getPreviewSize() {
        return previewSize;
    }

    public VideoConfiguration setPreviewSize(ScreenSize previewSize) {
        this.previewSize = previewSize;
        return this;
    }

    public StreamConfiguration getStreamConfiguration() {
        return streamConfiguration;
    }

    public VideoConfiguration setStreamConfiguration(StreamConfiguration streamConfiguration) {
        this.streamConfiguration = streamConfiguration;
        return this;
    }

    public RecorderConfiguration getRecorderConfiguration() {
        return recorderConfiguration;
    }

    public VideoConfiguration setRecorderConfiguration(RecorderConfiguration recorderConfiguration) {
        this.recorderConfiguration = recorderConfiguration;
        return this;
    }


    /**
     * Stream settings: size plus frame rate and bitrate, compared by value in equals.
     */
    public static class StreamConfiguration extends ScreenSize {

        public final int bitrate;
        public final int fps;

        public StreamConfiguration(int resX, int resY, int framerate, int bitrate) {
            super(resX, resY);
            fps = framerate;
            this.bitrate = bitrate;
        }

        public boolean equals(StreamConfiguration obj) {
            return obj != null
                    && fps == obj.fps
                    && bitrate == obj.bitrate && super.equals(obj);
        }

    }

    /**
     * Recorder settings: stream settings plus an audio configuration, which equals also compares.
     */
    public static class RecorderConfiguration extends StreamConfiguration {

        public AudioConfiguration audioConfiguration;


        public RecorderConfiguration (int width, int height,
                                      int fps, int bitrate,
                                      AudioConfiguration audioConfiguration) {
            super(width, height, fps, bitrate);
            this.audioConfiguration = audioConfiguration;
        }

        public boolean equals(RecorderConfiguration obj) {
            return obj != null
                    && audioConfiguration != null && super.equals(obj)
                    && audioConfiguration.equals(obj.audioConfiguration);

        }

    }

    /**
     * Width and height pair compared by value.
     */
    public static class ScreenSize {

        public final int width;
        public final int height;


        public ScreenSize(int width, int height) {
            this.height = height;
            this.width = width;
        }

        public boolean equals(ScreenSize obj) {
            return obj != null && width == obj.width && height == obj.height;
        }
    }
}
