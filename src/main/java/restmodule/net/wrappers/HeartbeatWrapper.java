/*
 * Combines a heartbeat, a video and a remote activation request into one JSON object, each under
 * its own serialized name. The nested Builder collects any subset of the three parts, and build
 * copies them into a new wrapper.
 */
package restmodule.net.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.Video;
import restmodule.models.heartbeat.Heartbeat;
import restmodule.models.webrtc.remote.RemoteActivationRequest;

/**
 * Wrapper of objects into one heartbeat JSON object.
 */
public class HeartbeatWrapper {

    @Expose
    @SerializedName("heartbeat")
    private Heartbeat heartbeat;

    @Expose
    @SerializedName("video")
    private Video video;

    @Expose
    @SerializedName("remote_activation")
    private RemoteActivationRequest remoteActivation;

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public RemoteActivationRequest getRemoteActivation() {
        return remoteActivation;
    }

    public void setRemoteActivation(RemoteActivationRequest remoteActivation) {
        this.remoteActivation = remoteActivation;
    }

    /**
     * Parts that are never passed in stay null in the built wrapper. The builder keeps its values
     * after build, so reusing it yields more wrappers that share the same part objects.
     */
    public static final class Builder {

        private Heartbeat heartbeat;
        private Video video;
        private RemoteActivationRequest remoteActivation;

        public Builder withHeartbeat(Heartbeat heartbeat) {
            this.heartbeat = heartbeat;
            return this;
        }

        public Builder withVideo(Video video) {
            this.video = video;
            return this;
        }

        public Builder withRemoteActivation(RemoteActivationRequest remoteActivation) {
            this.remoteActivation = remoteActivation;
            return this;
        }

        /**
         * Each call makes a new wrapper. Later with-calls on the builder do not change wrappers
         * that were already built.
         */
        public HeartbeatWrapper build() {
            HeartbeatWrapper wrapper = new HeartbeatWrapper();
            wrapper.setHeartbeat(heartbeat);
            wrapper.setVideo(video);
            wrapper.setRemoteActivation(remoteActivation);
            return wrapper;
        }

    }
}
