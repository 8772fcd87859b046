/*
 * Receives the remote activation reply. Its nested RemoteActivation is a different class from the
 * same-named package class and holds the numeric results.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivationResponse {

    @SerializedName("remote_activation")
    @Expose
    private RemoteActivation remoteActivation = new RemoteActivation();

    public RemoteActivation getRemoteActivation() {
        return remoteActivation;
    }

    public static class RemoteActivation {
        @SerializedName("state")
        @Expose
        private RemoteActivationStateResponse state = new RemoteActivationStateResponse();

        public RemoteActivationStateResponse getState() {
            return state;
        }
    }
}
