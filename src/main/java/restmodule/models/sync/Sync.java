package restmodule.models.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One local file that has not reached the server, as reported in a sync error request. Ids left
 * unset stay null and are not sent.
 */
public class Sync {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * A primitive, so it is sent as 0 when setSize is never called.
     */
    @SerializedName("size")
    @Expose
    private long size;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("created_at")
    @Expose
    private Date createdAt;
    @SerializedName("error")
    @Expose
    private String error;
    /**
     * Starts empty, so entries can be put straight in through getCustomField(); with none, it is
     * sent as an empty object.
     */
    @SerializedName("custom_field")
    @Expose
    private Map<String, String> customField = new HashMap<>();
    /**
     * The ids are boxed or strings, so unset ones stay null, and Gson leaves null fields out by
     * default.
     */
    @SerializedName("ticket_id")
    @Expose
    private Integer ticketId;
    @SerializedName("demonstration_id")
    @Expose
    private Integer demonstrationId;
    @SerializedName("demonstration_uuid_hash")
    @Expose
    private String demonstrationUuidHash;

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Extra named values about the file; entries put here are sent with it.
     */
    public Map<String, String> getCustomField() {
        return customField;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId;
    }

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public void setDemonstrationUuidHash(String demonstrationUuidHash) {
        this.demonstrationUuidHash = demonstrationUuidHash;
    }
}
