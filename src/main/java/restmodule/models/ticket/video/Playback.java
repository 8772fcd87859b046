package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Playback source of a video: the HLS stream URL, or the local file path for a video not yet
 * uploaded.
 */
public class Playback {

    @SerializedName("hls_url")
    @Expose
    private String hlsUrl;
    /**
     * A primitive, so false when the reply omits it; setReady and setHlsUrl let a local file path
     * stand in.
     */
    @SerializedName("ready")
    @Expose
    private boolean ready;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
