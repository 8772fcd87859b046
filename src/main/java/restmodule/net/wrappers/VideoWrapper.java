/*
 * Wraps a video for syncing to the server and fills in any missing creation timestamps first.
 */
package restmodule.net.wrappers;

import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

import restmodule.models.Video;

/**
 * This class helps to create some videos to sync file in the server
 */
public class VideoWrapper {

    private Video video;

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    /**
     * The given video is changed in place. A null createdAt gets the current time as an ISO
     * string, and a createDate of 0 gets the current epoch milliseconds.
     */
    public static VideoWrapper create(Video video) {

        VideoWrapper wrapper = new VideoWrapper();
        wrapper.video = video;

        if (wrapper.getVideo().getCreatedAt() == null) {
            wrapper.getVideo().setCreatedAt(DateUtilities.getDateTimeAsISOString(new Date()));
        }

        if (wrapper.getVideo().getCreateDate() == 0) {
            wrapper.getVideo().setCreateDate(new Date().getTime());
        }

        return wrapper;
    }
}
