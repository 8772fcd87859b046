package restmodule.models.ticket.photos;

/**
 * Original-size rendition of a photo ("origin" in a content view). It is only passed along, so
 * none of its JSON fields is kept.
 */
public class Origin {
}
