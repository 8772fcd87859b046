/*
 * Wraps a RemoteActivationState under the "state" key for a request body and is built through its
 * nested Builder.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivation {

    @SerializedName("state")
    @Expose
    private RemoteActivationState state;

    public void setState(RemoteActivationState state) {
        this.state = state;
    }

    public static final class Builder {
        private RemoteActivationState state;

        public Builder state(RemoteActivationState state) {
            this.state = state;
            return this;
        }

        /**
         * Calling build() without state() leaves state null, and each call creates a new object.
         */
        public RemoteActivation build() {
            RemoteActivation remoteActivationRequest = new RemoteActivation();
            remoteActivationRequest.setState(state);

            return remoteActivationRequest;
        }
    }
}
