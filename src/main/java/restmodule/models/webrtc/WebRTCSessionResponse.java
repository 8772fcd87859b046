/*
 * Receives the answer to a session request through Gson: the video, the demonstration and the
 * TokBox credentials needed to join the session. Fields missing from the JSON stay null. toString
 * renders the object back to JSON through the shared Gson.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.Video;

public class WebRTCSessionResponse {

    @SerializedName("video")
    @Expose
    private Video video;

    /**
     * Read from the "tokbox" key. It supplies the API key, session id and tokens, so callers
     * should expect null if the server leaves it out.
     */
    @SerializedName("tokbox")
    @Expose
    private WebRTCTokBox webRTCTokBox;

    @SerializedName("demonstration")
    @Expose
    private Demonstration demonstration;

    public Demonstration getDemonstration() {
        return demonstration;
    }

    public Video getVideo() {
        return video;
    }

    public WebRTCTokBox getWebRTCTokBox() {
        return webRTCTokBox;
    }

    public void setDemonstration(Demonstration demonstration) {
        this.demonstration = demonstration;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setWebRTCTokBox(WebRTCTokBox webRTCTokBox) {
        this.webRTCTokBox = webRTCTokBox;
    }

    @Override
    public String toString() {
        return BaseModel.getGson().toJson(this, new TypeToken<WebRTCSessionResponse>() {
        }.getType());
    }

}
