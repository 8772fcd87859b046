package restmodule.models.ticket.photos;

/**
 * Mobile-size rendition of a photo ("mobile_small" in a content view). Nothing reads it, so none of
 * its JSON fields is kept.
 */
public class MobileSmall {
}
