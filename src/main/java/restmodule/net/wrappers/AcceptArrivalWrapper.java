/*
 * Collects the data sent when an inspector's arrival on a claim is accepted: the time, claim id,
 * current user, airplane-mode state and last known position, plus a hash built from some of them.
 * getDefault is the intended entry point. It fills every field from device state in one pass and
 * computes the hash last, after the values it sums are set. The serialized names map the airplane
 * mode, coordinates and ISO date to JSON; the claim id, inspector and date object feed the hash.
 */
package restmodule.net.wrappers;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.NetworkUtils;

import java.util.Date;

public class AcceptArrivalWrapper {

    @SerializedName("airplane_mode")
    private String airplaneMode;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("date")
    private String arrivalDateAsString;

    private int claimId;

    private Users inspector;

    private Date arrivalDate;

    private String hash;

    public AcceptArrivalWrapper() {
    }

    /**
     * The arrival date is set before its ISO string, so both describe the same instant. The
     * current user and its email must be non-null, because the email's hash code is taken below.
     */
    public static AcceptArrivalWrapper getDefault(int travelId) {

        AcceptArrivalWrapper arrivalWrapper = new AcceptArrivalWrapper();
        arrivalWrapper.setArrivalDate(new Date());
        arrivalWrapper.setArrivalDateAsString(DateUtilities.getDateTimeAsISOString(arrivalWrapper.getArrivalDate()));
        arrivalWrapper.setClaimId(travelId);
        arrivalWrapper.setInspector(Users.getCurrentUserLogin());

        boolean airplaneModeEnabled = NetworkUtils.isAirplaneModeEnabled();
        String airplaneModeString = airplaneModeEnabled ? "enabled" : "disabled";
        arrivalWrapper.setAirplaneMode(airplaneModeString);

        // With no known location, latitude and longitude keep their default of 0.0.
        Location lastKnownLocation = LvgLocationManager.getCurrentLocation();
        if (lastKnownLocation != null) {
            arrivalWrapper.setLatitude(lastKnownLocation.getLatitude());
            arrivalWrapper.setLongitude(lastKnownLocation.getLongitude());
        }

        // The claim id is added as is, so claim 7 adds 7 to the sum. The int sum can overflow and
        // wrap, for example Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE, so the hash can be
        // negative.
        int dateHashCode = arrivalWrapper.getArrivalDate().hashCode();
        int travelIdHashCode = arrivalWrapper.getClaimId();
        int inspectorHashCode = arrivalWrapper.getInspector().getEmail().hashCode();
        int airplaneModeHashCode = arrivalWrapper.getAirplaneMode().hashCode();

        arrivalWrapper.setHash(dateHashCode + travelIdHashCode + inspectorHashCode + airplaneModeHashCode);
        return arrivalWrapper;
    }

    public String getAirplaneMode() {
        return airplaneMode;
    }

    public void setAirplaneMode(String airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getArrivalDateAsString() {
        return arrivalDateAsString;
    }

    public void setArrivalDateAsString(String arrivalDateAsString) {
        this.arrivalDateAsString = arrivalDateAsString;
    }

    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public Users getInspector() {
        return inspector;
    }

    public void setInspector(Users inspector) {
        this.inspector = inspector;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Takes an int but stores its decimal text, so -5 becomes "-5".
     */
    public void setHash(int hash) {
        this.hash = hash + "";
    }
}
