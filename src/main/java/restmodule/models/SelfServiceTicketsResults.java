package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.Ticket;

/**
 * Tickets of a self-service customer. The list starts empty, so a reply without tickets gives an
 * empty list.
 */
public class SelfServiceTicketsResults {

    /**
     * The empty list stays when the reply has no "tickets" key, so callers get an empty list then.
     */
    @SerializedName("tickets")
    @Expose
    private List<Ticket> tickets = new ArrayList<>();

    public List<Ticket> getTickets() {
        return tickets;
    }
}
