package restmodule.models.ticket.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sender of a note written without an account; either part may be empty.
 */
public class Anonymous {

    /**
     * Both getters return null when the key is absent; check each before showing it.
     */
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
