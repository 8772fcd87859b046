/*
 * Debug events for the stream, each posted on the default EventBus with a Value tag that tells
 * subscribers which getter holds the data. Bitrate and WiFi level share doubleValue, and message,
 * quality and stream status share message. Heartbeat info uses its own fields and comes only
 * through the Builder. Subscribers must check getValue before reading, because getters for other
 * kinds still return the shared field.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.Video;

public class EventDebugLog {


    public enum Value {
        VALUE_BITRATE,
        VALUE_MESSAGE,
        VALUE_WIFI_SIGNAL,
        VALUE_QUALITY_STATUS,
        VALUE_HEARTBEAT_INFO,
        VALUE_STREAM_STATUS,
    }

    /**
     * Set through setValue by every static poster, or copied from the builder on the heartbeat
     * path.
     */
    private Value value;
    private String message;
    private double doubleValue;
    private long heartbeatTime;
    private String heartbeatResult;
    @Deprecated
    private long longValue;
    @Deprecated
    private int intValue;

    public Value getValue() {
        return value;
    }

    /**
     * Private and returns this, so each static poster can tag a new instance in one expression.
     */
    private EventDebugLog setValue(Value value) {
        this.value = value;
        return this;
    }

    public double getBitrate() {
        return doubleValue;
    }

    public String getMessage() {
        return message;
    }

    public double getWiFiSignalLevel() {
        return doubleValue;
    }

    public String getStreamStatus() {
        return message;
    }

    public String getStreamQuality() {
        return message;
    }

    public long getHeartbeatTime() {
        return heartbeatTime;
    }

    public String getHeartbeatStatus() {
        return heartbeatResult;
    }

    /**
     * Serves both bitrate and WiFi signal; the tag set afterwards decides which one it is.
     */
    private EventDebugLog(double value) {
        this.doubleValue = value;
    }

    /**
     * Serves the message, quality status and stream status kinds.
     */
    private EventDebugLog(String message) {
        this.message = message;
    }

    @Deprecated
    private EventDebugLog(int intValue) {
        this.intValue = intValue;
    }

    @Deprecated
    private EventDebugLog(long longValue) {
        this.longValue = longValue;
    }

    /**
     * Copies the builder's tag and heartbeat fields, while doubleValue and message keep their
     * defaults.
     */
    private EventDebugLog(Builder builder) {
        setValue(builder.value);
        heartbeatTime = builder.heartbeatTime;
        heartbeatResult = builder.heartbeatResult;
    }

    public static void postLogBitrate(double value) {
        EventBus.getDefault().post(
                new EventDebugLog(value).setValue(Value.VALUE_BITRATE)
        );
    }

    public static void postLogMessage(String message) {
        EventBus.getDefault().post(
                new EventDebugLog(message).setValue(Value.VALUE_MESSAGE)
        );
    }

    public static void postLogWifiSignal(double value) {
        EventBus.getDefault().post(
                new EventDebugLog(value).setValue(Value.VALUE_WIFI_SIGNAL)
        );
    }

    public static void postLogQualityStatus(String status) {
        EventBus.getDefault().post(
                new EventDebugLog(status).setValue(Value.VALUE_QUALITY_STATUS)
        );
    }

    @Deprecated
    public static void postLogHeartbeatInfo(long duration, Video result) {
        // The result is reduced to "success" when a Video is present and "failure" when it is
        // null; the Video itself is not posted.
        EventBus.getDefault().post(new Builder()
                .heartbeatTime(duration)
                .heartbeatResult(result != null ?
                        "success" : "failure")
                .value(Value.VALUE_HEARTBEAT_INFO)
                .build());
    }

    public static void postLogStreamStatus(String status) {
        EventBus.getDefault().post(
                new EventDebugLog(status).setValue(Value.VALUE_STREAM_STATUS)
        );
    }

    /**
     * The only path that fills the heartbeat fields. value must be set before build, or the event
     * carries a null tag.
     */
    @Deprecated
    public static final class Builder {
        private long heartbeatTime;
        private String heartbeatResult;
        private Value value;

        public Builder heartbeatTime(long heartbeatTime) {
            this.heartbeatTime = heartbeatTime;
            return this;
        }

        public Builder heartbeatResult(String heartbeatResult) {
            this.heartbeatResult = heartbeatResult;
            return this;
        }

        public EventDebugLog build() {
            return new EventDebugLog(this);
        }

        public Builder value(Value value) {
            this.value = value;
            return this;
        }
    }
}
