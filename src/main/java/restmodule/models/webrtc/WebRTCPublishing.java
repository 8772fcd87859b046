/*
 * Holds the JSON bodies for publishing to a video. Request comes prefilled with a publisher
 * participant that has video on, and Response receives the server's record. Both render as JSON in
 * toString through the shared Gson from BaseModel.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

import restmodule.models.BaseModel;

public class WebRTCPublishing {

    public static class Request {

        @SerializedName("participant")
        public WebRTCParticipant participant;

        @SerializedName("video_id")
        public int videoId;

        /**
         * Each Request gets its own new participant, and its phone and times stay null.
         */
        public Request(int videoId) {
            this.videoId = videoId;
            participant = new WebRTCParticipant();
            participant.setRole(WebRTCRoles.ROLE_PUBLISHER);
            participant.setVideo(true);
        }

        @Override
        public String toString() {
            // The anonymous TypeToken subclass hands Gson the exact Request type rather than
            // relying on the runtime class.
            return BaseModel.getGson().toJson(this, new TypeToken<Request>() {
            }.getType());
        }
    }

    public static class Response {

        @SerializedName("id")
        public int id;
        @SerializedName("role")
        public String role;
        @SerializedName("video")
        public boolean isVideo;
        /**
         * Turning these strings into Date depends on the date handling set up in BaseModel's Gson.
         */
        @SerializedName("started_at")
        public Date startedAt;
        @SerializedName("stopped_at")
        public Date stoppedAt;

        @Override
        public String toString() {
            return BaseModel.getGson().toJson(this, new TypeToken<Response>() {
            }.getType());
        }
    }
}
