/*
 * Stop requests for the stream, posted on the default EventBus with a Reason and a Source, each
 * enum holding readable text. The three-argument stopStream also writes a non-null message to the
 * debug log after posting. The two-argument form posts with a null message and logs nothing.
 * getLogString joins both texts for logging.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventStopStream {
    public Reason reason;
    public Source source;
    public String message;

    public EventStopStream(Reason reason, Source source, String message) {
        this.reason = reason;
        this.source = source;
        this.message = message;
    }

    public static void stopStream(Reason reason, Source source) {
        EventStopStream event = new EventStopStream(reason, source, null);
        EventBus.getDefault().post(event);
    }

    public static void stopStream(Reason reason, Source source, String message) {
        EventStopStream event = new EventStopStream(reason, source, message);
        EventBus.getDefault().post(event);
        // A null message skips only the log line; the event has already been posted either way.
        if (message != null)
            Log.d("EventStopStream", message);
    }

    /**
     * For example, TIMEOUT_ACTION_REASON with TIMER gives "Stop reason:timeout stop reason Source:
     * Timer". Both reason and source must be non-null here, or this throws.
     */
    public String getLogString() {
        return "Stop reason:" + reason.getReason() + " Source: " + source.getSource();
    }

    /**
     * Names the component that asked for the stop, shown after the reason in getLogString.
     */
    public enum Source {
        TIMER("Timer"),
        CHANGE_QUALITY("Change quality"),
        HEARTBEAT("Heartbeat - Analysis"),
        REMOTE_ACTIVATION("Remote activation"),
        WIFI("WiFi"),
        API_REQUESTS("Rest API request"),
        API_REQUEST_DEMONSTRATION("API on request demonstration"),
        API_REQUEST_VIDEO("API on request video"),
        RTSP_CLIENT_ERROR("RTSP Client error"),
        RTSP_SESSION_ERROR("RTSP Session error"),
        EVENT_BUS("EventBus");

        private String source;

        Source(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * Each constant carries text for logs. The two UNKNOWN constants share the same text, so their
     * log lines cannot be told apart.
     */
    public enum Reason {
        NO_CONNECTION_REASON("has not connection reason"),
        CHANGE_QUALITY_REASON("fatal stop in time change quality"),
        BAD_WIFI_SIGNAL_REASON("bad wifi signal stop reason"),
        TIMEOUT_ACTION_REASON("timeout stop reason"),
        USER_LEFT_APP("user left application"),
        REMOTE_ACTIVATION("request failure"),
        HEARTBEAT_REASON_INC_QUALITY("heartbeat increase quality"),
        HEARTBEAT_REASON_NO_DATA("heartbeat can't start stream no data"),
        HEARTBEAT_REASON_DEC_QUALITY("heartbeat decrease quality"),
        WOWZA_REASON("wowza stop reason(connection lost with wowza)"),
        WOWZA_REASON_CREDENTIALS("wowza stop reason(wrong credentials)"),
        API_REQUEST_DEMONSTRATION("can't get demonstration code"),
        API_REQUEST_VIDEO("can't get video"),
        API_ERROR_UNAUTHORIZED_UPDATE("application or user is unauthorized or update application request"),
        SESSION_REASON("Session error"),
        SESSION_REASON_HARDWARE("Session hardware error"),
        EVENT_BUS_EXCEPTION("EventBus exception"),
        EVENT_BUS_NO_SUBSCRIBER("EventBus no subscriber"),
        UNKNOWN_ERROR(""),
        UNKNOWN_ERROR_NO_MESSAGE("");

        private final String reason;

        Reason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }


    }

}
