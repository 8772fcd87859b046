/*
 * Holds an availability record from JSON: a numeric id, a nested LocationDTO under the key
 * location, and update and available-until times kept as strings. Each field has a plain setter
 * and a with-method that sets the value and returns this, so calls can be chained.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InspectorAvailable {

    /**
     * The id is a primitive long, so it is 0 rather than null when the key is missing.
     */
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("location")
    @Expose
    private LocationDTO locationDTO;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("available_to")
    @Expose
    private String availableTo;

    /**
     * 
     * @return
     *     The id
     */
    public long getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns this, so calls chain, for example new
     * InspectorAvailable().withId(5).withAvailableTo(t).
     */
    public InspectorAvailable withId(long id) {
        this.id = id;
        return this;
    }

    /**
     * 
     * @return
     *     The location
     */
    public LocationDTO getLocationDTO() {
        return locationDTO;
    }

    /**
     * 
     * @param locationDTO
     *     The location
     */
    public void setLocationDTO(LocationDTO locationDTO) {
        this.locationDTO = locationDTO;
    }

    public InspectorAvailable withLocation(LocationDTO locationDTO) {
        this.locationDTO = locationDTO;
        return this;
    }

    /**
     * 
     * @return
     *     The availableTo
     */
    public String getAvailableTo() {
        return availableTo;
    }

    /**
     * 
     * @param availableTo
     *     The available_to
     */
    public void setAvailableTo(String availableTo) {
        this.availableTo = availableTo;
    }

    public InspectorAvailable withAvailableTo(String availableTo) {
        this.availableTo = availableTo;
        return this;
    }

    /**
     * @return The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @param updatedAt The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public InspectorAvailable withUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

}
