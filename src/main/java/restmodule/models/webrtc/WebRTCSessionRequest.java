/*
 * Holds the JSON body that asks for a WebRTC session: demonstration, video, a separate-streams
 * flag and the participant list. New instances come only from the nested Builder, because the
 * constructor is private; the setters then allow later edits. toString renders the body through
 * BaseModel's shared Gson, so the output uses the serialized key names.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.Video;

public class WebRTCSessionRequest {

    @SerializedName("demonstration")
    @Expose
    private Demonstration demonstration;

    @SerializedName("video")
    @Expose
    private Video video;

    @SerializedName("separate_streams")
    @Expose
    private boolean isSeparateStreams;

    /**
     * The JSON key is "participants" whatever the Java field is called, so renaming the field does
     * not change the wire format.
     */
    @SerializedName("participants")
    @Expose
    private List<WebRTCParticipant> WebRTCParticipants;

    private WebRTCSessionRequest(Demonstration demonstration, Video video,
                                 List<WebRTCParticipant> participants, boolean isSeparateStreams) {
        this.demonstration = demonstration;
        this.video = video;
        this.isSeparateStreams = isSeparateStreams;
        // The given list reference is stored as is, so later changes to that list show up in this
        // request.
        this.WebRTCParticipants = participants;
    }

    public Demonstration getDemonstration() {
        return demonstration;
    }

    public void setDemonstration(Demonstration demonstration) {
        this.demonstration = demonstration;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public boolean isSeparateStreams() {
        return isSeparateStreams;
    }

    public void setSeparateStreams(boolean separateStreams) {
        isSeparateStreams = separateStreams;
    }

    public List<WebRTCParticipant> getWebRTCParticipants() {
        return WebRTCParticipants;
    }

    public void setWebRTCParticipants(List<WebRTCParticipant> participants) {
        this.WebRTCParticipants = participants;
    }

    @Override
    public String toString() {
        return BaseModel.getGson().toJson(this, new TypeToken<WebRTCSessionRequest>() {
        }.getType());
    }

    public static class Builder {

        private Demonstration demonstration;
        private Video video;
        private List<WebRTCParticipant> webRTCParticipants;
        /**
         * Boxed so that "never set" can be told apart from false. build() maps null to false: no
         * setSeparateStreams call gives false, and setSeparateStreams(true) gives true.
         */
        private Boolean isSeparateStreams = null;

        public Builder() {
        }

        public Builder setDemonstration(Demonstration demonstration) {
            this.demonstration = demonstration;
            return this;
        }

        public Builder setVideo(Video video) {
            this.video = video;
            return this;
        }

        public Builder setWebRTCParticipants(List<WebRTCParticipant> webRTCParticipants) {
            this.webRTCParticipants = webRTCParticipants;
            return this;
        }

        public Builder setSeparateStreams(boolean separateStreams) {
            isSeparateStreams = separateStreams;
            return this;
        }

        public WebRTCSessionRequest build() {
            // Fields that were never set reach the request as null, and no check is made that any
            // of them is present.
            return new WebRTCSessionRequest(demonstration, video, webRTCParticipants,
                    isSeparateStreams != null && isSeparateStreams);
        }
    }
}
