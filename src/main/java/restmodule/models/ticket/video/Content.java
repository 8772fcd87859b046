package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a video's content block, holding its preview view and its playback data.
 */
@SuppressWarnings("unused")
public class Content {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("content_type")
    @Expose
    private String contentType;
    @SerializedName("view")
    @Expose
    private View view;
    @SerializedName("playback")
    @Expose
    private Playback playback;

    /**
     * No args constructor for use in serialization
     */
    public Content() {
    }

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType The content_type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return The view
     */
    public View getView() {
        return view;
    }

    /**
     * @param view The view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * @return The playback
     */
    public Playback getPlayback() {
        return playback;
    }

    /**
     * @param playback The playback
     */
    public void setPlayback(Playback playback) {
        this.playback = playback;
    }
}
