/*
 * Gson model of a VoIP reference code that links owner, ticket, device and audio ids to a code
 * string and its status.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

public class VoipRefCode {

    /**
     * Status values named here; the model itself does not restrict status to these two strings.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_USED = "used";

    @SerializedName("id")
    public Integer id;
    @SerializedName("owner_id")
    public Integer ownerID;
    @SerializedName("ticket_id")
    public Integer ticketID;
    @SerializedName("device_id")
    public Integer deviceID;
    @SerializedName("audio_id")
    public Integer audioID;
    @SerializedName("code")
    public String code;
    @SerializedName("status")
    public String status;

}
