/*
 * Gson-mapped reply pairing a URL string with a Ticket, both read-only.
 */
package restmodule.models;

import restmodule.models.ticket.Ticket;

public class DeepLinkUrlResponse {
    private String url;

    private Ticket ticket;

    public String getUrl() {
        return url;
    }

    public Ticket getTicket() {
        return ticket;
    }
}
