/*
 * Holds video and snapshot resolutions as strings and parses them into android.util.Size, falling
 * back to fixed defaults.
 */
package restmodule.models.setting;

import android.util.Size;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidSize {
    @SerializedName("video")
    @Expose
    private String video;
    @SerializedName("snapshot")
    @Expose
    private String snapshot;
    private Size resolutionSnapshot;

    public String getVideo() {
        return video;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public Size getSizeVideo() {
        Size size;
        // Size.parseSize reads text like "640x480" as 640 by 480; a null or malformed string
        // throws, and the default 1280 by 720 is returned instead.
        try {
            size = Size.parseSize(video);
        } catch (NumberFormatException | NullPointerException ex) {
            size = new Size(1280, 720);
        }
        return size;
    }

    public Size getSizeSnapshot() {
        Size size;
        try {
            size = Size.parseSize(snapshot);
        } catch (NumberFormatException | NullPointerException ex) {
            size = new Size(1920, 1080);
        }
        return size;
    }
}
