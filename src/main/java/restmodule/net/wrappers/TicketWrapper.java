/*
 * Builds the ticket sent when creating a new ticket by copying a chosen set of fields from an
 * existing ticket into a fresh one. Customer data is copied into the customer attributes instead
 * of the customer field. Fields that are not copied stay at the new Ticket's defaults.
 */
package restmodule.net.wrappers;

import android.text.TextUtils;

import com.zalrotia.sdk2.model.CustomFields;

import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;

/**
 * This class serves as the ticket wrapper when trying to create a new ticket.
 */
public class TicketWrapper {

    private Ticket ticket;

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    /**
     * The given ticket and its customer must be non-null, since both are dereferenced. Only the
     * copied fields reach the stored clone.
     */
    public void setTicketWithSpecificFields(Ticket ticket) {
        final Ticket clone = new Ticket();

        clone.setReferenceUid(ticket.getReferenceUid());
        clone.setLongitude(ticket.getLongitude());
        clone.setLatitude(ticket.getLatitude());

        // Without a source tag, the source tag id is left null.
        clone.setSourceTagId(ticket.getSourceTag() != null ? ticket.getSourceTag().getSourceTagOrTenantId() : null);

        Customer oldCustomer = ticket.getCustomer();
        Customer clonedCustomer = new Customer();

        String oldCustomerFirstName = oldCustomer.getFirstName();
        String oldCustomerLastName = oldCustomer.getLastName();

        // Blank names are replaced with a prompt text
        String newFirstName =
                (TextUtils.isEmpty(oldCustomerFirstName) || oldCustomerFirstName.trim().length() == 0) ?
                        "Please enter First Name" : oldCustomerFirstName;
        // As for the first name, the trim check catches whitespace-only values, so "  " is treated
        // like null or "".
        String newLastName =
                (TextUtils.isEmpty(oldCustomerLastName) || oldCustomerLastName.trim().length() == 0) ?
                        "Please enter Last Name" : oldCustomerLastName;

        clonedCustomer.setFirstName(newFirstName);
        clonedCustomer.setLastName(newLastName);

        clonedCustomer.setAddress(oldCustomer.getAddress());
        clonedCustomer.setCity(oldCustomer.getCity());
        clonedCustomer.setState(oldCustomer.getState());
        clonedCustomer.setZip(oldCustomer.getZip());
        clonedCustomer.setAccountUid(oldCustomer.getAccountUid());

        // The customer field is cleared, and the copied customer goes only into the customer
        // attributes.
        clone.setCustomer(null);
        clone.setCustomerAttributes(clonedCustomer);

        clone.setVideoCapture(ticket.getVideoCapture());
        clone.setCustomFields(CustomFields.cleanOfflineData(ticket.getCustomFields()));

        setTicket(clone);
    }
}
