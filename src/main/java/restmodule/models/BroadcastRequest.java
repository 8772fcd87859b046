/*
 * Request body of image dimensions, capture time, network carrier and type, and coordinates, which
 * Gson serializes under snake_case keys. The nested Builder collects values through chained
 * setters and copies them into a new instance in build. The request itself exposes only getters.
 */
package restmodule.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BroadcastRequest {

    @SerializedName("demonstration_uuid_hash")
    private String demonstrationUUID;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("taken_at")
    private Date takenAt;

    @SerializedName("network_carrier")
    private String networkCarrier;

    @SerializedName("network_type")
    private String networkType;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public static final class Builder {

        private String demonstrationUUID;

        private int width;

        private int height;

        private Date takenAt;

        private String networkCarrier;

        private String networkType;

        /**
         * Location is kept as a single point and is split into latitude and longitude only in
         * build.
         */
        private LatLng location;

        public Builder() {
        }

        /**
         * Each setter stores its value and returns the same builder so calls can chain; a later
         * call overwrites an earlier one.
         */
        public Builder demonstrationUUID(String val) {
            demonstrationUUID = val;
            return this;
        }

        public Builder width(int val) {
            width = val;
            return this;
        }

        public Builder height(int val) {
            height = val;
            return this;
        }

        public Builder takenAt(Date val) {
            takenAt = val;
            return this;
        }

        public Builder networkCarrier(String val) {
            networkCarrier = val;
            return this;
        }

        public Builder networkType(String val) {
            networkType = val;
            return this;
        }

        public Builder location(LatLng val) {
            location = val;
            return this;
        }

        /**
         * Unset fields keep Java defaults: 0 for width and height, null for the strings and the
         * date. Each call makes a new request, so one builder can produce several.
         */
        public BroadcastRequest build() {
            BroadcastRequest broadcastRequest = new BroadcastRequest();
            broadcastRequest.demonstrationUUID = demonstrationUUID;
            // Without a location both coordinates become 0, because the fields are primitive
            // doubles, so such a request serializes as latitude 0 and longitude 0.
            broadcastRequest.latitude = location == null ? 0 : location.latitude;
            broadcastRequest.longitude = location == null ? 0 : location.longitude;
            broadcastRequest.width = width;
            broadcastRequest.height = height;
            broadcastRequest.networkType = networkType;
            broadcastRequest.takenAt = takenAt;
            broadcastRequest.networkCarrier = networkCarrier;

            return broadcastRequest;
        }
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Date getTakenAt() {
        return takenAt;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
