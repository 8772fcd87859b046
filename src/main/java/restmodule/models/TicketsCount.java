/*
 * Holds a Gson-mapped reply with a tickets_count number and a self_service_enabled flag. Both are
 * primitives, so a missing key leaves 0 or false. Unlike the sibling models, neither field carries
 * @Expose.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

public class TicketsCount {

    @SerializedName("tickets_count")
    private int ticketsCount;
    @SerializedName("self_service_enabled")
    private boolean selfServiceEnabled;

    public int getTicketsCount() {
        return ticketsCount;
    }

    public void setTicketsCount(int ticketsCount) {
        this.ticketsCount = ticketsCount;
    }

    public boolean isSelfServiceEnabled() {
        return selfServiceEnabled;
    }

    public void setSelfServiceEnabled(boolean selfServiceEnabled) {
        this.selfServiceEnabled = selfServiceEnabled;
    }
}
