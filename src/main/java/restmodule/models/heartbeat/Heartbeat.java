/*
 * Holds one progress report for a video segment upload as a Gson-mapped object, where each Java
 * field is written under the JSON key in its @SerializedName, such as dataSend under "size".
 * Callers fill a Builder with chained with* calls and then call build(), which copies every
 * builder field into a fresh Heartbeat through its setters. Fields that are never set stay null in
 * both the builder and the result.
 */
package restmodule.models.heartbeat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Heartbeat {
    /**
     * All fields are boxed types, so an unset value stays null rather than defaulting to zero.
     */
    @Expose
    @SerializedName("size")
    private Long dataSend;                //size of the uploaded video segment in bytes
    @Expose
    @SerializedName("fps")
    private Double currentFps;           // current frame rate
    @Expose
    @SerializedName("frames")
    private Integer sendFrames;         // total number of frames in video
    @Expose
    @SerializedName("start_time")
    private Long startTime;             //the starting time of video segment to be uploaded
    @Expose
    @SerializedName("current_time")
    private Long currentTime;           // the time when the segment was uploaded (epoch)
    @Expose
    @SerializedName("buffer_size")
    private Double bufferSize;          // total length of the captured video buffer
    @Expose
    @SerializedName("dropped_frames")
    private Integer droppedFrames;          // number of dropped frames

    public Double getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(Double bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    public Integer getDroppedFrames() {
        return droppedFrames;
    }

    public void setDroppedFrames(Integer droppedFrames) {
        this.droppedFrames = droppedFrames;
    }

    public Double getCurrentFps() {
        return currentFps;
    }

    public void setCurrentFps(Double currentFps) {
        this.currentFps = currentFps;
    }

    /**
     * Getter and setter names follow the Java field names, not the JSON keys, so sendFrames is
     * read and written as "frames".
     */
    public Integer getSendFrames() {
        return sendFrames;
    }

    public void setSendFrames(Integer sendFrames) {
        this.sendFrames = sendFrames;
    }

    public Long getDataSend() {
        return dataSend;
    }

    public void setDataSend(Long dataSend) {
        this.dataSend = dataSend;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Mutable builder with the same seven fields as Heartbeat; being static, it is created without
     * a Heartbeat instance, and each with* call returns the same builder so calls chain in any
     * order.
     */
    public final static class Builder {
        private Long dataSend;
        private Double currentFps;
        private Integer sendFrames;
        private Long startTime;
        private Long currentTime;
        private Double bufferSize;
        private Integer droppedFrames;

        public Builder withBufferSize(Double bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder withCurrentTime(Long currentTime) {
            this.currentTime = currentTime;
            return this;
        }

        public Builder withDroppedFrames(Integer droppedFrames) {
            this.droppedFrames = droppedFrames;
            return this;
        }

        public Builder withCurrentFps(Double currentFps) {
            this.currentFps = currentFps;
            return this;
        }

        public Builder withSendFrames(Integer sendFrames) {
            this.sendFrames = sendFrames;
            return this;
        }

        public Builder withDataSend(Long dataSend) {
            this.dataSend = dataSend;
            return this;
        }

        public Builder withStartTime(Long startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Each call makes a new Heartbeat from the current builder values, so one builder can
         * produce several heartbeats, and later with* calls do not change heartbeats already built
         * because the copied values are immutable boxed numbers.
         */
        public Heartbeat build() {
            Heartbeat heartbeat = new Heartbeat();
            heartbeat.setBufferSize(bufferSize);
            heartbeat.setCurrentTime(currentTime);
            heartbeat.setDroppedFrames(droppedFrames);
            heartbeat.setCurrentFps(currentFps);
            heartbeat.setSendFrames(sendFrames);
            heartbeat.setDataSend(dataSend);
            heartbeat.setStartTime(startTime);

            return heartbeat;
        }
    }
}
