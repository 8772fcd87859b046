/*
 * Deep-link payload for an assignment, parsed by Gson with the shared BaseModel settings into
 * public fields, including timestamps, status, coordinates and a nested Customer. fromJson turns a
 * JSON string into an instance, and getLocation combines the two coordinate fields into one map
 * point.
 */
package restmodule.deeplink;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Customer;

public class AssignmentAcceptObject extends BaseDeepLink {

    @SerializedName("id")
    @Expose
    public Integer id;

    @SerializedName("created_at")
    @Expose
    public Date createdAt;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    @SerializedName("reference_uid")
    @Expose
    public String referenceUID;

    @SerializedName("status")
    @Expose
    public Integer status;

    @SerializedName("source_tag_id")
    @Expose
    public Integer sourceTagId;

    @SerializedName("latitude")
    @Expose
    public Double latitude;

    @SerializedName("longitude")
    @Expose
    public Double longitude;

    @SerializedName("status_text")
    @Expose
    public String statusText;

    @SerializedName("is_assigned")
    @Expose
    public Boolean isAssigned;

    @SerializedName("Customer")
    @Expose
    public Customer customer;

    /**
     * Null input returns null straight away; Date fields are parsed with BaseModel's shared date
     * format.
     */
    public static AssignmentAcceptObject fromJson(String json) {
        if (json == null) {
            return null;
        }

        Type deepLinkType = new TypeToken<AssignmentAcceptObject>() {
        }
                .getType();

        return BaseModel.getGson().fromJson(json, deepLinkType);
    }

    /**
     * Returns null unless both coordinates arrived, so latitude 52.1 with no longitude gives null
     * rather than a point at 0.
     */
    public LatLng getLocation(){
        if (latitude!=null&&longitude!=null){
            return new LatLng(latitude,longitude);
        }
        return null;
    }
}
