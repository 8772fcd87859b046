/*
 * Makes up the request body that ties a demonstration id to a RemoteActivation wrapper, which in
 * turn holds the requested feature states. It is assembled with the nested Builder, whose build()
 * copies both values through the setters. Uppercase string constants for the state values sit
 * alongside.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivationRequest {

    public static final String ON = "ON";
    public static final String OFF = "OFF";
    public static final String READY = "READY";
    public static final String UNAVAILABLE = "UNAVAILABLE";

    @SerializedName("demonstration_id")
    @Expose
    private Integer demonstrationId;

    @SerializedName("remote_activation")
    @Expose
    private RemoteActivation remoteActivation;

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    /**
     * Despite its name, this sets the "remote_activation" field.
     */
    public void setRemoteActivationWrapperRequest(RemoteActivation remoteActivation) {
        this.remoteActivation = remoteActivation;
    }

    public static final class Builder {
        private Integer demonstrationId;
        private RemoteActivation remoteActivation;

        /**
         * Takes a primitive int, so a null id can reach the request only by skipping this call.
         */
        public Builder demonstrationId(int demonstrationId) {
            this.demonstrationId = demonstrationId;
            return this;
        }

        public Builder remoteActivation(RemoteActivation remoteActivation) {
            this.remoteActivation = remoteActivation;
            return this;
        }

        public RemoteActivationRequest build() {
            RemoteActivationRequest remoteActivationRequest = new RemoteActivationRequest();
            remoteActivationRequest.setDemonstrationId(demonstrationId);
            remoteActivationRequest.setRemoteActivationWrapperRequest(remoteActivation);
            return remoteActivationRequest;
        }
    }
}
