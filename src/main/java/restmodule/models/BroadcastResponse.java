package restmodule.models;

import com.google.gson.annotations.SerializedName;

/**
 * Broadcast start response holding the video and the Tokbox session data.
 */
public class BroadcastResponse {


    @SerializedName("video")
    private Video video;

    @SerializedName("tokbox")
    private Tokbox tokbox;

    public Video getVideo() {
        return video;
    }

    public Tokbox getTokbox() {
        return tokbox;
    }
}
