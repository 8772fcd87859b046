/*
 * Sets the requested states for three features, gps, flashlight and snapshoter, as plain strings
 * under those JSON keys. The nested Builder collects the values and then copies them in through
 * the setters in build().
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivationState {

    @SerializedName("gps")
    @Expose
    private String gps;

    @SerializedName("flashlight")
    @Expose
    private String flashlight;

    /**
     * The key is spelled "snapshoter", so any rename must keep this serialized name.
     */
    @SerializedName("snapshoter")
    @Expose
    private String snapshoter;

    public void setFlashlight(String flashlight) {
        this.flashlight = flashlight;
    }

    public void setSnapshoter(String snapshoter) {
        this.snapshoter = snapshoter;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public static final class Builder {
        private String flashlight;
        private String gps;
        private String snapshoter;

        public Builder flashlight(String flashlight) {
            this.flashlight = flashlight;
            return this;
        }

        public Builder snapshoter(String snapshoter) {
            this.snapshoter = snapshoter;
            return this;
        }

        public Builder gps(String gps) {
            this.gps = gps;
            return this;
        }

        /**
         * Features that were never given a value stay null in the result, and each build() returns
         * a new instance.
         */
        public RemoteActivationState build() {
            RemoteActivationState remoteActivationState = new RemoteActivationState();
            remoteActivationState.setFlashlight(flashlight);
            remoteActivationState.setSnapshoter(snapshoter);
            remoteActivationState.setGps(gps);

            return remoteActivationState;
        }
    }
}
