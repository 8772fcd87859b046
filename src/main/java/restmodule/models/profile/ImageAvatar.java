package restmodule.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's avatar picture as the server serves it.
 */
public class ImageAvatar implements Serializable {

    /**
     * Null when the reply has no "url" key.
     */
    @SerializedName("url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }
}
