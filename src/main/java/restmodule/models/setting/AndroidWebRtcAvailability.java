/*
 * Wraps the "android" availability entry, starting as a new AndroidAvailability, which reports
 * available until JSON sets the flag false.
 */
package restmodule.models.setting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidWebRtcAvailability {
    @SerializedName("android")
    @Expose
    private AndroidAvailability android = new AndroidAvailability();

    public AndroidAvailability getAndroid() {
        return android;
    }
}
