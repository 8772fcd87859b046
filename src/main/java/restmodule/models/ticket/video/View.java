package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a video's preview view, holding only its first-frame image.
 */
public class View {

    @SerializedName("video_first_frame")
    @Expose
    private VideoFirstFrame videoFirstFrame;

    /**
     * No args constructor for use in serialization
     */
    public View() {
    }

    /**
     * @return The videoFirstFrame
     */
    public VideoFirstFrame getVideoFirstFrame() {
        return videoFirstFrame;
    }

    /**
     * @param videoFirstFrame The video_first_frame
     */
    public void setVideoFirstFrame(VideoFirstFrame videoFirstFrame) {
        this.videoFirstFrame = videoFirstFrame;
    }

}
