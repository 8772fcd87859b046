/*
 * Describes the media payload of one attachment: its content type, a View of sized image
 * renditions, a Download block and a Playback block, each read from JSON by Gson. Attachment
 * checks the playback block before the download block to decide readiness and reads both blocks
 * for URLs, so either may be null.
 */
package restmodule.models.ticket.attachment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.ticket.photos.Download;
import restmodule.models.ticket.video.Playback;

public class Content {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("content_type")
    private String contentType;
    @Expose
    @SerializedName("view")
    private View view;
    @Expose
    @SerializedName("download")
    private Download download;
    /**
     * Attachment.isReady reads this block's ready flag first and falls back to download only when
     * this is null.
     */
    @Expose
    @SerializedName("playback")
    private Playback playback;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Download getDownload() {
        return download;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setPlayback(Playback playback) {
        this.playback = playback;
    }
}
