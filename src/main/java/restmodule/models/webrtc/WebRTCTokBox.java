/*
 * Holds the TokBox connection credentials from a session response: API key, session id, a general
 * token and an optional video-specific token. Only getVideoToken adds logic, choosing which token
 * to hand out.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.utils.Log;

public class WebRTCTokBox {

    @SerializedName("api_key")
    @Expose
    private String APIKey;

    @SerializedName("session_id")
    @Expose
    private String sessionId;

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("video_token")
    @Expose
    private String videoToken;

    public String getAPIKey() {
        return APIKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setAPIKey(String APIKey) {
        this.APIKey = APIKey;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Both log lines report only whether each token is null and never print the token values.
     */
    public String getVideoToken() {
        Log.d("WebRTC getVideoToken() " + (token == null ? "token is null" : "token is set"));
        Log.d("WebRTC getVideoToken() " + (videoToken == null ? "videoToken is null. Use an ordinary token."
                : "videoToken is set"));
        // Falls back to the ordinary token when videoToken is null. An empty but non-null
        // videoToken is still returned as it is, and if both are null the result is null.
        return videoToken == null ? token : videoToken;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }
}
