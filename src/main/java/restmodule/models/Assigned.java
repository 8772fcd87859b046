package restmodule.models;

/**
 * Reply to accepting a ticket assignment. It is only handed on to the caller, so none of its JSON
 * fields is kept.
 */
public class Assigned {
}
