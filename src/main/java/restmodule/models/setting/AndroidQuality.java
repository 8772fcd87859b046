/*
 * Wraps the "android" size settings, starting as an empty AndroidSize so a missing key gives no
 * null.
 */
package restmodule.models.setting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidQuality {
    @SerializedName("android")
    @Expose
    private AndroidSize androidSize = new AndroidSize();

    public AndroidSize getAndroidSize() {
        return androidSize;
    }
}
