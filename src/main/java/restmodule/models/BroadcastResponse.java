package restmodule.models;

import com.google.gson.annotations.SerializedName;

import restmodule.models.webrtc.WebRTCTokBox;

/**
 * Gson-mapped reply holding a Video and a WebRTC session object, each available through a getter.
 */
public class BroadcastResponse {


    @SerializedName("video")
    private Video video;

    @SerializedName("tokbox")
    private WebRTCTokBox tokbox;

    public Video getVideo() {
        return video;
    }

    public WebRTCTokBox getTokbox() {
        return tokbox;
    }
}
