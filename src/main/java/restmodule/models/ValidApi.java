package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One API version the server accepts for this app, e.g. "v1".
 */
public class ValidApi {

    /**
     * Null when the entry has no "version" key.
     */
    @SerializedName("version")
    @Expose
    private String version;

    public String getVersion() {
        return version;
    }
}
