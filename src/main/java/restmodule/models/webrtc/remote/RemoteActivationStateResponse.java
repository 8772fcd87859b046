/*
 * Receives long values for four feature events from the response, and each defaults to 0 when its
 * key is missing.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteActivationStateResponse {

    @SerializedName("flashlight_on")
    @Expose
    public long flashlightOn = 0;

    @SerializedName("flashlight_off")
    @Expose
    public long flashlightOff = 0;

    @SerializedName("snapshoter_take")
    @Expose
    public long snapshoterTake = 0;

    @SerializedName("gps_allow_request")
    @Expose
    public long gpsAllowRequest = 0;
}
