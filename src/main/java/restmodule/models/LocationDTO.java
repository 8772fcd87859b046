package restmodule.models;

/**
 * Location of an available inspector, as echoed in the availability reply. Nothing reads it, so
 * none of its JSON fields is kept.
 */
public class LocationDTO {
}
