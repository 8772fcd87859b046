package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Large rendition of a photo; for a local file the url is the file path.
 */
public class Large {

    @SerializedName("url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }

    /**
     * Lets a local file's path stand in as the url.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
