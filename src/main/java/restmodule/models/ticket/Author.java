/*
 * Ticket author model that adds nothing to UserProfile and reuses all of its members.
 */
package restmodule.models.ticket;

import restmodule.models.profile.UserProfile;

public class Author extends UserProfile {
}
