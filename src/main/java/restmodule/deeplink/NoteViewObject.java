/*
 * Deep-link payload for viewing a note, parsed by Gson; it holds the note id, timestamps and an
 * Author but exposes only the ticket id.
 */
package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.ticket.Author;

public class NoteViewObject extends BaseDeepLink {

    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("Author")
    @Expose
    private Author author;

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("ticket_id")
    @Expose
    private int ticketID;

    /**
     * Gives 0 when ticket_id is absent.
     */
    public int getTicketID() {
        return ticketID;
    }

}
