/*
 * Wraps the "available" JSON flag, which starts true, so an object lacking that key reports
 * available.
 */
package restmodule.models.setting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidAvailability {
    @SerializedName("available")
    @Expose
    private boolean available = true;

    public boolean isAvailable() {
        return available;
    }
}
