package restmodule.models.ticket;

/**
 * Call setup data for a ticket's VoIP call. It is only handed on to the caller, so none of its
 * JSON fields is kept.
 */
public class TwilioObject {
}
