/*
 * Groups the image renditions of one attachment by size, from origin through large, medium, small
 * and mobile_small, plus the first frame of a video, each mapped from its JSON key by Gson. Any of
 * them may be absent in a response, so readers must check each for null.
 */
package restmodule.models.ticket.attachment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.ticket.photos.Large;
import restmodule.models.ticket.photos.Medium;
import restmodule.models.ticket.photos.MobileSmall;
import restmodule.models.ticket.photos.Origin;
import restmodule.models.ticket.photos.Small;
import restmodule.models.ticket.video.VideoFirstFrame;

public class View {
    @Expose
    @SerializedName("origin")
    private Origin origin;
    /**
     * For a locally built attachment only large, small and videoFirstFrame are filled, all
     * pointing at local paths; origin, medium and mobileSmall stay null.
     */
    @Expose
    @SerializedName("large")
    private Large large;
    @Expose
    @SerializedName("medium")
    private Medium medium;
    @Expose
    @SerializedName("small")
    private Small small;
    @Expose
    @SerializedName("mobile_small")
    private MobileSmall mobileSmall;
    /**
     * For local uploads this carries the thumbnail path with its ready flag set to true.
     */
    @Expose
    @SerializedName("video_first_frame")
    private VideoFirstFrame videoFirstFrame;

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public Large getLarge() {
        return large;
    }

    public void setLarge(Large large) {
        this.large = large;
    }

    public Medium getMedium() {
        return medium;
    }

    public void setMedium(Medium medium) {
        this.medium = medium;
    }

    public Small getSmall() {
        return small;
    }

    public void setSmall(Small small) {
        this.small = small;
    }

    public MobileSmall getMobileSmall() {
        return mobileSmall;
    }

    public void setMobileSmall(MobileSmall mobileSmall) {
        this.mobileSmall = mobileSmall;
    }

    public VideoFirstFrame getVideoFirstFrame() {
        return videoFirstFrame;
    }

    public void setVideoFirstFrame(VideoFirstFrame videoFirstFrame) {
        this.videoFirstFrame = videoFirstFrame;
    }
}
