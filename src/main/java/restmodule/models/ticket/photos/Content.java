/*
 * Describes a photo's file content as Gson parses it: an id, a content type, a view that holds
 * image URLs by size, and download data. Photo's factory methods build instances of it and fill
 * the view's small and large entries with local file paths. Photo.isReady reads the download part
 * to decide readiness.
 */
package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.ticket.attachment.View;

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
    /**
     * Photo.isReady treats a null download as not ready.
     */
    @SerializedName("download")
    @Expose
    private Download download;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 
     * @param contentType
     *     The content_type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 
     * @return
     *     The view
     */
    public View getView() {
        return view;
    }

    /**
     * 
     * @param view
     *     The view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * 
     * @return
     *     The download
     */
    public Download getDownload() {
        return download;
    }

    /**
     * 
     * @param download
     *     The download
     */
    public void setDownload(Download download) {
        this.download = download;
    }

}
