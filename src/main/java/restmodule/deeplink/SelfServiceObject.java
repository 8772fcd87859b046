/*
 * Deep-link payload that grants self-service access. Gson fills a separate auth id, key and token,
 * an expiry Date and a list of tickets, and the setters let a caller build one by hand.
 * isSelfServiceAuthTokenActive compares the expiry with the current date to say whether the token
 * is still valid.
 */
package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.utils.DateUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.Ticket;

public class SelfServiceObject extends BaseDeepLink {

    @SerializedName("self_service_auth_id")
    @Expose
    private Integer selfServiceAuthId;

    @SerializedName("self_service_auth_key")
    @Expose
    private String selfServiceAuthKey;

    @SerializedName("self_service_auth_token")
    @Expose
    private String selfServiceAuthToken;

    @SerializedName("self_service_auth_expired_at")
    @Expose
    private Date selfServiceAuthExpiredAt;

    /**
     * Starts as an empty list, so a payload without a tickets key still yields a list;
     * setTickets(null) replaces it with null.
     */
    @SerializedName("tickets")
    @Expose
    private List<Ticket> tickets = new ArrayList<>();

    public SelfServiceObject() {
    }

    public void setSelfServiceAuthId(Integer selfServiceAuthId) {
        this.selfServiceAuthId = selfServiceAuthId;
    }

    public void setSelfServiceAuthKey(String selfServiceAuthKey) {
        this.selfServiceAuthKey = selfServiceAuthKey;
    }

    public void setSelfServiceAuthToken(String selfServiceAuthToken) {
        this.selfServiceAuthToken = selfServiceAuthToken;
    }

    public void setSelfServiceAuthExpiredAt(Date selfServiceAuthExpiredAt) {
        this.selfServiceAuthExpiredAt = selfServiceAuthExpiredAt;
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }

    public Integer getSelfServiceAuthId() {
        return selfServiceAuthId;
    }

    public String getSelfServiceAuthKey() {
        return selfServiceAuthKey;
    }

    public String getSelfServiceAuthToken() {
        return selfServiceAuthToken;
    }

    public Date getSelfServiceAuthExpiredAt() {
        return selfServiceAuthExpiredAt;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    /**
     * False when no expiry is known; otherwise true only if the expiry is strictly later than now,
     * so a token expiring at this exact moment counts as inactive.
     */
    public boolean isSelfServiceAuthTokenActive() {
        if (null == getSelfServiceAuthExpiredAt()) {
            return false;
        } else {
            return getSelfServiceAuthExpiredAt().after(DateUtilities.getCurrentDateAsDate());
        }
    }
}
