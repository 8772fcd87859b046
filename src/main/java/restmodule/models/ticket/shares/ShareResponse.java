package restmodule.models.ticket.shares;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.profile.UserProfile;

/**
 * One share of a ticket: the email it was sent to and, once the recipient has an account, that
 * user.
 */
public class ShareResponse {

    /**
     * A primitive int, so a reply without an id reads as 0.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("recipient_email")
    @Expose
    private String recipientEmail;
    /**
     * Null until the recipient has an account; recipientEmail is always the address it was sent
     * to.
     */
    @SerializedName("user")
    @Expose
    private UserProfile user;

    public int getId() {
        return id;
    }

    public String getRecipientEmail() {
        return recipientEmail;
    }

    public UserProfile getUser() {
        return user;
    }
}
