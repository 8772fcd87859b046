/*
 * Deep-link payload for an automatic check-in, filled by Gson from JSON; only the ticket id and
 * code have getters, and the other fields stay private.
 */
package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AutoCheckInObject extends BaseDeepLink {

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    @SerializedName("code")
    @Expose
    private String code;

    @Expose
    private int id;

    @SerializedName("owner_id")
    @Expose
    private int ownerId;

    @SerializedName("device_id")
    @Expose
    private int deviceId;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("ticket_id")
    @Expose
    private int ticketId;

    @SerializedName("audio_id")
    @Expose
    private int audioId;

    /**
     * Gives 0 when the JSON lacks ticket_id, because the field is a primitive int.
     */
    public int getTicketId() {
        return ticketId;
    }

    public String getCode() {
        return code;
    }

}
