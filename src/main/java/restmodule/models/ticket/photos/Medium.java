package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Medium rendition of a photo, the one the photo grid shows.
 */
public class Medium {

    /**
     * Read-only: no setter, unlike Large and Small.
     */
    @SerializedName("url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }
}
