/*
 * Models a video record exchanged with the backend as JSON through Gson. Each @Expose field maps
 * to the snake_case key in its @SerializedName, or to its own name when it has none. Two static
 * factories fill a new record from app-wide state: create sets fields through setters, and
 * getVideoWithCurrentQuality goes through the nested Builder, which copies its values into a fresh
 * Video on build. Both read the current video quality, location and network details, and both call
 * NetworkStateHelper.updateNetworkState before reading the carrier and network type. Duration
 * getters scale stored doubles by 1000 and truncate them to long.
 */
package restmodule.models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.helpers.NetworkStateHelper;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.opentok.android.Publisher;

import java.util.Locale;

import restmodule.models.webrtc.remote.RemoteActivationStateResponse;

public class Video {
    /**
     * Streaming server address from the settings JSON object; either part may be null when its key
     * is absent, which is what isSettingValid checks.
     */
    public class Settings{
        @Expose
        @SerializedName("streaming_server_host")
        private String streamingServerHost;
        @Expose
        @SerializedName("streaming_server_port")
        private Integer streamingServerPort;

        public String getStreamingServerHost() {
            return streamingServerHost;
        }

        public Integer getStreamingServerPort() {
            return streamingServerPort;
        }
    }

    /**
     * Public numeric fields that callers read directly; only bitrate, quality and level appear in
     * toString, and latency is not printed.
     */
    public class LatencyData {
        public double bitrate;
        public double latency;
        public double quality;
        public int level;

        /**
         * Turns bitrate into kilobits by multiplying by 8 and dividing by 1000, then rounds: a
         * bitrate of 125000 prints as 1000 kbps. Locale.US fixes the decimal point, so a quality
         * of 0.456 prints as 0.46 and not as 0,46 on comma-decimal locales.
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "bitrate: %d kbps, quality: %.2f,  level: %d",
                    Math.round((bitrate * 8.0) / 1000) , quality, level);
        }
    }
    /**
     * True only when the settings object and both its host and port are non-null; an empty host
     * string still passes because only null is tested.
     */
    public boolean isSettingValid() {
        return settings!= null && settings.streamingServerHost != null && settings.streamingServerPort != null;
    }
    /**
     * Nested server settings; null when the response omits them, so check isSettingValid before
     * reading host or port.
     */
    @Expose
    @SerializedName("settings")
    private Settings settings;

    /**
     * Remote activation state as parsed from the response; null when absent, and replaceable after
     * parsing through the setter.
     */
    @Expose
    @SerializedName("remote_activation")
    private RemoteActivationStateResponse remoteActivation;

    public RemoteActivationStateResponse getRemoteActivation() {
        return remoteActivation;
    }

    public void setRemoteActivation(RemoteActivationStateResponse remoteActivation) {
        this.remoteActivation = remoteActivation;
    }

    /**
     * Scales the stored double by 1000 and truncates toward zero: 12.3456 becomes 12345.
     */
    public long getTotalDuration() {
        return (long)(totalDuration * 1000);
    }

    /**
     * Stored as the raw double; only Gson or Builder.withTotalDuration can set it, because Video
     * has no setter for it.
     */
    @Expose
    @SerializedName("total_duration")
    private double totalDuration;

    @Expose
    @SerializedName("id")
    private Integer id;

    /**
     * Public and assigned directly by Builder.build; null when the response has no latency_data.
     */
    @Expose
    @SerializedName("latency_data")
    public LatencyData latencyData;

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    /**
     * Readable from outside but settable only by Gson or Builder.withWowzaLatency, because Video
     * has no setter for it.
     */
    @Expose
    @SerializedName("wowza_latency")
    private double wowzaLatency;

    public double getWowzaLatency() {
        return wowzaLatency;
    }

    @Expose
    @SerializedName("uuid_hash")
    private String videoUUID;
    @Expose
    @SerializedName("demonstration_id")
    private Integer demonstrationId;
    @Expose
    private String state;
    @Expose
    private String latitude;
    @Expose
    private String longitude;
    @Expose
    private Integer width;
    @Expose
    private Integer height;
    @Expose
    @SerializedName("avg_fps")
    private Integer avgFps;
    @Expose
    @SerializedName("avg_quality")
    private String avgQuality;
    @Expose
    @SerializedName("file_checksum")
    private String fileChecksum;
    @Expose
    @SerializedName("file_size")
    private Integer fileSize;
    @Expose
    @SerializedName("video_bitrate")
    private Integer videoBitrate;
    @Expose
    @SerializedName("audio_channels")
    private Integer audioChannels;
    @Expose
    @SerializedName("audio_bitrate")
    private Integer audioBitrate;
    @Expose
    @SerializedName("audio_recording_status")
    private String audioRecordingStatus;
    @Expose
    @SerializedName("network_type")
    private String networkType;
    @Expose
    @SerializedName("network_carrier")
    private String networkCarrier;
    @Expose
    @SerializedName("ip_address")
    private String ipAddress;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;
    @Expose
    @SerializedName("video_bandwidth_level")
    private String videoBandwidthLevel;
    /**
     * These three upload values use uploading_* JSON keys but are reached through getAwsKey,
     * getAwsPolicy, getAwsSignature and their matching setters.
     */
    @Expose
    @SerializedName("uploading_key")
    private String key;
    @Expose
    @SerializedName("uploading_policy")
    private String policy;
    @Expose
    @SerializedName("uploading_signature")
    private String signature;
    /**
     * Primitive server totals hold 0 until they are set, so a 0 here cannot be told apart from a
     * value that was never filled.
     */
    @Expose
    @SerializedName("total_size")
    private int serverTotalSize;
    @Expose
    @SerializedName("total_frames")
    private int serverTotalFrames;
    /**
     * Same scaling as total_duration: the setter takes the raw double, and
     * getServerAdjustedDuration returns it times 1000, truncated to long.
     */
    @SerializedName("adjusted_duration")
    @Expose
    private double serverAdjustedDuration;
    private long createDate;

    public int getServerTotalSize() {
        return serverTotalSize;
    }

    public void setServerTotalSize(int serverTotalSize) {
        this.serverTotalSize = serverTotalSize;
    }

    public int getServerTotalFrames() {
        return serverTotalFrames;
    }

    public void setServerTotalFrames(int serverTotalFrames) {
        this.serverTotalFrames = serverTotalFrames;
    }

    /**
     * For example, 2.5 returns 2500; a negative value truncates toward zero, so -0.0015 gives -1.
     */
    public long getServerAdjustedDuration() {
        return (long)(serverAdjustedDuration * 1000);
    }

    public void setServerAdjustedDuration(double serverAdjustedDuration) {
        this.serverAdjustedDuration = serverAdjustedDuration;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getAvgFps() {
        return avgFps;
    }

    public void setAvgFps(Integer avgFps) {
        this.avgFps = avgFps;
    }

    public String getAvgQuality() {
        return avgQuality;
    }

    public void setAvgQuality(String avgQuality) {
        this.avgQuality = avgQuality;
    }

    public String getFileChecksum() {
        return fileChecksum;
    }

    public void setFileChecksum(String fileChecksum) {
        this.fileChecksum = fileChecksum;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(Integer videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public Integer getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(Integer audioChannels) {
        this.audioChannels = audioChannels;
    }

    public Integer getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(Integer audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public String getAudioRecordingStatus() {
        return audioRecordingStatus;
    }

    public void setAudioRecordingStatus(String audioRecordingStatus) {
        this.audioRecordingStatus = audioRecordingStatus;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public void setNetworkCarrier(String networkCarrier) {
        this.networkCarrier = networkCarrier;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getAwsKey() {
        return key;
    }

    public void setAwsKey(String key) {
        this.key = key;
    }

    public String getAwsPolicy() {
        return policy;
    }

    public void setAwsPolicy(String policy) {
        this.policy = policy;
    }

    public String getAwsSignature() {
        return signature;
    }

    public void setAwsSignature(String signature) {
        this.signature = signature;
    }

    public String getVideoBandwidthLevel() {
        return videoBandwidthLevel;
    }

    public void setVideoBandwidthLevel(String videoBandwidthLevel) {
        this.videoBandwidthLevel = videoBandwidthLevel;
    }

    /**
     * Builds a record for a demonstration from current app state. Resolution string, fps, width
     * and height come from the singleton's current Quality. The bandwidth level is the stream
     * quality mode's name, lower-cased with the default locale, and the audio status is stored as
     * the string form of its status value.
     */
    public static Video create(Integer demonstrationId, StreamQualityMode videoQualityMode) {
        // Expects the singleton to hold a quality, because its fields are read below without a
        // null check.
        Quality videoQuality = CommonSingleton.getInstance().getVideoQuality();

        Video video = new Video();
        video.setDemonstrationId(demonstrationId);
        video.setAvgQuality(videoQuality.getResolution());
        video.setAvgFps(videoQuality.fps);
        video.setWidth(videoQuality.width);
        video.setHeight(videoQuality.height);
        video.setVideoBandwidthLevel(CommonSingleton.getInstance().getStreamQualityMode().getModeName().toLowerCase());
        video.setAudioRecordingStatus(String.valueOf(CommonSingleton.getInstance().getOnlineAudioStatus().getStatus()));

        // Latitude and longitude stay null when no location is known; otherwise String.valueOf
        // stores them as decimal strings.
        Location loc = LvgLocationManager.getCurrentLocation();
        if (loc != null) {
            video.setLatitude(String.valueOf(loc.getLatitude()));
            video.setLongitude(String.valueOf(loc.getLongitude()));
        }

        // Runs before the carrier and network type are read, in the same order that
        // getVideoWithCurrentQuality uses.
        NetworkStateHelper.updateNetworkState();
        video.setNetworkCarrier(CommonSingleton.getNetworkInfo().getCellularProvider());
        video.setNetworkType(CommonSingleton.getNetworkInfo().getCurrentNetworkType());
        return video;
    }

    /**
     * Builds a record from current state with no demonstration id, bandwidth level or audio
     * status. An avgFps of 0 falls back to the quality's own fps: passing 0 with a 30 fps quality
     * stores 30, and passing 24 stores 24. avgQuality is HD only when the camera capture
     * resolution is HIGH and MD for any other value, unlike create, which stores the quality's
     * resolution string.
     */
    public static Video getVideoWithCurrentQuality(int avgFps) {
        Quality videoQuality = CommonSingleton.getInstance().getVideoQuality();
        // A null location leaves both coordinates null in the builder; otherwise each is turned
        // into a string by concatenation.
        Location loc = LvgLocationManager.getCurrentLocation();
        NetworkStateHelper.updateNetworkState();
        return new Builder()
                .withNetworkCarrier(CommonSingleton.getNetworkInfo().getCellularProvider())
                .withNetworkType(CommonSingleton.getNetworkInfo().getCurrentNetworkType())
                .withWidth(videoQuality.width)
                .withHeight(videoQuality.height)
                .withAvgFps(avgFps == 0 ? videoQuality.fps : avgFps)
                .withAvgQuality(CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution() == Publisher.CameraCaptureResolution.HIGH  ?
                        "HD" :
                        "MD")
                .withLatitude(loc == null ? null : loc.getLatitude() + "")
                .withLongitude(loc == null ? null : loc.getLongitude() + "").build();

    }

    /**
     * Fluent builder that mirrors Video's fields; each with method stores one value and returns
     * this for chaining. Unset fields keep Java defaults, null for objects and 0 for primitives.
     * Because it is nested, it can write Video's private fields that have no setter.
     */
    public static final class Builder {
        private Settings settings;
        private RemoteActivationStateResponse remoteActivation;
        private Integer id;
        private String videoUUID;
        private Integer demonstrationId;
        private String state;
        private String latitude;
        private String longitude;
        private Integer width;
        private Integer height;
        private Integer avgFps;
        private String avgQuality;
        private String fileChecksum;
        private Integer fileSize;
        private Integer videoBitrate;
        private String videoBandwidthLevel;
        private Integer audioChannels;
        private Integer audioBitrate;
        private String audioRecordingStatus;
        private String networkType;
        private String networkCarrier;
        private String ipAddress;
        private String createdAt;
        private String updatedAt;
        private int serverTotalSize;
        private int serverTotalFrames;
        private double serverAdjustedDuration;
        private double totalDuration;
        private double wowzaLatency;
        public LatencyData latencyData;
        private String key;
        private String policy;
        private String signature;
        private long createDate;

        public Builder() {
        }

        public Builder withSettings(Settings settings) {
            this.settings = settings;
            return this;
        }

        public Builder withRemoteActivation(RemoteActivationStateResponse remoteActivation) {
            this.remoteActivation = remoteActivation;
            return this;
        }

        public Builder withId(Integer id) {
            this.id = id;
            return this;
        }

        public Builder withVideoUUID(String videoUUID) {
            this.videoUUID = videoUUID;
            return this;
        }

        public Builder withDemonstrationId(Integer demonstrationId) {
            this.demonstrationId = demonstrationId;
            return this;
        }

        public Builder withState(String state) {
            this.state = state;
            return this;
        }

        public Builder withLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder withLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder withWidth(Integer width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(Integer height) {
            this.height = height;
            return this;
        }

        public Builder withAvgFps(Integer avgFps) {
            this.avgFps = avgFps;
            return this;
        }

        public Builder withAvgQuality(String avgQuality) {
            this.avgQuality = avgQuality;
            return this;
        }

        public Builder withFileChecksum(String fileChecksum) {
            this.fileChecksum = fileChecksum;
            return this;
        }

        public Builder withFileSize(Integer fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder withVideoBitrate(Integer videoBitrate) {
            this.videoBitrate = videoBitrate;
            return this;
        }

        public Builder withVideoBandwidthLevel(String videoBandwidthLevel) {
            this.videoBandwidthLevel = videoBandwidthLevel;
            return this;
        }

        public Builder withAudioChannels(Integer audioChannels) {
            this.audioChannels = audioChannels;
            return this;
        }

        public Builder withAudioBitrate(Integer audioBitrate) {
            this.audioBitrate = audioBitrate;
            return this;
        }

        public Builder withAudioRecordingStatus(String audioRecordingStatus) {
            this.audioRecordingStatus = audioRecordingStatus;
            return this;
        }

        public Builder withNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder withNetworkCarrier(String networkCarrier) {
            this.networkCarrier = networkCarrier;
            return this;
        }

        public Builder withIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder withCreatedAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder withServerTotalSize(int serverTotalSize) {
            this.serverTotalSize = serverTotalSize;
            return this;
        }

        public Builder withServerTotalFrames(int serverTotalFrames) {
            this.serverTotalFrames = serverTotalFrames;
            return this;
        }

        public Builder withServerAdjustedDuration(double serverAdjustedDuration) {
            this.serverAdjustedDuration = serverAdjustedDuration;
            return this;
        }

        /**
         * Takes the raw double; Video.getTotalDuration later returns it times 1000 as a long.
         */
        public Builder withTotalDuration(double totalDuration) {
            this.totalDuration = totalDuration;
            return this;
        }

        public Builder withWowzaLatency(double wowzaLatency) {
            this.wowzaLatency = wowzaLatency;
            return this;
        }

        public Builder withLatencyData(LatencyData latencyData) {
            this.latencyData = latencyData;
            return this;
        }

        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public Builder withPolicy(String policy) {
            this.policy = policy;
            return this;
        }

        public Builder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder withCreateDate(long createDate) {
            this.createDate = createDate;
            return this;
        }

        /**
         * Creates a new Video on each call, so one builder can yield several records; objects such
         * as settings and latencyData are shared by reference, not copied.
         */
        public Video build() {
            Video video = new Video();
            video.setSettings(settings);
            video.setRemoteActivation(remoteActivation);
            video.setId(id);
            video.setVideoUUID(videoUUID);
            video.setDemonstrationId(demonstrationId);
            video.setState(state);
            video.setLatitude(latitude);
            video.setLongitude(longitude);
            video.setWidth(width);
            video.setHeight(height);
            video.setAvgFps(avgFps);
            video.setAvgQuality(avgQuality);
            video.setFileChecksum(fileChecksum);
            video.setFileSize(fileSize);
            video.setVideoBitrate(videoBitrate);
            video.setVideoBandwidthLevel(videoBandwidthLevel);
            video.setAudioChannels(audioChannels);
            video.setAudioBitrate(audioBitrate);
            video.setAudioRecordingStatus(audioRecordingStatus);
            video.setNetworkType(networkType);
            video.setNetworkCarrier(networkCarrier);
            video.setIpAddress(ipAddress);
            video.setCreatedAt(createdAt);
            video.setUpdatedAt(updatedAt);
            // Primitive values are copied as 0 when their with method was never called.
            video.setServerTotalSize(serverTotalSize);
            video.setServerTotalFrames(serverTotalFrames);
            video.setServerAdjustedDuration(serverAdjustedDuration);
            video.setCreateDate(createDate);
            // Assigned straight to fields: totalDuration and wowzaLatency have no setters and
            // latencyData is public, while key, policy and signature skip the setAws setters.
            video.key = key;
            video.latencyData = latencyData;
            video.signature = signature;
            video.totalDuration = totalDuration;
            video.policy = policy;
            video.wowzaLatency = wowzaLatency;
            return video;
        }
    }
}
