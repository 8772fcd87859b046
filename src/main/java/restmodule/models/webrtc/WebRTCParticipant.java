/*
 * Maps one participant of a WebRTC session to and from JSON through Gson: its role, video flag,
 * phone and start/stop times kept as raw strings. The static factory wraps a phone string into a
 * participant list that carries the SIP role.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebRTCParticipant {

    @SerializedName("role")
    @Expose
    private String role;

    @SerializedName("video")
    @Expose
    private Boolean video;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("started_at")
    @Expose
    private String startedAt;

    @SerializedName("stopped_at")
    @Expose
    private String stoppedAt;

    public String getRole() {
        return role;
    }

    public Boolean isVideo() {
        // Yields TRUE only when video holds true; both an unset and a false value come back as
        // null. For example, video = false makes booleanValue() false, so null is returned, and
        // callers cannot tell false from missing.
        return video == null ? null : video.booleanValue() ? video : null;
    }

    public String getPhone() {
        return phone;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public String getStoppedAt() {
        return stoppedAt;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    /**
     * A null sipPhones gives an empty list, never null. Any other string, even one holding several
     * numbers, becomes the phone of a single entry and is not split.
     */
    public static List<WebRTCParticipant> makeSipParticipantsList(String sipPhones) {
        List<WebRTCParticipant> sipList = new ArrayList<>();
        if (sipPhones != null) {
            WebRTCParticipant sipParticipant = new WebRTCParticipant();
            // Role and phone are written straight to the fields because the class has no setter
            // for phone.
            sipParticipant.role = WebRTCRoles.ROLE_SIP;
            sipParticipant.phone = sipPhones;
            sipList.add(sipParticipant);
        }
        return sipList;
    }
}
