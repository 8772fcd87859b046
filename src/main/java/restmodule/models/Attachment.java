package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.profile.Uploading;

/**
 * Reply to an attachment creation: the server id, the uuid of the new attachment under
 * "uploading", and the S3 upload key, policy and signature for its file.
 */
public class Attachment {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * The new attachment's uuid comes nested under "uploading"; Photo has it at the top level
     * instead.
     */
    @SerializedName("uploading")
    @Expose
    private Uploading uploading;
    /**
     * Key, policy and signature belong to one upload of the file; any of them missing from the
     * reply stays null.
     */
    @SerializedName("uploading_key")
    @Expose
    private String key;
    @SerializedName("uploading_policy")
    @Expose
    private String policy;
    @SerializedName("uploading_signature")
    @Expose
    private String signature;

    public Integer getId() {
        return id;
    }

    public Uploading getUploading() {
        return uploading;
    }

    public String getKey() {
        return key;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }
}
