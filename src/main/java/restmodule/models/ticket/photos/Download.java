package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Download link of a photo or attachment. An attachment's url comes without a scheme.
 */
public class Download {

    @SerializedName("url")
    @Expose
    private String url;
    /**
     * A primitive, so a reply without "ready" reads as false, never null.
     */
    @SerializedName("ready")
    @Expose
    private boolean ready;

    public String getUrl() {
        return url;
    }

    public boolean getReady() {
        return ready;
    }
}
