package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a photo creation: the server id and uuid of the new photo and the S3 upload key,
 * policy and signature for its file.
 */
public class Photo {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Unlike Attachment, the photo's uuid sits at the top level of the reply as uuid_hash.
     */
    @SerializedName("uuid_hash")
    @Expose
    private String photoUUID;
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

    public String getPhotoUUID() {
        return photoUUID;
    }

    /**
     * The Aws getters return the uploading_* fields; key, policy and signature belong to one
     * upload.
     */
    public String getAwsKey() {
        return key;
    }

    public String getAwsPolicy() {
        return policy;
    }

    public String getAwsSignature() {
        return signature;
    }
}
