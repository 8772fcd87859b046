package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Preview image of a video: its first frame, or the local thumbnail path for a video not yet
 * uploaded.
 */
public class VideoFirstFrame {

    @SerializedName("url")
    @Expose
    private String url;
    /**
     * A primitive, so false when the reply omits it; setUrl and setReady let a local thumbnail
     * stand in.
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

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
