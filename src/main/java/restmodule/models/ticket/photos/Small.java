package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Small rendition of a photo; for a local file the url is the file path.
 */
public class Small {

    @SerializedName("url")
    @Expose
    private String url;
    /**
     * Has a setter but no getter; a primitive, so it reads false when the reply omits it.
     */
    @SerializedName("ready")
    @Expose
    private boolean ready;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
