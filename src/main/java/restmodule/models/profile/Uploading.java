package restmodule.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Upload slot the server opens for a file (a new attachment, or the user's avatar), named by its
 * uuid.
 */
public class Uploading implements Serializable {

    /**
     * The slot's uuid, under the same key, uuid_hash, that Photo uses for a photo's uuid.
     */
    @SerializedName("uuid_hash")
    @Expose
    private String uuidHash;

    public String getUuidHash() {
        return uuidHash;
    }
}
